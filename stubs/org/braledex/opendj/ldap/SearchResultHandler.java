// Stand-in for the maker's LDAP SDK: receives search entries.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.SearchResultEntry;

public interface SearchResultHandler {

    void handleEntry(SearchResultEntry entry);
}
