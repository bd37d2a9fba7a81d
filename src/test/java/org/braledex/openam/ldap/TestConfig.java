package org.braledex.openam.ldap;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import com.unboundid.ldap.listener.*;

/**
 * A ConnectionConfig for the tests and the example, and the in-memory directory servers that they connect to.
 */
class TestConfig implements ConnectionConfig {

    static final String BASE = "dc=example,dc=com";

    /**
     * LinkedHashSet keeps insertion order, so the first URL added is the first primary.
     */
    final Set<LDAPURL> urls = new LinkedHashSet<>();
    String bindDn = "cn=admin";
    String password = "secret";
    boolean mtls;
    boolean affinity;
    boolean startTls;
    TrustManager trustManager;

    /** Starts a server on 127.0.0.1 with cn=admin and uid=user0 to user3, described by its name. */
    static InMemoryDirectoryServer startServer(String name, InMemoryListenerConfig... listeners) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // cn=admin with password secret is accepted as an extra bind credential even though no
        // such entry exists.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // With no listeners given, one plain listener named "ldap" is used, on port 0 so the
        // system picks a free port.
        config.setListenerConfigs(listeners.length > 0 ? listeners : new InMemoryListenerConfig[] {
            InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null)});
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        for (int i = 0; i < 4; i++) {
            // Every user entry's description is the server's name, which the tests read to tell
            // servers apart.
            server.add("dn: uid=user" + i + "," + BASE, "objectClass: account", "description: " + name);
        }
        server.startListening();
        return server;
    }

    static LDAPURL url(InMemoryDirectoryServer server, String listener) {
        // The SSL flag is true only for the listener named "ldaps". The "starttls" listener is
        // plain at connect time and relies on the StartTLS setting.
        return new LDAPURL("127.0.0.1", server.getListenPort(listener), "ldaps".equals(listener));
    }

    @Override
    public Set<LDAPURL> getLDAPURLs() {
        return urls;
    }

    @Override
    public int getLdapHeartbeat() {
        return -1;
    }

    @Override
    public TimeUnit getLdapHeartbeatUnit() {
        return TimeUnit.SECONDS;
    }

    @Override
    public String getBindDN() {
        return bindDn;
    }

    @Override
    public char[] getBindPassword() {
        // A new array is built from the current password field on each call, so changes to the
        // field show up and a caller wiping the array does not affect later calls.
        return password.toCharArray();
    }

    @Override
    public boolean isMtlsEnabled() {
        return mtls;
    }

    @Override
    public int getMaxConnections() {
        // The fixed-pool test relies on two connections being available at once.
        return 2;
    }

    @Override
    public int getMinConnections() {
        return 0;
    }

    @Override
    public boolean isAffinityEnabled() {
        return affinity;
    }

    @Override
    public boolean isStartTLSEnabled() {
        return startTls;
    }

    @Override
    public KeyManager getKeyManager() {
        return null;
    }

    @Override
    public TrustManager getTrustManager() {
        return trustManager;
    }
}
