// Stand-in for the maker's LDAP SDK: an LDAP failure.
package org.braledex.opendj.ldap;

public class LdapException extends Exception {

    public LdapException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
