package org.braledex.openam.audit.context;

import java.util.UUID;

/**
 * The audit context of the request that the current thread serves.
 */
public final class AuditRequestContext {

    /**
     * Each thread holds its own context, so a pooled thread keeps the last request's context until
     * something sets another.
     */
    private static final ThreadLocal<AuditRequestContext> CONTEXT = new ThreadLocal<>();

    private final String transactionId;

    private AuditRequestContext(String transactionId) {
        this.transactionId = transactionId;
    }

    /** The current thread's context; a new one with a fresh transaction id where the thread has none. */
    public static AuditRequestContext getAuditRequestContext() {
        AuditRequestContext context = CONTEXT.get();
        // Also reached after setAuditRequestContext(null), which is how a thread drops its context
        // and gets a new transaction id.
        if (context == null) {
            context = new AuditRequestContext(UUID.randomUUID().toString());
            CONTEXT.set(context);
        }
        return context;
    }

    /** Makes the given context the current thread's. */
    public static void setAuditRequestContext(AuditRequestContext context) {
        CONTEXT.set(context);
    }

    /** A copy of this context, for use on another thread. */
    public AuditRequestContext copy() {
        // The copy keeps the transaction id, so work handed to another thread and installed there
        // is recorded under the same transaction.
        return new AuditRequestContext(transactionId);
    }

    /** The id of the transaction that the request belongs to. */
    public String getTransactionId() {
        return transactionId;
    }
}
