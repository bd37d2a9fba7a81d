// Stand-in for the maker's LDAP SDK: one open connection.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRequest;
import com.unboundid.ldap.sdk.LDAPResult;

public interface LdapClientSocket {

    LDAPResult send(LDAPRequest request) throws LDAPException;

    boolean isConnected();

    void close();
}
