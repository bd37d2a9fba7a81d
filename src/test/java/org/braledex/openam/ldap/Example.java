/*
 * Runs the README example. It starts an in-memory server named "example" and builds a failover
 * pool on its one URL with metric prefix "example". One pooled connection prints the DN of every
 * entry under the base, then the success counter is printed and the factory and server are shut
 * down.
 */
package org.braledex.openam.ldap;

import java.util.Optional;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchScope;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.util.Options;

/**
 * The README's example: a pooled connection, bound as cn=admin, searches an in-memory directory server.
 */
public final class Example {

    /** Prints the entries found and the connect counter. */
    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = TestConfig.startServer("example");
        TestConfig config = new TestConfig();
        config.urls.add(TestConfig.url(server, "ldap"));
        MeterRegistry registry = new MeterRegistry();
        ConnectionFactory factory = new ConnectionFactoryFactoryImpl(registry)
                .newFailoverConnectionPool(config, Set.of(), Options.defaultOptions(), Optional.of("example"));
        try (Connection connection = factory.getConnection()) {
            // A subtree search from the base returns the base entry plus the four user entries
            // that startServer adds, so five DNs are printed.
            connection.search(new SearchRequest(new com.unboundid.ldap.sdk.SearchRequest(TestConfig.BASE,
                    SearchScope.SUB, "(objectClass=*)")), entry -> System.out.println(entry.getDN()));
        }
        // The counter counts connects to the server, not searches, and is read after the
        // connection has closed.
        System.out.println("successful connects: "
                + registry.counter("example.ldap.connect", "outcome", "success").count());
        // The factory is closed before the server stops, so the pool's sockets close while the
        // server is still up.
        factory.close();
        server.shutDown(true);
    }
}
