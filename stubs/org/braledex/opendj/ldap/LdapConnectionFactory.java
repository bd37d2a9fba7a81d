// Stand-in for the maker's LDAP SDK: connections over an LdapClient's sockets.
package org.braledex.opendj.ldap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRequest;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;

import org.braledex.opendj.ldap.messages.*;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Option;

public final class LdapConnectionFactory implements ConnectionFactory {

    public static final Option<BindRequest> AUTHN_BIND_REQUEST = Option.of(BindRequest.class, null);
    public static final Option<SslOptions> SSL_OPTIONS = Option.of(SslOptions.class, null);
    public static final Option<Boolean> SSL_USE_STARTTLS = Option.withDefault(false);

    private final LdapClient client;

    public LdapConnectionFactory(LdapClient client) {
        this.client = client;
    }

    @Override
    public LdapPromise<Connection> getConnectionAsync() {
        return LdapPromise.of(client.connect().<Connection>map(LdapConnection::new));
    }

    @Override
    public Connection getConnection() throws LdapException {
        return getConnectionAsync().getOrThrow();
    }

    @Override
    public void close() {
        client.close();
    }

    private static final class LdapConnection extends AbstractConnection {
        private final LdapClientSocket socket;
        private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
        private volatile boolean closed;

        LdapConnection(LdapClientSocket socket) {
            this.socket = socket;
        }

        private LDAPResult send(LDAPRequest request) throws LdapException {
            try {
                LDAPResult result = socket.send(request);
                ResultCode code = result.getResultCode();
                if (code != ResultCode.SUCCESS && code != ResultCode.COMPARE_TRUE && code != ResultCode.COMPARE_FALSE) {
                    throw new LDAPException(result);
                }
                return result;
            } catch (LDAPException e) {
                throw new LdapException(e);
            }
        }

        @Override
        public Result add(AddRequest request) throws LdapException {
            return new Result(send(request.request()));
        }

        @Override
        public BindResult bind(BindRequest request) throws LdapException {
            return new BindResult(send(request.request()));
        }

        @Override
        public CompareResult compare(CompareRequest request) throws LdapException {
            return new CompareResult(send(request.request()));
        }

        @Override
        public Result delete(DeleteRequest request) throws LdapException {
            return new Result(send(request.request()));
        }

        @Override
        public <R extends ExtendedResult> R extendedRequest(ExtendedRequest<R> request,
                IntermediateResponseHandler handler) throws LdapException {
            return request.resultFactory().apply(send(request.request()));
        }

        @Override
        public Result modify(ModifyRequest request) throws LdapException {
            return new Result(send(request.request()));
        }

        @Override
        public Result modifyDn(ModifyDnRequest request) throws LdapException {
            return new Result(send(request.request()));
        }

        @Override
        public Result search(SearchRequest request, SearchResultHandler handler) throws LdapException {
            SearchResult result = (SearchResult) send(request.request());
            result.getSearchEntries().forEach(handler::handleEntry);
            return new Result(result);
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                socket.close();
                listeners.forEach(ConnectionEventListener::handleConnectionClosed);
            }
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public boolean isValid() {
            return !closed && socket.isConnected();
        }

        @Override
        public void addConnectionEventListener(ConnectionEventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeConnectionEventListener(ConnectionEventListener listener) {
            listeners.remove(listener);
        }
    }
}
