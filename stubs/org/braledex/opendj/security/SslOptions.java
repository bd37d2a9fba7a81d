// Stand-in for the maker's LDAP SDK: an SSLContext and enabled protocols.
package org.braledex.opendj.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class SslOptions {

    public static final KeyManager[] USE_EMPTY_KEY_MANAGER = new KeyManager[0];
    /** Null: SSLContext.init then takes the JVM's default trust managers. */
    public static final TrustManager[] USE_JVM_TRUST_MANAGER = null;

    private final SSLContext context;
    private String[] protocols = new String[0];

    private SslOptions(SSLContext context) {
        this.context = context;
    }

    public static SslOptions newSslOptions(KeyManager keyManager, TrustManager trustManager)
            throws GeneralSecurityException {
        return newSslOptions(keyManager == null ? null : new KeyManager[] {keyManager},
                trustManager == null ? null : new TrustManager[] {trustManager});
    }

    public static SslOptions newSslOptions(KeyManager[] keyManagers, TrustManager[] trustManagers)
            throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        return new SslOptions(context);
    }

    public SslOptions enabledProtocols(List<String> enabledProtocols) throws IOException {
        protocols = enabledProtocols.toArray(new String[0]);
        return this;
    }

    public static SSLEngine newClientSslEngine(SslOptions options, String host, int port) {
        SSLEngine engine = options.context.createSSLEngine(host, port);
        engine.setUseClientMode(true);
        return engine;
    }

    public SSLSocketFactory getSocketFactory() {
        SSLSocketFactory factory = context.getSocketFactory();
        return new SSLSocketFactory() {
            private Socket enable(Socket socket) {
                if (protocols.length > 0) {
                    ((SSLSocket) socket).setEnabledProtocols(protocols);
                }
                return socket;
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return factory.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return factory.getSupportedCipherSuites();
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                return enable(factory.createSocket(socket, host, port, autoClose));
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return enable(factory.createSocket(host, port));
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                    throws IOException {
                return enable(factory.createSocket(host, port, localHost, localPort));
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return enable(factory.createSocket(host, port));
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                    throws IOException {
                return enable(factory.createSocket(address, port, localAddress, localPort));
            }
        };
    }
}
