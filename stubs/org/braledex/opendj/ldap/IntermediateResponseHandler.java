// Stand-in for the maker's LDAP SDK: intermediate responses (none here).
package org.braledex.opendj.ldap;

public interface IntermediateResponseHandler {
}
