package org.braledex.openam.ldap;

/**
 * The host, port and SSL flag of an LDAP server. The host may list several space separated "host[:port]" entries.
 */
public final class LDAPURL {

    private final String host;
    /**
     * Host list entries without ":port" use this port: "a:1389 b" with 636 means a:1389, then
     * b:636.
     */
    private final int port;
    /**
     * May be null; isSSL returns it unboxed-free, so callers that test it as a boolean get
     * NullPointerException.
     */
    private final Boolean ssl;

    /** Constructor. */
    public LDAPURL(String host, int port, Boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    /** The host, or several space separated "host[:port]" entries. */
    public String getHost() {
        return host;
    }

    /** The port. */
    public int getPort() {
        return port;
    }

    /** Whether the server is reached over LDAPS. */
    public Boolean isSSL() {
        return ssl;
    }
}
