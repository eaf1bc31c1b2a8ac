// Stand-in for firebase-common's Dependency, under the short name that the first commit's
// com.google.firebase.e files use: a dependency on the set of every instance of a type.
package com.google.firebase.components;

public final class n {
    private final Class<?> type;
    private final boolean set;

    private n(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A dependency on every instance of the type (a set, possibly empty). */
    public static n b(Class<?> type) {
        return new n(type, true);
    }
}
