// Stand-in for the maker's LDAP SDK: hands out connections.
package org.braledex.opendj.ldap;

import org.braledex.util.promise.Promise;

public interface ConnectionFactory {

    Promise<Connection, LdapException> getConnectionAsync();

    Connection getConnection() throws LdapException;

    void close();
}
