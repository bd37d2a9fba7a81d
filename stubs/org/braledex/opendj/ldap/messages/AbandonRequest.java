// Stand-in for the maker's LDAP SDK: an abandon request.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.LdapPromise;

public record AbandonRequest(LdapPromise<?> promise) {
}
