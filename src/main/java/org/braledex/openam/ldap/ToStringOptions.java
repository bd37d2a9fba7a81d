/*
 * Renders Options as "{NAME=value, ...}". The names are the public static Option fields of
 * LdapClients, LdapConnectionFactory and ConnectionFactoryFactoryImpl, and each field's value is
 * read reflectively and looked up in the given Options.
 */
package org.braledex.openam.ldap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.StringJoiner;

import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.util.Option;
import org.braledex.util.Options;

/**
 * Writes LDAP options as readable text.
 */
public final class ToStringOptions {

    /** The options as NAME=value pairs, named after the public static Option fields that declare them. */
    public static String toString(Options options) {
        StringJoiner text = new StringJoiner(", ", "{", "}");
        for (Class<?> type : List.of(LdapClients.class, LdapConnectionFactory.class,
                ConnectionFactoryFactoryImpl.class)) {
            for (Field field : type.getFields()) {
                // getFields yields public fields only, inherited ones included. The exact type
                // match skips fields declared with a subclass of Option, and reflection fixes no
                // field order.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Option.class) {
                    try {
                        // field.get(null) reads the static field. The Option object found there is
                        // the key whose value Options.get supplies.
                        text.add(field.getName() + "=" + options.get((Option<?>) field.get(null)));
                    } catch (IllegalAccessException e) {
                        // The checked reflection exception is rethrown unchecked, so callers need
                        // not handle it.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return text.toString();
    }
}
