package org.braledex.openam.ldap;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.braledex.opendj.ldap.LdapClients;
import org.braledex.util.Options;

/**
 * Sets the heartbeat and request timeout options of LDAP connections.
 */
public final class LDAPKeepAlive {

    /** A copy of the options with the heartbeat set; an interval of 0 or less turns the heartbeat off. */
    public static Options configureKeepAliveAndAvailabilityCheck(Options options, int interval, int timeout,
            TimeUnit unit) {
        // Math.max turns the -1 that ConnectionConfig uses for no heartbeat into a zero duration;
        // the timeout is not clamped, so a negative one becomes a negative Duration.
        return Options.copyOf(options)
                .set(LdapClients.HEARTBEAT_INTERVAL, Duration.of(Math.max(interval, 0), unit.toChronoUnit()))
                .set(LdapClients.HEARTBEAT_TIMEOUT, Duration.of(timeout, unit.toChronoUnit()));
    }

    /** A copy of the options with the request timeout set. */
    public static Options configureRequestTimeout(Options options, int timeout, TimeUnit unit) {
        return Options.copyOf(options).set(LdapClients.REQUEST_TIMEOUT, Duration.of(timeout, unit.toChronoUnit()));
    }
}
