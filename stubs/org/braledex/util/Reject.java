// Stand-in for the maker's utility library: argument checks.
package org.braledex.util;

public final class Reject {

    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
