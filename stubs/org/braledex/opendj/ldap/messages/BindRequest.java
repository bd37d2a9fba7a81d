// Stand-in for the maker's LDAP SDK: a bind request.
package org.braledex.opendj.ldap.messages;

public record BindRequest(com.unboundid.ldap.sdk.BindRequest request) {
}
