package org.braledex.openam.ldap;

import com.unboundid.ldap.sdk.EXTERNALBindRequest;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import org.braledex.opendj.ldap.messages.BindRequest;

/**
 * Builds LDAP requests.
 */
public final class LDAPRequests {

    /** A simple bind with the DN and password. */
    public static BindRequest newSimpleBindRequest(String dn, char[] password) {
        // A null password throws NullPointerException here; an empty one gives a simple bind that
        // LDAP treats as unauthenticated.
        return new BindRequest(new SimpleBindRequest(dn, new String(password)));
    }

    /** A SASL EXTERNAL bind, which authenticates with the client certificate of the TLS session. */
    public static BindRequest newExternalSaslBindRequest() {
        return new BindRequest(new EXTERNALBindRequest());
    }
}
