// Stand-in for the maker's LDAP SDK: the result of a compare operation.
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPResult;

public final class CompareResult extends Result {

    public CompareResult(LDAPResult result) {
        super(result);
    }
}
