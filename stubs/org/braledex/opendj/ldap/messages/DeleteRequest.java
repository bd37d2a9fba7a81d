// Stand-in for the maker's LDAP SDK: a delete request.
package org.braledex.opendj.ldap.messages;

public record DeleteRequest(com.unboundid.ldap.sdk.DeleteRequest request) {
}
