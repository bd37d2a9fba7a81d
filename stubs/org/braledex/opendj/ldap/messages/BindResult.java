// Stand-in for the maker's LDAP SDK: the result of a bind operation.
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPResult;

public final class BindResult extends Result {

    public BindResult(LDAPResult result) {
        super(result);
    }
}
