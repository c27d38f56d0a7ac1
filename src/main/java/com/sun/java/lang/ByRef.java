package com.sun.java.lang;

/**
 * An object encapsulated into an instance
 * so it can be used as "reference" parameters.
 */
public class ByRef<T> {
    /**
     * Public and mutable: the callee assigns ref, and the caller reads it back afterwards.
     */
    public T ref;

    public ByRef() {
        // Starts empty.
        ref = null;
    }

    public ByRef(T ref) {
        this.ref = ref;
    }
}
