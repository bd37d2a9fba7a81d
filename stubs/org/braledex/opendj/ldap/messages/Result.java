// Stand-in for the maker's LDAP SDK: the result of an operation.
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPResult;

public class Result extends LDAPResult {

    public Result(LDAPResult result) {
        super(result);
    }
}
