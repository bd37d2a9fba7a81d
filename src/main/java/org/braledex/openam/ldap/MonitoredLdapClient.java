/*
 * Wraps another LdapClient and counts each connect attempt under the counter
 * "prefix.ldap.connect", tagged with an outcome of "success" or "failure". Close passes straight
 * to the wrapped client.
 */
package org.braledex.openam.ldap;

import io.reactivex.rxjava3.core.Single;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;

/**
 * An LdapClient that counts its connection attempts, by outcome, as "&lt;prefix&gt;.ldap.connect".
 */
public final class MonitoredLdapClient implements LdapClient {

    private final LdapClient delegate;
    private final MeterRegistry meterRegistry;
    private final String prefix;

    /** Constructor. */
    public MonitoredLdapClient(LdapClient delegate, MeterRegistry meterRegistry, String prefix) {
        this.delegate = delegate;
        this.meterRegistry = meterRegistry;
        this.prefix = prefix;
    }

    @Override
    public Single<LdapClientSocket> connect() {
        // Counting is attached to the Single, so it happens once per subscription rather than when
        // connect is called: a socket delivered counts as success, and any error counts as
        // failure.
        return delegate.connect()
                .doOnSuccess(socket -> count("success"))
                .doOnError(error -> count("failure"));
    }

    private void count(String outcome) {
        // Micrometer hands back the same counter for the same name and tag pair, so repeated calls
        // add to one running count per outcome.
        meterRegistry.counter(prefix + ".ldap.connect", "outcome", outcome).increment();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
