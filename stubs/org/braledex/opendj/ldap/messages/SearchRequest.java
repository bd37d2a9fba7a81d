// Stand-in for the maker's LDAP SDK: a search request.
package org.braledex.opendj.ldap.messages;

public record SearchRequest(com.unboundid.ldap.sdk.SearchRequest request) {
}
