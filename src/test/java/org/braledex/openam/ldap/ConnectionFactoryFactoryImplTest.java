/*
 * Tests the factories of ConnectionFactoryFactoryImpl against two in-memory directory servers, s1
 * and s2, started afresh for each test with s1's plain listener as the config's only URL. Each
 * server writes its own name into its user entries' descriptions, so one read tells which server a
 * connection reached. Tests change config fields, stop servers mid-test, set options and system
 * properties, and read the meter registry. Together they check failover order, affinity, binding,
 * TLS, pool sizing and the passing on of operations and audit context.
 */
package org.braledex.openam.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.WhoAmIExtendedRequest;
import com.unboundid.util.ssl.*;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openam.audit.context.AuditRequestContext;
import org.braledex.opendj.ldap.*;
import org.braledex.opendj.ldap.messages.*;
import org.braledex.util.Options;
import org.junit.jupiter.api.*;

/**
 * The 20-second limit runs on a separate thread, so a test stuck waiting on a pool or a stopped
 * server fails instead of hanging.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ConnectionFactoryFactoryImplTest {

    /**
     * This property holds the comma separated TLS protocol list set by the TLS test. It is cleared
     * in a finally block so that other tests see it unset.
     */
    private static final String PROTOCOLS = "org.braledex.openam.ldap.secure.protocol.version";

    /**
     * Shared with the factories so tests can read the connect counters they record.
     */
    private final MeterRegistry registry = new MeterRegistry();
    private final ConnectionFactoryFactoryImpl factories = new ConnectionFactoryFactoryImpl(registry);
    private final TestConfig config = new TestConfig();
    /**
     * JUnit builds a new instance per test, so options set in one test never reach another.
     */
    private final Options options = Options.defaultOptions();
    private InMemoryDirectoryServer s1;
    private InMemoryDirectoryServer s2;

    @BeforeEach
    void startServers() throws Exception {
        // Both servers listen on port 0, so each gets a free port, read back through
        // TestConfig.url.
        s1 = TestConfig.startServer("s1");
        s2 = TestConfig.startServer("s2");
        config.urls.add(TestConfig.url(s1, "ldap"));
    }

    @AfterEach
    void stopServers() {
        s1.shutDown(true);
        s2.shutDown(true);
    }

    /** Reads uid=userN, whose description names the server that the connection reached. */
    private static String read(Connection connection, int user) throws Exception {
        List<SearchResultEntry> entries = new ArrayList<>();
        // A base-scope search returns at most the one named entry, collected by the handler.
        connection.search(new SearchRequest(new com.unboundid.ldap.sdk.SearchRequest("uid=user" + user + ","
                + TestConfig.BASE, SearchScope.BASE, "(objectClass=*)")), entries::add);
        // If no entry came back, get(0) throws and the test fails.
        return entries.get(0).getAttributeValue("description");
    }

    private static String read(ConnectionFactory factory, int user) throws Exception {
        try (Connection connection = factory.getConnection()) {
            return read(connection, user);
        }
    }

    /** Reads from s1, stops it while that connection is held, and reads from s2. */
    private void assertFailsOver(ConnectionFactory factory) throws Exception {
        // The first connection stays held while s1 stops, so the second read needs a fresh
        // connection, and the test expects it to come from s2.
        try (Connection held = factory.getConnection()) {
            assertEquals("s1", read(held, 0));
            s1.shutDown(true);
            assertEquals("s2", read(factory, 0));
        }
    }

    private String connectError() {
        // A new factory is built on each call, so it reflects the config fields as they stand now.
        // The call returns the message of the LdapException thrown by getConnection.
        return assertThrows(LdapException.class,
                factories.newFailoverConnectionFactory(config, options)::getConnection).getMessage();
    }

    @Test
    void failoverPoolTurnsToSecondariesWhenNoPrimaryConnects() throws Exception {
        // With s2 only a secondary, exactly one failed connect is expected under the "test"
        // prefix, the attempt on the stopped s1 before falling over to s2.
        assertFailsOver(factories.newFailoverConnectionPool(config, Set.of(TestConfig.url(s2, "ldap")), options,
                Optional.of("test")));
        assertEquals(1, registry.counter("test.ldap.connect", "outcome", "failure").count());
    }

    @Test
    void genericFactoryTakesAffinityFromTheConfig() throws Exception {
        config.urls.add(TestConfig.url(s2, "ldap"));
        ConnectionFactory failover = factories.newGenericLdapConnectionFactory(5, 1, config);
        // The first factory was built with affinity off, and the assertions expect it to keep
        // always reaching s1 after the flag flips.
        config.affinity = true;
        ConnectionFactory affinity = factories.newGenericLdapConnectionFactory(5, 1, config);
        Set<String> reached = new HashSet<>();
        for (int user = 0; user < 4; user++) {
            assertEquals("s1", read(failover, user));
            reached.add(read(affinity, user));
            // Affinity must send a given user to the same server each time, while users 0 to 3
            // together must reach both servers.
            assertEquals(read(affinity, user), read(affinity, user));
        }
        assertEquals(Set.of("s1", "s2"), reached);
        // The 16 successful connects under the "cts" prefix break down as 4 reads through failover
        // plus 3 reads per user through affinity, 4 + 12.
        assertEquals(16, registry.counter("cts.ldap.connect", "outcome", "success").count());
    }

    @Test
    void failoverFactoryTriesTheUrlsInOrder() throws Exception {
        config.urls.add(TestConfig.url(s2, "ldap"));
        assertFailsOver(factories.newFailoverConnectionFactory(config, options));
    }

    @Test
    void hostListIsTriedInOrderWithTheDefaultPort() throws Exception {
        config.urls.clear();
        config.urls.add(new LDAPURL("127.0.0.1:" + s1.getListenPort() + " 127.0.0.1", s2.getListenPort(), false));
        assertFailsOver(factories.createFailoverConnectionFactory(config, options));
    }

    @Test
    void passwordFactoryTriesPrimariesThenSecondariesAndGivesTheLastError() throws Exception {
        LDAPURL secondary = TestConfig.url(s2, "ldap");
        assertFailsOver(factories.newPasswordConnectionFactory(config, Set.of(secondary), options));
        // With both servers stopped every attempt fails, and the message must name s2's port, the
        // last server tried.
        s2.shutDown(true);
        String error = assertThrows(LdapException.class,
                factories.newPasswordConnectionFactory(config, Set.of(secondary), options)::getConnection).getMessage();
        assertTrue(error.contains(":" + secondary.getPort()), error);
        // A config with no URLs must be rejected as soon as the factory is built, not when a
        // connection is requested.
        assertThrows(IllegalArgumentException.class,
                () -> factories.newPasswordConnectionFactory(new TestConfig(), Set.of(), options));
    }

    @Test
    void connectionsBindWithTheDnOrTheCertificateOrNotAtAll() throws Exception {
        // A wrong password must fail a simple bind, and mTLS must switch to a SASL EXTERNAL bind,
        // which this server without a client certificate refuses. With a null bind DN and mTLS
        // off, no bind is made and an anonymous read succeeds.
        config.password = "wrong";
        assertTrue(connectError().contains("password"));
        config.mtls = true;
        assertTrue(connectError().contains("EXTERNAL"));
        config.mtls = false;
        config.bindDn = null;
        assertEquals("s1", read(factories.newFailoverConnectionFactory(config, options), 0));
    }

    @Test
    void tlsTrustsTheConfigAndTakesTheProtocolsProperty() throws Exception {
        // The temporary keystore holds a self-signed certificate. Its file and password build the
        // server's key manager and, below, the client's trust manager, so the client trusts
        // exactly that certificate.
        var keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "JKS");
        var ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond()), null);
        var host = InetAddress.getByName("127.0.0.1");
        s1.shutDown(true);
        // s1 restarts with two listeners: "ldaps", which uses TLS from the moment of connecting,
        // and "starttls", which is plain until upgraded.
        s1 = TestConfig.startServer("s1",
                InMemoryListenerConfig.createLDAPSConfig("ldaps", host, 0, ssl.createSSLServerSocketFactory(), null),
                InMemoryListenerConfig.createLDAPConfig("starttls", host, 0, ssl.createSSLSocketFactory()));
        config.trustManager = new TrustStoreTrustManager(keyStore.getFirst());
        config.urls.clear();
        config.urls.add(TestConfig.url(s1, "ldaps"));
        assertEquals("s1", read(factories.newFailoverConnectionFactory(config, options), 0));
        config.urls.clear();
        config.urls.add(TestConfig.url(s1, "starttls"));
        config.startTls = true;
        // Spaces and an empty item are included on purpose, since items are trimmed and empty ones
        // dropped. The test expects TLSv1.2 and TLSv1.3 to work and SSLv3 alone to fail the
        // connect.
        System.setProperty(PROTOCOLS, " TLSv1.2 , ,TLSv1.3");
        try {
            assertEquals("s1", read(factories.newFailoverConnectionFactory(config, options), 0));
            System.setProperty(PROTOCOLS, "SSLv3");
            connectError();
        } finally {
            System.clearProperty(PROTOCOLS);
        }
    }

    @Test
    void onlyCachedPoolOptionsThatCanShrinkReplaceTheFixedPool() throws Exception {
        // Options of min 1 and max 1 cannot shrink, and the test expects the config's fixed pool
        // of up to 2 to stay. Otherwise the second connection, taken while the first is held,
        // would wait forever.
        options.set(ConnectionFactoryFactoryImpl.CACHED_POOL_OPTIONS,
                new LDAPUtils.CachedPoolOptions(1, 1, 60, TimeUnit.SECONDS));
        ConnectionFactory fixed = factories.newFailoverConnectionPool(config, Set.of(), options, Optional.empty());
        try (Connection first = fixed.getConnection()) {
            assertEquals("s1", read(fixed, 0));
        }
        options.set(ConnectionFactoryFactoryImpl.CACHED_POOL_OPTIONS,
                new LDAPUtils.CachedPoolOptions(0, 1, 60, TimeUnit.SECONDS));
        // With min 0 and max 1 the cached pool is expected instead. Its second connection must
        // wait 200 ms without connecting, and may connect only once the first is closed.
        ConnectionFactory cached = factories.newFailoverConnectionPool(config, Set.of(), options, Optional.empty());
        Connection first = cached.getConnection();
        AtomicBoolean connected = new AtomicBoolean();
        var second = cached.getConnectionAsync().then(connection -> {
            connected.set(true);
            return connection;
        });
        Thread.sleep(200);
        assertFalse(connected.get());
        first.close();
        assertEquals("s1", read(second.getOrThrow(), 0));
    }

    @Test
    void connectionsRestoreTheAuditContextAndPassEachOperationOn() throws Exception {
        var factory = factories.newFailoverConnectionPool(config, Set.of(), options, Optional.empty());
        // Clearing the context makes the next get create a fresh transaction id. The async
        // callback must then see that same id, even on another thread.
        AuditRequestContext.setAuditRequestContext(null);
        String transactionId = AuditRequestContext.getAuditRequestContext().getTransactionId();
        Connection connection = factory.getConnectionAsync().then(completed -> {
            assertEquals(transactionId, AuditRequestContext.getAuditRequestContext().getTransactionId());
            return completed;
        }).getOrThrow();
        String dn = "uid=user9," + TestConfig.BASE;
        // uid=user9 is added, changed, compared, renamed to user8 with its old RDN removed, and
        // deleted. Then a bind and a WhoAmI request run, so every operation is passed through the
        // returned connection.
        connection.addAsync(new AddRequest(new com.unboundid.ldap.sdk.AddRequest("dn: " + dn,
                "objectClass: account")), null).getOrThrow();
        connection.modify(new ModifyRequest(new com.unboundid.ldap.sdk.ModifyRequest(dn,
                new Modification(ModificationType.REPLACE, "description", "new"))));
        assertEquals(ResultCode.COMPARE_TRUE, connection.compare(new CompareRequest(
                new com.unboundid.ldap.sdk.CompareRequest(dn, "description", "new"))).getResultCode());
        connection.modifyDn(new ModifyDnRequest(new ModifyDNRequest(dn, "uid=user8", true)));
        connection.delete(new DeleteRequest(new com.unboundid.ldap.sdk.DeleteRequest("uid=user8," + TestConfig.BASE)));
        connection.bind(LDAPRequests.newSimpleBindRequest("cn=admin", "secret".toCharArray()));
        connection.extendedRequest(new ExtendedRequest<>(new WhoAmIExtendedRequest(), ExtendedResult::new), null);
        AtomicBoolean closed = new AtomicBoolean();
        connection.addConnectionEventListener(() -> closed.set(true));
        connection.close();
        // The listener must fire when the connection closes, and isClosed must report it.
        assertTrue(closed.get() && connection.isClosed());
    }
}
