// Stand-in for the maker's LDAP SDK: a modify request.
package org.braledex.opendj.ldap.messages;

public record ModifyRequest(com.unboundid.ldap.sdk.ModifyRequest request) {
}
