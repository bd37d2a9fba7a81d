// Stand-in for the maker's LDAP SDK: an add request.
package org.braledex.opendj.ldap.messages;

public record AddRequest(com.unboundid.ldap.sdk.AddRequest request) {
}
