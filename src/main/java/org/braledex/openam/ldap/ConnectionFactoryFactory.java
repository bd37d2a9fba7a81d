package org.braledex.openam.ldap;

import java.util.Optional;
import java.util.Set;

import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.util.Options;

/**
 * Builds the LDAP connection factories that the server uses.
 */
public interface ConnectionFactoryFactory {

    /** Load balanced pools on the primaries, then on the secondaries. */
    ConnectionFactory newFailoverConnectionPool(ConnectionConfig config, Set<LDAPURL> secondaryUrls,
            Options ldapOptions, Optional<String> metricPrefix);

    /** The first URL, whose host may list several "host[:port]" entries. */
    ConnectionFactory createFailoverConnectionFactory(ConnectionConfig config, Options options);

    /** A load balanced client for each URL. */
    ConnectionFactory newFailoverConnectionFactory(ConnectionConfig config, Options ldapOptions);

    /** A fixed pool on each primary then secondary server, tried in order. */
    ConnectionFactory newPasswordConnectionFactory(ConnectionConfig config, Set<LDAPURL> secondaryServers,
            Options ldapOptions);

    /** Cached pools with the request and idle timeouts in seconds. */
    ConnectionFactory newGenericLdapConnectionFactory(int requestTimeoutInSeconds, int idleTimeout,
            ConnectionConfig config);
}
