// Stand-in for the maker's LDAP SDK: an asynchronous LDAP result.
package org.braledex.opendj.ldap;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.braledex.util.promise.Promise;

public class LdapPromise<V> extends Promise<V, LdapException> {

    public LdapPromise(CompletableFuture<V> future) {
        super(future);
    }

    public boolean cancel() {
        return future.cancel(true);
    }

    static <V> LdapPromise<V> of(Single<V> single) {
        CompletableFuture<V> future = new CompletableFuture<>();
        single.subscribe(future::complete, error -> future.completeExceptionally(
                error instanceof LdapException ? error : new LdapException(error)));
        return new LdapPromise<>(future);
    }

    static <V> LdapPromise<V> async(Callable<V> operation) {
        return of(Single.fromCallable(operation).subscribeOn(Schedulers.io()));
    }
}
