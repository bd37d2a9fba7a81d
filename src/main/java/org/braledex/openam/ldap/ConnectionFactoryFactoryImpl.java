/*
 * Builds LDAP connection factories from a ConnectionConfig and a set of Options. Each builder
 * first layers settings onto the options: keep-alive, a bind request for pre-authentication, and
 * per-host TLS settings. It then creates one LdapClient per server and optionally wraps each
 * client in a fixed or cached connection pool. The clients are combined through a failover load
 * balancer, an affinity load balancer, or the sequential FailoverLdapClient. Each public builder
 * returns its result wrapped by connectionFactoryAuditRequestContextDecorator, which restores the
 * caller's audit request context after an asynchronous connect and wraps every connection it hands
 * out.
 */
package org.braledex.openam.ldap;

import com.sun.identity.shared.configuration.SystemPropertiesManager;

import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openam.audit.context.AuditRequestContext;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.opendj.ldap.AbstractConnection;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionEventListener;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.ConnectionPool;
import org.braledex.opendj.ldap.IntermediateResponseHandler;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LdapPromise;
import org.braledex.opendj.ldap.SearchResultHandler;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.CompareRequest;
import org.braledex.opendj.ldap.messages.CompareResult;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.Utils;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP Connection Factory factory.
 */
public final class ConnectionFactoryFactoryImpl implements ConnectionFactoryFactory {

    private static final Logger DEBUG = LoggerFactory.getLogger(ConnectionFactoryFactoryImpl.class);
    /**
     * System property holding a comma-separated list of TLS protocol names; when it is non-empty,
     * getEnabledProtocols returns it instead of asking the JVM.
     */
    private static final String LDAP_SECURE_VERSION_KEY = "org.braledex.openam.ldap.secure.protocol.version";

    /**
     * Read by loadBalanceLdapClients: true selects the affinity request load balancer, and the
     * default false selects the failover load balancer.
     */
    public static final Option<Boolean> AFFINITY_ENABLED = Option.withDefault(false);

    /**
     * The default null means "no cached pool": useConnectionPoolIfNeeded then returns the client
     * unpooled, and withConnectionPool falls back to a fixed pool.
     */
    public static final Option<LDAPUtils.CachedPoolOptions> CACHED_POOL_OPTIONS = Option.of(
            LDAPUtils.CachedPoolOptions.class, null);
    /**
     * Used only by addMonitoringIfPrefixPresent, so it matters only when a metric prefix is
     * supplied.
     */
    private final MeterRegistry meterRegistry;

