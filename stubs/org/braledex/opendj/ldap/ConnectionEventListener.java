// Stand-in for the maker's LDAP SDK: told when a connection closes.
package org.braledex.opendj.ldap;

public interface ConnectionEventListener {

    void handleConnectionClosed();
}
