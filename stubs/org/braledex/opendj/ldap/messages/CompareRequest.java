// Stand-in for the maker's LDAP SDK: a compare request.
package org.braledex.opendj.ldap.messages;

public record CompareRequest(com.unboundid.ldap.sdk.CompareRequest request) {
}
