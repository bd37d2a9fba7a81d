// Stand-in for the maker's utility library: an option with a default value.
package org.braledex.util;

public final class Option<T> {

    final T defaultValue;

    private Option(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> Option<T> of(Class<T> type, T defaultValue) {
        return new Option<>(defaultValue);
    }

    public static <T> Option<T> withDefault(T defaultValue) {
        return new Option<>(defaultValue);
    }
}
