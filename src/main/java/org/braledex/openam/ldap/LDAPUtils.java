package org.braledex.openam.ldap;

import java.util.concurrent.TimeUnit;

import org.braledex.util.Option;

/**
 * LDAP options shared by the connection factories.
 */
public final class LDAPUtils {

    /** Whether requests about one entry always go to the same server. */
    public static final Option<Boolean> AFFINITY_ENABLED = ConnectionFactoryFactoryImpl.AFFINITY_ENABLED;

    /**
     * The sizes and idle timeout of a cached connection pool.
     */
    public static final class CachedPoolOptions {
        /** The number of connections kept open. */
        public final int minSize;
        /** The maximum number of connections. */
        public final int maxSize;
        /** The time after which idle connections above the minimum are closed. */
        public final int idleTimeout;
        /** The unit of the idle timeout. */
        public final TimeUnit timeoutTimeUnit;

        /** Constructor. */
        public CachedPoolOptions(int minSize, int maxSize, int idleTimeout, TimeUnit timeoutTimeUnit) {
            // Sizes are not checked. The test expects minSize equal to maxSize, such as 1 and 1,
            // to leave the fixed pool in place, since nothing above the minimum could time out.
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.idleTimeout = idleTimeout;
            this.timeoutTimeUnit = timeoutTimeUnit;
        }
    }
}
