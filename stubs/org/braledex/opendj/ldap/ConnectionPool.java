// Stand-in for the maker's LDAP SDK: at most maxSize sockets in use; idle ones time out down to minSize.
package org.braledex.opendj.ldap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRequest;
import com.unboundid.ldap.sdk.LDAPResult;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class ConnectionPool implements LdapClient {

    private final LdapClient client;
    private final int minSize;
    private final int maxSize;
    private final long idleNanos;
    private final Semaphore permits;
    private final Deque<Idle> idle = new ArrayDeque<>();

    ConnectionPool(LdapClient client, int minSize, int maxSize, long idleTimeout, TimeUnit unit) {
        this.client = client;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.idleNanos = unit.toNanos(idleTimeout);
        this.permits = new Semaphore(maxSize, true);
    }

    @Override
    public Single<LdapClientSocket> connect() {
        return Single.defer(() -> {
            permits.acquire();
            LdapClientSocket socket = takeIdle();
            return (socket != null ? Single.just(socket) : client.connect())
                    .<LdapClientSocket>map(PooledSocket::new)
                    .doOnError(error -> permits.release());
        }).subscribeOn(Schedulers.io());
    }

    private synchronized LdapClientSocket takeIdle() {
        long now = System.nanoTime();
        // Open sockets: the idle ones and those in use, less the one that this connect asks for.
        while (!idle.isEmpty() && idle.size() + maxSize - permits.availablePermits() - 1 > minSize
                && now - idle.peekLast().since > idleNanos) {
            idle.pollLast().socket.close();
        }
        while (!idle.isEmpty()) {
            LdapClientSocket socket = idle.pollFirst().socket;
            if (socket.isConnected()) {
                return socket;
            }
            socket.close();
        }
        return null;
    }

    private synchronized void release(LdapClientSocket socket) {
        if (socket.isConnected()) {
            idle.addFirst(new Idle(socket, System.nanoTime()));
        } else {
            socket.close();
        }
        permits.release();
    }

    @Override
    public synchronized void close() {
        idle.forEach(entry -> entry.socket.close());
        idle.clear();
        client.close();
    }

    private record Idle(LdapClientSocket socket, long since) {
    }

    private final class PooledSocket implements LdapClientSocket {
        private final LdapClientSocket socket;
        private final AtomicBoolean closed = new AtomicBoolean();

        PooledSocket(LdapClientSocket socket) {
            this.socket = socket;
        }

        @Override
        public LDAPResult send(LDAPRequest request) throws LDAPException {
            return socket.send(request);
        }

        @Override
        public boolean isConnected() {
            return !closed.get() && socket.isConnected();
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                release(socket);
            }
        }
    }
}
