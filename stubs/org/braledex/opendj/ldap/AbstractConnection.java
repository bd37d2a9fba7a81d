// Stand-in for the maker's LDAP SDK: a base connection.
package org.braledex.opendj.ldap;

public abstract class AbstractConnection implements Connection {
}
