// Stand-in for the maker's LDAP SDK: an unbind request.
package org.braledex.opendj.ldap.messages;

public record UnbindRequest() {
}
