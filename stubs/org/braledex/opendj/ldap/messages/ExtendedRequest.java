// Stand-in for the maker's LDAP SDK: an extended request.
package org.braledex.opendj.ldap.messages;

import java.util.function.Function;

import com.unboundid.ldap.sdk.LDAPResult;

public record ExtendedRequest<R extends ExtendedResult>(com.unboundid.ldap.sdk.ExtendedRequest request,
        Function<LDAPResult, R> resultFactory) {
}
