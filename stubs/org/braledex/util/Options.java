// Stand-in for the maker's utility library: a mutable set of option values.
package org.braledex.util;

import java.util.HashMap;
import java.util.Map;

public final class Options {

    private final Map<Option<?>, Object> values = new HashMap<>();

    public static Options defaultOptions() {
        return new Options();
    }

    public static Options copyOf(Options options) {
        Options copy = new Options();
        copy.values.putAll(options.values);
        return copy;
    }

    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.defaultValue;
    }
}
