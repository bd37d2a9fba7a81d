// Stand-in for the maker's monitoring API: Micrometer's in-memory registry.
package org.braledex.monitoring.api.instrument;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

public class MeterRegistry extends SimpleMeterRegistry {
}
