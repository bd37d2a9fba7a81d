// Stand-in for the maker's LDAP SDK: a modify DN request.
package org.braledex.opendj.ldap.messages;

public record ModifyDnRequest(com.unboundid.ldap.sdk.ModifyDNRequest request) {
}
