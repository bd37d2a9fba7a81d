package org.braledex.openam.ldap;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * The configuration of the connections to a set of LDAP servers, handed in by the library's caller.
 */
public interface ConnectionConfig {

    /** The primary servers, in order. */
    Set<LDAPURL> getLDAPURLs();

    /** The heartbeat interval, -1 for none. */
    int getLdapHeartbeat();

    /** The unit of the heartbeat interval. */
    TimeUnit getLdapHeartbeatUnit();

    /** The DN to bind with, or null. */
    String getBindDN();

    /** The password of the bind DN. */
    char[] getBindPassword();

    /** Whether connections authenticate with a client certificate. */
    boolean isMtlsEnabled();

    /** The maximum number of connections. */
    int getMaxConnections();

    /** The minimum number of connections. */
    int getMinConnections();

    /** Whether requests about one entry always go to the same server. */
    boolean isAffinityEnabled();

    /** Whether plain connections are upgraded with StartTLS. */
    boolean isStartTLSEnabled();

    /** The key manager for TLS, or null. */
    KeyManager getKeyManager();

    /** The trust manager for TLS, or null. */
    TrustManager getTrustManager();
}
