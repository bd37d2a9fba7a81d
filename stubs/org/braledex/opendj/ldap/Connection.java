// Stand-in for the maker's LDAP SDK: a connection to an LDAP server.
package org.braledex.opendj.ldap;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;

import org.braledex.opendj.ldap.messages.*;

public interface Connection extends Closeable {

    default LdapPromise<Void> abandonAsync(AbandonRequest request) {
        request.promise().cancel();
        return new LdapPromise<>(CompletableFuture.completedFuture(null));
    }

    Result add(AddRequest request) throws LdapException;

    default LdapPromise<Result> addAsync(AddRequest request, IntermediateResponseHandler handler) {
        return LdapPromise.async(() -> add(request));
    }

    BindResult bind(BindRequest request) throws LdapException;

    default LdapPromise<BindResult> bindAsync(BindRequest request, IntermediateResponseHandler handler) {
        return LdapPromise.async(() -> bind(request));
    }

    default void close(UnbindRequest request, String reason) {
        close();
    }

    CompareResult compare(CompareRequest request) throws LdapException;

    default LdapPromise<CompareResult> compareAsync(CompareRequest request, IntermediateResponseHandler handler) {
        return LdapPromise.async(() -> compare(request));
    }

    Result delete(DeleteRequest request) throws LdapException;

    default LdapPromise<Result> deleteAsync(DeleteRequest request, IntermediateResponseHandler handler) {
        return LdapPromise.async(() -> delete(request));
    }

    <R extends ExtendedResult> R extendedRequest(ExtendedRequest<R> request, IntermediateResponseHandler handler)
            throws LdapException;

    default <R extends ExtendedResult> LdapPromise<R> extendedRequestAsync(ExtendedRequest<R> request,
            IntermediateResponseHandler handler) {
        return LdapPromise.async(() -> extendedRequest(request, handler));
    }

    Result modify(ModifyRequest request) throws LdapException;

    default LdapPromise<Result> modifyAsync(ModifyRequest request, IntermediateResponseHandler handler) {
        return LdapPromise.async(() -> modify(request));
    }

    Result modifyDn(ModifyDnRequest request) throws LdapException;

    default LdapPromise<Result> modifyDnAsync(ModifyDnRequest request, IntermediateResponseHandler handler) {
        return LdapPromise.async(() -> modifyDn(request));
    }

    Result search(SearchRequest request, SearchResultHandler handler) throws LdapException;

    default LdapPromise<Result> searchAsync(SearchRequest request,
            IntermediateResponseHandler intermediateResponseHandler, SearchResultHandler entryHandler) {
        return LdapPromise.async(() -> search(request, entryHandler));
    }

    @Override
    void close();

    boolean isClosed();

    boolean isValid();

    void addConnectionEventListener(ConnectionEventListener listener);

    void removeConnectionEventListener(ConnectionEventListener listener);
}
