// Stand-in for the maker's utility library: closing resources.
package org.braledex.util;

public final class Utils {

    public static void closeSilently(Iterable<? extends AutoCloseable> resources) {
        for (AutoCloseable resource : resources) {
            try {
                resource.close();
            } catch (Exception ignored) {
                // Closing goes on with the next resource.
            }
        }
    }
}
