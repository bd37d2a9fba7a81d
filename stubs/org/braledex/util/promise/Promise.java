// Stand-in for the maker's promise library: over a CompletableFuture.
package org.braledex.util.promise;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

public class Promise<V, E extends Exception> {

    protected final CompletableFuture<V> future;

    public Promise(CompletableFuture<V> future) {
        this.future = future;
    }

    public Promise<V, E> thenAlways(Runnable onCompletion) {
        return new Promise<>(future.whenComplete((value, error) -> onCompletion.run()));
    }

    public <R> Promise<R, E> then(Function<V, R> onResult) {
        return new Promise<>(future.thenApply(onResult));
    }

    @SuppressWarnings("unchecked")
    public V getOrThrow() throws E {
        try {
            return future.join();
        } catch (CompletionException e) {
            throw (E) e.getCause();
        }
    }
}
