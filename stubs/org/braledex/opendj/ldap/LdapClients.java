// Stand-in for the maker's LDAP SDK: clients, pools and load balancers over UnboundID.
package org.braledex.opendj.ldap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.unboundid.ldap.sdk.*;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Utils;

public final class LdapClients {

    public static final Option<Boolean> LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION = Option.withDefault(false);
    public static final Option<Duration> HEARTBEAT_INTERVAL = Option.withDefault(Duration.ZERO);
    public static final Option<Duration> HEARTBEAT_TIMEOUT = Option.withDefault(Duration.ofSeconds(10));
    public static final Option<Duration> REQUEST_TIMEOUT = Option.withDefault(Duration.ZERO);

    public static LdapClient newLdapClient(String host, int port, Options options) {
        return () -> Single.fromCallable(() -> open(host, port, options)).subscribeOn(Schedulers.io());
    }

    private static LdapClientSocket open(String host, int port, Options options) throws LDAPException {
        LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        connectionOptions.setConnectTimeoutMillis((int) options.get(HEARTBEAT_TIMEOUT).toMillis());
        connectionOptions.setResponseTimeoutMillis(options.get(REQUEST_TIMEOUT).toMillis());
        connectionOptions.setUseKeepAlive(options.get(HEARTBEAT_INTERVAL).compareTo(Duration.ZERO) > 0);
        SslOptions ssl = options.get(LdapConnectionFactory.SSL_OPTIONS);
        boolean startTls = ssl != null && options.get(LdapConnectionFactory.SSL_USE_STARTTLS);
        LDAPConnection connection = new LDAPConnection(ssl == null || startTls ? null : ssl.getSocketFactory(),
                connectionOptions, host, port);
        try {
            if (startTls) {
                ExtendedResult result =
                        connection.processExtendedOperation(new StartTLSExtendedRequest(ssl.getSocketFactory()));
                if (result.getResultCode() != ResultCode.SUCCESS) {
                    throw new LDAPException(result);
                }
            }
            if (options.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION)) {
                connection.bind(options.get(LdapConnectionFactory.AUTHN_BIND_REQUEST).request());
            }
        } catch (LDAPException e) {
            connection.close();
            throw e;
        }
        return new LdapClientSocket() {
            @Override
            public LDAPResult send(LDAPRequest request) throws LDAPException {
                return connection.processOperation(request);
            }

            @Override
            public boolean isConnected() {
                return connection.isConnected();
            }

            @Override
            public void close() {
                connection.close();
            }
        };
    }

    public static ConnectionPool newFixedConnectionPool(LdapClient client, int size) {
        return new ConnectionPool(client, size, size, 0, TimeUnit.SECONDS);
    }

    public static ConnectionPool newCachedConnectionPool(LdapClient client, int minSize, int maxSize,
            long idleTimeout, TimeUnit unit) {
        return new ConnectionPool(client, minSize, maxSize, idleTimeout, unit);
    }

    public static LdapClient newFailoverLoadBalancer(Collection<? extends LdapClient> clients, Options options) {
        return new LoadBalancer(clients, false);
    }

    public static LdapClient newAffinityRequestLoadBalancer(Collection<? extends LdapClient> clients,
            Options options) {
        return new LoadBalancer(clients, true);
    }

    // The first socket that the clients open, in list order, else the last error.
    private static Single<LdapClientSocket> failover(List<LdapClient> clients) {
        Single<LdapClientSocket> socket =
                Single.error(new LDAPException(ResultCode.CONNECT_ERROR, "No LDAP server given"));
        for (LdapClient client : clients) {
            socket = socket.onErrorResumeNext(error -> client.connect());
        }
        return socket;
    }

    private static final class LoadBalancer implements LdapClient {
        private final List<LdapClient> clients;
        private final boolean affinity;

        LoadBalancer(Collection<? extends LdapClient> clients, boolean affinity) {
            this.clients = new ArrayList<>(clients);
            this.affinity = affinity;
        }

        @Override
        public Single<LdapClientSocket> connect() {
            return affinity ? Single.just(new AffinitySocket(clients)) : failover(clients);
        }

        @Override
        public void close() {
            Utils.closeSilently(clients);
        }
    }

    /** Sends the requests about one entry to the same server, chosen by the entry's DN. */
    private static final class AffinitySocket implements LdapClientSocket {
        private final List<LdapClient> clients;

        AffinitySocket(List<LdapClient> clients) {
            this.clients = clients;
        }

        @Override
        public LDAPResult send(LDAPRequest request) throws LDAPException {
            // The server that the DN names, else the next one that can be reached.
            List<LdapClient> order = new ArrayList<>(clients);
            Collections.rotate(order, -Math.floorMod(DN.normalize(targetDn(request)).hashCode(), order.size()));
            LdapClientSocket socket;
            try {
                socket = failover(order).blockingGet();
            } catch (RuntimeException e) {
                throw new LDAPException(ResultCode.CONNECT_ERROR, e.getMessage(), e);
            }
            try {
                return socket.send(request);
            } finally {
                socket.close();
            }
        }

        private static String targetDn(LDAPRequest request) {
            return request instanceof AddRequest add ? add.getDN()
                    : request instanceof DeleteRequest delete ? delete.getDN()
                    : request instanceof ModifyRequest modify ? modify.getDN()
                    : request instanceof ModifyDNRequest modifyDn ? modifyDn.getDN()
                    : request instanceof CompareRequest compare ? compare.getDN()
                    : request instanceof SearchRequest search ? search.getBaseDN() : "";
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void close() {
            // Each request's socket is closed once the request is sent.
        }
    }
}
