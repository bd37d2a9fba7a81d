// Stand-in for the maker's LDAP SDK: the result of an extended operation.
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPResult;

public class ExtendedResult extends Result {

    public ExtendedResult(LDAPResult result) {
        super(result);
    }
}
