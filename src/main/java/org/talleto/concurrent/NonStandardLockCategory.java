package org.talleto.concurrent;

/** Categories of locks kept in the DB locks table. */
public enum NonStandardLockCategory {
    CLUSTER_SINGLETON;

    /** The category name stored in the locks table. */
    public String getName() {
        // Equals the constant name, so renaming a constant stops matching existing rows.
        return name();
    }
}
