// Stand-in for the maker's LDAP SDK: a source of connections.
package org.braledex.opendj.ldap;

import java.io.Closeable;

import io.reactivex.rxjava3.core.Single;

public interface LdapClient extends Closeable {

    Single<LdapClientSocket> connect();

    @Override
    default void close() {
    }
}