    /**
     * Constructor.
     *
     * @param meterRegistry The MeterRegistry
     */
    @Inject
    public ConnectionFactoryFactoryImpl(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    // The primary and secondary servers each get their own load balanced pool; when secondary servers are given,
    // both are nested into a failover load balancer with the primary first.
    public ConnectionFactory newFailoverConnectionPool(
            ConnectionConfig config,
            Set<LDAPURL> secondaryUrls,
            Options ldapOptions,
            Optional<String> metricPrefix) {

        // Keep-alive uses the config heartbeat as the interval and a timeout read from a system
        // property; the bind settings are layered on top so every pooled connection
        // pre-authenticates.
        ldapOptions =
                configureKeepAliveOptions(config.getLdapHeartbeat(), config.getLdapHeartbeatUnit(), ldapOptions);
        ldapOptions = configureAuthnOptions(ldapOptions, config);

        LdapClient ldapClient;
        LdapClient primaryClient = newFailoverConnectionPool0(config, config.getLDAPURLs(), ldapOptions, metricPrefix);
        if (secondaryUrls.isEmpty()) {
            ldapClient = primaryClient;
        } else {
            // The secondary set is built with the same options and metric prefix, so both groups
            // report under one prefix.
            LdapClient secondaryClient = newFailoverConnectionPool0(config, secondaryUrls, ldapOptions, metricPrefix);
            ldapClient = LdapClients.newFailoverLoadBalancer(Arrays.asList(primaryClient, secondaryClient), ldapOptions);
        }
        // Logs the options after the keep-alive and bind settings were added, not the caller's
        // originals.
        logOptions(ldapOptions);
        return connectionFactoryAuditRequestContextDecorator(new LdapConnectionFactory(ldapClient));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionFactory createFailoverConnectionFactory(ConnectionConfig config, Options options) {
        // Unlike the other builders, no keep-alive settings are added here.
        options = configureAuthnOptions(options, config);
        // Only the first URL is used, and its host text may list several space-separated
        // host[:port] entries, which createFailoverLdapClient splits; an empty URL set makes
        // next() throw NoSuchElementException.
        LDAPURL ldapurl = config.getLDAPURLs().iterator().next();
        LdapClient client = createFailoverLdapClient(ldapurl.getHost(), ldapurl.getPort(), ldapurl.isSSL(), options, config);
        logOptions(options);
        return connectionFactoryAuditRequestContextDecorator(new LdapConnectionFactory(client));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionFactory newFailoverConnectionFactory(ConnectionConfig config, Options ldapOptions) {
        ldapOptions =
                configureKeepAliveOptions(config.getLdapHeartbeat(), config.getLdapHeartbeatUnit(), ldapOptions);
        ldapOptions = configureAuthnOptions(ldapOptions, config);

        List<LdapClient> ldapClients = new ArrayList<>(config.getLDAPURLs().size());
        for (LDAPURL ldapurl : config.getLDAPURLs()) {
            // Each server is pooled only when CACHED_POOL_OPTIONS is set; otherwise the raw client
            // goes straight into the load balancer.
            ldapClients.add(useConnectionPoolIfNeeded(
                    newConnectionFactory(config, ldapurl, ldapOptions),
                            ldapOptions));
        }

        logOptions(ldapOptions);
        return connectionFactoryAuditRequestContextDecorator(new LdapConnectionFactory(
                loadBalanceLdapClients(ldapClients, ldapOptions)));
    }

    /**
     * With a bind DN and no mTLS, a simple bind with the configured password is used. With mTLS, a
     * SASL EXTERNAL bind is used whether or not a bind DN exists, because the client certificate
     * identifies the caller. With neither, the options are returned unchanged and no
     * pre-authentication is configured.
     */
    private static Options configureAuthnOptions(Options options, ConnectionConfig config) {
        if (config.getBindDN() != null && !config.isMtlsEnabled()) {
            return Options.copyOf(options)
                    .set(LdapConnectionFactory.AUTHN_BIND_REQUEST, LDAPRequests.newSimpleBindRequest(config.getBindDN(),
                            config.getBindPassword()))
                    .set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, Boolean.TRUE);
        } else if (config.isMtlsEnabled()) {
            return Options.copyOf(options)
                    .set(LdapConnectionFactory.AUTHN_BIND_REQUEST, LDAPRequests.newExternalSaslBindRequest())
                    .set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, Boolean.TRUE);
        }
        return options;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionFactory newPasswordConnectionFactory(
            ConnectionConfig config,
            Set<LDAPURL> secondaryServers,
            Options ldapOptions) {

        // Fails fast when both server sources are empty. Otherwise FailoverLdapClient would
        // receive an empty list, and its first next() call would throw.
        Reject.ifTrue(CollectionUtils.isEmpty(config.getLDAPURLs()) && CollectionUtils.isEmpty(secondaryServers),
                "No LDAP servers specified");

        ldapOptions = configureAuthnOptions(ldapOptions, config);

        List<LdapClient> ldapClients = new ArrayList<>();
        for (LDAPURL ldapurl : config.getLDAPURLs()) {
            // Each server gets a fixed pool of maxConnections, whatever CACHED_POOL_OPTIONS holds.
            ldapClients.add(LdapClients.newFixedConnectionPool(newConnectionFactory(config, ldapurl, ldapOptions),
                    config.getMaxConnections()));
        }

        if (CollectionUtils.isNotEmpty(secondaryServers)) {
            for (LDAPURL ldapurl : secondaryServers) {
                ldapClients.add(LdapClients.newFixedConnectionPool(newConnectionFactory(config, ldapurl, ldapOptions),
                        config.getMaxConnections()));
            }
        }

        // Order matters: the primary URLs come first, then the secondaries. FailoverLdapClient
        // tries them strictly in that order on every connect, so later servers are used only when
        // the earlier ones fail.
        FailoverLdapClient failOverClient = new FailoverLdapClient(ldapClients);

        ConnectionFactory workFactory = connectionFactoryAuditRequestContextDecorator(
                new LdapConnectionFactory(failOverClient));
        logOptions(ldapOptions);
        return workFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionFactory newGenericLdapConnectionFactory(int requestTimeoutInSeconds, int idleTimeout,
                                                             ConnectionConfig config) {
        // This is effectively CTS.
        int heartBeatTimeout = config.getLdapHeartbeat();
        // Here the interval is fixed at 10 seconds and the config heartbeat value is used as the
        // timeout. configureKeepAliveOptions instead uses the config heartbeat as the interval.
        int heartBeatInterval = 10; // seconds
        // The cached pool settings stored here decide, in withConnectionPool, whether each server
        // gets a cached pool or a fixed one. For example, min 5, max 20 and idle 300 give a cached
        // pool of 5 to 20 connections, while min 10 and max 10 fall back to a fixed pool of
        // maxConnections.
        Options options = Options.defaultOptions()
                .set(LDAPUtils.AFFINITY_ENABLED, config.isAffinityEnabled())
                .set(CACHED_POOL_OPTIONS, new LDAPUtils.CachedPoolOptions(config.getMinConnections(), config.getMaxConnections(),
                idleTimeout, TimeUnit.SECONDS));
        options = LDAPKeepAlive.configureKeepAliveAndAvailabilityCheck(options, heartBeatInterval, heartBeatTimeout, TimeUnit.SECONDS);
        options = LDAPKeepAlive.configureRequestTimeout(options, requestTimeoutInSeconds, TimeUnit.SECONDS);

        if (DEBUG.isDebugEnabled()) {
            DEBUG.debug(MessageFormat.format(
                    "LDAP Async: Creating Embedded Factory:\n" +
                            "URL: {0}\n" +
                            "Max Connections: {1}\n" +
                            "Heartbeat: {2}\n" +
                            "Operation Timeout: {3}\n" +
                            "Min Connections: {4}\n" +
                            "Idle Timeout (s): {5}",
                    config.getLDAPURLs(), config.getMaxConnections(), config.getLdapHeartbeat(),
                    requestTimeoutInSeconds, config.getMinConnections(), idleTimeout));
        }
        // No secondary servers are passed, so only the config URLs are load balanced. The "cts"
        // prefix turns on monitoring for each pooled client, and newFailoverConnectionPool adds
        // the config-based keep-alive settings on top of these options.
        ConnectionFactory connectionFactory = newFailoverConnectionPool(config, Collections.emptySet(), options,
                Optional.of("cts"));
        logOptions(options);
        return connectionFactory;
    }

    private static Options configureKeepAliveOptions(int heartBeatInterval, TimeUnit heartBeatTimeUnit, Options ldapOptions) {
        // The timeout has no unit of its own; it is read in the same unit as the interval. For
        // example, interval 30 with unit SECONDS and no property set gives a timeout of 10
        // seconds.
        int heartBeatTimeout = SystemPropertiesManager.getAsInt("org.braledex.openam.ldap.heartbeat.timeout", 10);
        // A null unit from the config defaults to seconds.
        TimeUnit unit = heartBeatTimeUnit != null ? heartBeatTimeUnit : TimeUnit.SECONDS;
        return LDAPKeepAlive.configureKeepAliveAndAvailabilityCheck(ldapOptions, heartBeatInterval, heartBeatTimeout, unit);
    }

    /**
     * Builds one load-balanced client over the given servers. Each server's chain is raw client,
     * then pool, then optional monitoring, so the metrics measure the pool rather than single
     * sockets.
     */
    private LdapClient newFailoverConnectionPool0(
            ConnectionConfig config, Set<LDAPURL> servers, Options ldapOptions, Optional<String> metricPrefix) {

        ldapOptions =
                configureKeepAliveOptions(config.getLdapHeartbeat(), config.getLdapHeartbeatUnit(), ldapOptions);
        List<LdapClient> ldapClients = new ArrayList<>(servers.size());
        for (LDAPURL ldapurl : servers) {
            LdapClient ldapClient = newConnectionFactory(config, ldapurl, ldapOptions);
            ldapClients.add(addMonitoringIfPrefixPresent(withConnectionPool(ldapClient, ldapOptions,
                    config.getMaxConnections()), metricPrefix));
        }

        return loadBalanceLdapClients(ldapClients, ldapOptions);
    }

    private LdapClient newConnectionFactory(
            ConnectionConfig config, LDAPURL ldapurl, Options ldapOptions) {
        // Boxed value: null counts as not SSL, and TLS is then configured only if StartTLS is on.
        Boolean ssl = ldapurl.isSSL();
        if (DEBUG.isDebugEnabled()) {
            DEBUG.debug("LDAP Heartbeat Timeout System Property: " +
                    SystemPropertiesManager.get("org.braledex.openam.ldap.heartbeat.timeout"));
        }
        // StartTLS enables the TLS settings even for a plain URL. In that case SSL_USE_STARTTLS is
        // also set, so the connection upgrades after connecting instead of opening with TLS.
        if ((ssl != null && ssl) || (config.isStartTLSEnabled())) {
            try {
                ldapOptions = Options.copyOf(ldapOptions);
                // TLS settings are built per server because the default protocol list is resolved
                // against each host and port; the key and trust managers come from the config.
                SslOptions sslOptions =  SslOptions.newSslOptions(config.getKeyManager(), config.getTrustManager())
                        .enabledProtocols(getEnabledProtocols(ldapurl.getHost(), ldapurl.getPort()));
                ldapOptions = ldapOptions.set(LdapConnectionFactory.SSL_OPTIONS, sslOptions);
                if (config.isStartTLSEnabled()) {
                    ldapOptions = ldapOptions.set(LdapConnectionFactory.SSL_USE_STARTTLS, true);
                }
            } catch (GeneralSecurityException | IOException gse) {
                DEBUG.error("An error occurred while creating SSLContext", gse);
                // A TLS setup failure is rethrown unchecked, so building the factory fails instead
                // of returning a client without TLS.
                throw new IllegalStateException(gse);
            }
        }
        logOptions(ldapOptions);
        return LdapClients.newLdapClient(ldapurl.getHost(), ldapurl.getPort(), ldapOptions);
    }

    /**
     * Wraps a single manager into the array form SslOptions.newSslOptions takes; used for the mTLS
     * key manager in createSingleHostLdapClient.
     */
    private KeyManager[] arrayOf(KeyManager keyManager) {
        return new KeyManager[] { keyManager };
    }

    private TrustManager[] arrayOf(TrustManager trustManager) {
        return new TrustManager[] { trustManager };
    }

    /**
     * The choice comes only from AFFINITY_ENABLED in the given options, so callers must set that
     * option on the same options object they pass here.
     */
    private LdapClient loadBalanceLdapClients(Collection<? extends LdapClient> ldapClients, Options options) {
        if (options.get(ConnectionFactoryFactoryImpl.AFFINITY_ENABLED)) {
            return LdapClients.newAffinityRequestLoadBalancer(ldapClients, options);
        } else {
            return LdapClients.newFailoverLoadBalancer(ldapClients, options);
        }
    }

    /**
     * The minimum is clamped into range before building a cached pool: a negative minimum or one
     * above the maximum becomes the maximum. For example, min -1 with max 8 gives 8, and min 12
     * with max 8 also gives 8.
     */
    private LdapClient useConnectionPoolIfNeeded(LdapClient cf, Options ldapOptions) {
        final LDAPUtils.CachedPoolOptions poolOptions = ldapOptions.get(CACHED_POOL_OPTIONS);
        if (poolOptions != null) {
            int minSize = poolOptions.minSize;
            if (minSize < 0 || minSize > poolOptions.maxSize) {
                minSize = poolOptions.maxSize;
            }
            return LdapClients.newCachedConnectionPool(cf, minSize, poolOptions.maxSize, poolOptions.idleTimeout,
                    poolOptions.timeoutTimeUnit);
        } else {
            return cf;
        }


    }

    /**
     * A cached pool is used only when max exceeds min, the idle timeout is positive and min is not
     * negative. In every other case, including null options, a fixed pool sized by the maxSize
     * argument is used, so the cached sizes are ignored.
     */
    private ConnectionPool withConnectionPool(final LdapClient cf, final Options ldapOptions, final int maxSize) {
        final LDAPUtils.CachedPoolOptions poolOptions = ldapOptions.get(CACHED_POOL_OPTIONS);
        if (poolOptions != null
                && poolOptions.maxSize > poolOptions.minSize && poolOptions.idleTimeout > 0 && poolOptions.minSize >= 0) {
            // Throttle the number of allowable connections.
            return LdapClients.newCachedConnectionPool(cf, poolOptions.minSize, poolOptions.maxSize,
                    poolOptions.idleTimeout, poolOptions.timeoutTimeUnit);

        } else {
            return LdapClients.newFixedConnectionPool(cf, maxSize);
        }
    }

    private LdapClient createFailoverLdapClient(
            String host,
            int defaultPort,
            boolean ssl,
            Options options,
            ConnectionConfig config) {
        // The default delimiters split on whitespace. For example, "ds1:1389 ds2" with default
        // port 636 gives ds1 on 1389 and ds2 on 636. The host text must hold at least one token,
        // otherwise the arrays are empty and the [0] access below throws.
        StringTokenizer st = new StringTokenizer(host);
        String[] hostList = new String[st.countTokens()];
        int[] portList = new int[st.countTokens()];
        int hostCount = 0;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int colon = s.indexOf(':');
            // The colon must come after the first character. An entry such as ":389" is kept whole
            // as the host with the default port, and a non-numeric port makes parseInt throw
            // NumberFormatException.
            if (colon > 0) {
                hostList[hostCount] = s.substring(0, colon);
                portList[hostCount] = Integer.parseInt(s.substring(colon + 1));
            } else {
                hostList[hostCount] = s;
                portList[hostCount] = defaultPort;
            }
            hostCount++;
        }
        // Several hosts share the same ssl flag and options and are combined by
        // loadBalanceLdapClients; a single host is returned without a balancer.
        if (hostCount > 1) {
            List<LdapClient> ldapClients = new ArrayList<>();
            for (int i = 0; i < hostCount; i++) {
                ldapClients.add(createSingleHostLdapClient(hostList[i], portList[i], ssl, options, config));
            }
            return loadBalanceLdapClients(ldapClients, options);
        } else {
            return createSingleHostLdapClient(hostList[0], portList[0], ssl, options, config);
        }
    }

    private LdapClient createSingleHostLdapClient(String host, int port, boolean ssl, Options options,
                                                  ConnectionConfig config) {
        if (ssl) {
            try {
                // A client certificate is offered only under mTLS; otherwise an empty key manager
                // is used. Trust always comes from the JVM's default trust managers, not from the
                // config's trust manager.
                KeyManager[] keyManagers = config.isMtlsEnabled() ? arrayOf(config.getKeyManager())
                        : SslOptions.USE_EMPTY_KEY_MANAGER;
                SslOptions sslOptions = SslOptions.newSslOptions(keyManagers, SslOptions.USE_JVM_TRUST_MANAGER)
                        .enabledProtocols(getEnabledProtocols(host, port));
                options = options.set(LdapConnectionFactory.SSL_OPTIONS, sslOptions);
            } catch (GeneralSecurityException | IOException gse) {
                DEBUG.error("An error occurred while creating SSLContext", gse);
                throw new IllegalStateException(gse);
            }
        }
        logOptions(options);
        // Pooling depends on CACHED_POOL_OPTIONS, so callers that do not set it get an unpooled
        // client per host.
        return useConnectionPoolIfNeeded(LdapClients.newLdapClient(host, port, options), options);
    }

    /**
     * The system property list wins when non-empty. Otherwise a throwaway client SSL engine with
     * JVM defaults is created for the host and port, and its enabled protocols are read. If that
     * fails, the error is logged and an empty list is returned.
     */
    private List<String> getEnabledProtocols(String host, int port) {
        List<String> versions =
                SystemPropertiesManager.getAsList(LDAP_SECURE_VERSION_KEY, ",");
        if (CollectionUtils.isNotEmpty(versions)) {
            if (DEBUG.isDebugEnabled()) {
                DEBUG.debug("ConnectionFactoryFactoryImpl: LDAPS Protocols specified " + versions.toString());
            }
            return versions;
        } else {
            List<String> enabled = new ArrayList<>();
            List<String> protocols = new ArrayList<>();

            try  {
                enabled = CollectionUtils.asList(SslOptions
                        .newClientSslEngine(SslOptions.newSslOptions(SslOptions.USE_EMPTY_KEY_MANAGER,
                                SslOptions.USE_JVM_TRUST_MANAGER), host, port)
                        .getEnabledProtocols());
            } catch (GeneralSecurityException gse) {
                DEBUG.error("An error occurred while setting the SSLContext", gse);
            }

            for (String currentProtocol: enabled) {
                // Drops every protocol whose name starts with "SSL", keeping only the TLS family.
                // For example, SSLv3, TLSv1.2 and TLSv1.3 reduce to TLSv1.2 and TLSv1.3.
                if (!currentProtocol.startsWith("SSL")) {
                    protocols.add(currentProtocol);
                }
            }
            if (DEBUG.isDebugEnabled()) {
                DEBUG.debug("ConnectionFactoryFactoryImpl: LDAPS Protocols used " + protocols.toString());
            }
            return protocols;
        }
    }

    /**
     * The debug check avoids rendering the options to a string when debug logging is off.
     */
    private void logOptions(Options options) {
        if (DEBUG.isDebugEnabled()) {
            DEBUG.debug("Creating LDAP connection with options: " + ToStringOptions.toString(options));
        }
    }

    /**
     * Failover LdapClient implementation - which attempts the LdapClients in order until it has a good result.
     */
    public static class FailoverLdapClient implements LdapClient {
        /**
         * Order is the priority: the first client is always tried first, and the list must not be
         * empty, because connect calls next() without checking.
         */
        private final List<LdapClient> clients;

        /**
         * Constructor.
         * @param clients ordered list of clients to consider.
         */
        public FailoverLdapClient(List<LdapClient> clients) {
            this.clients = clients;
        }

        @Override
        public Single<LdapClientSocket> connect() {
            // A fresh iterator per call means every connect starts again from the first client,
            // instead of sticking to the one that last worked.
            return doConnect(clients.iterator());
        }

        private Single<LdapClientSocket> doConnect(final Iterator<LdapClient> it) {
            // The fallback function runs only when a connect fails, so the next client is tried
            // lazily. When the iterator is exhausted, only the last error is propagated, and
            // earlier errors are dropped.
            return it.next().connect().onErrorResumeNext(error -> {
                if (!it.hasNext()) {
                    return Single.error(error);
                }
                return doConnect(it);
            });
        }

        @Override
        public void close() {
            // Closes every client in the list, including ones that were never connected.
            Utils.closeSilently(clients);
        }
    }

    /**
     * Returns a wrapper connection factory which restores the audit request context once an asynchronous
     * connection attempt completes, and wraps every connection it hands out.
     *
     * @param delegate Another connection factory to wrap.
     * @return A new connection factory which restores the audit request context appropriately.
     */
    private ConnectionFactory connectionFactoryAuditRequestContextDecorator(final ConnectionFactory delegate) {
        // Local class, so each instance captures the delegate passed to this call.
        final class LdapConnectionFactoryDecorator implements ConnectionFactory {
            @Override
            public Promise<Connection, LdapException> getConnectionAsync() {
                // The context is copied on the calling thread before the asynchronous call.
                // thenAlways then puts that copy back on whichever thread completes the promise,
                // on success and on failure, before the connection is wrapped.
                AuditRequestContext nested = AuditRequestContext.getAuditRequestContext().copy();
                return delegate.getConnectionAsync()
                        .thenAlways(() -> AuditRequestContext.setAuditRequestContext(nested))
                        .then(connection -> connectionAuditRequestContextDecorator(connection));
            }

            @Override
            public Connection getConnection() throws LdapException {
                // The synchronous path stays on the caller's thread, so it only wraps the
                // connection and leaves the context alone.
                return connectionAuditRequestContextDecorator(delegate.getConnection());
            }

            @Override
            public void close() {
                delegate.close();
            }
        }
        return new LdapConnectionFactoryDecorator();
    }

    /**
     * Returns a wrapper connection which passes every operation on to the given connection.
     *
     * @param delegate Another connection to wrap.
     * @return A new connection delegating to the given one.
     */
    private static Connection connectionAuditRequestContextDecorator(final Connection delegate) {
        // Every operation, listener call and close is forwarded unchanged to the delegate; only
        // toString differs, labelling the wrapper.
        final class ConnectionDecorator extends AbstractConnection {
            @Override
            public LdapPromise<Void> abandonAsync(AbandonRequest request) {
                return delegate.abandonAsync(request);
            }

            @Override
            public Result add(AddRequest request) throws LdapException {
                return delegate.add(request);
            }

            @Override
            public LdapPromise<Result> addAsync(AddRequest request, IntermediateResponseHandler handler) {
                return delegate.addAsync(request, handler);
            }

            @Override
            public BindResult bind(BindRequest request) throws LdapException {
                return delegate.bind(request);
            }

            @Override
            public LdapPromise<BindResult> bindAsync(BindRequest request,
                    IntermediateResponseHandler intermediateResponseHandler) {
                return delegate.bindAsync(request, intermediateResponseHandler);
            }

            @Override
            public void close(UnbindRequest request, String reason) {
                delegate.close(request, reason);
            }

            @Override
            public CompareResult compare(CompareRequest request) throws LdapException {
                return delegate.compare(request);
            }

            @Override
            public LdapPromise<CompareResult> compareAsync(CompareRequest request,
                    IntermediateResponseHandler handler) {
                return delegate.compareAsync(request, handler);
            }

            @Override
            public Result delete(DeleteRequest request) throws LdapException {
                return delegate.delete(request);
            }

            @Override
            public LdapPromise<Result> deleteAsync(DeleteRequest request, IntermediateResponseHandler handler) {
                return delegate.deleteAsync(request, handler);
            }

            @Override
            public <R extends ExtendedResult> R extendedRequest(ExtendedRequest<R> request,
                    IntermediateResponseHandler handler) throws LdapException {
                return delegate.extendedRequest(request, handler);
            }

            @Override
            public <R extends ExtendedResult> LdapPromise<R> extendedRequestAsync(ExtendedRequest<R> request,
                    IntermediateResponseHandler handler) {
                return delegate.extendedRequestAsync(request, handler);
            }

            @Override
            public Result modify(ModifyRequest request) throws LdapException {
                return delegate.modify(request);
            }

            @Override
            public LdapPromise<Result> modifyAsync(ModifyRequest request, IntermediateResponseHandler handler) {
                return delegate.modifyAsync(request, handler);
            }

            @Override
            public Result modifyDn(ModifyDnRequest request) throws LdapException {
                return delegate.modifyDn(request);
            }

            @Override
            public LdapPromise<Result> modifyDnAsync(ModifyDnRequest request, IntermediateResponseHandler handler) {
                return delegate.modifyDnAsync(request, handler);
            }

            @Override
            public Result search(SearchRequest request, SearchResultHandler handler) throws LdapException {
                return delegate.search(request, handler);
            }

            @Override
            public LdapPromise<Result> searchAsync(SearchRequest request,
                    IntermediateResponseHandler intermediateResponseHandler, SearchResultHandler entryHandler) {
                return delegate.searchAsync(request, intermediateResponseHandler, entryHandler);
            }

            @Override
            public void close() {
                delegate.close();
            }

            @Override
            public boolean isClosed() {
                return delegate.isClosed();
            }

            @Override
            public boolean isValid() {
                return delegate.isValid();
            }

            @Override
            public void addConnectionEventListener(ConnectionEventListener listener) {
                delegate.addConnectionEventListener(listener);
            }

            @Override
            public void removeConnectionEventListener(ConnectionEventListener listener) {
                delegate.removeConnectionEventListener(listener);
            }

            @Override
            public String toString() {
                // The label names the decorator and embeds the delegate's own text, so log output
                // shows both layers.
                return "ConnectionAuditRequestContextDecorator(delegate=" + delegate + ")";
            }
        }
        return new ConnectionDecorator();
    }

    /**
     * If the metric prefix is present, returns the LdapClient decorated with monitoring under that prefix.
     */
    private LdapClient addMonitoringIfPrefixPresent(LdapClient ldapClient, Optional<String> metricPrefix) {
        // The cast makes the mapped value an LdapClient so that orElse can return the undecorated
        // client when there is no prefix.
        return metricPrefix.map(prefix -> (LdapClient) new MonitoredLdapClient(ldapClient, meterRegistry, prefix))
            .orElse(ldapClient);
    }

}
