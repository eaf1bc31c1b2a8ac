// Stand-in for firebase-common's ComponentContainer, under the short name that the first
// commit's com.google.firebase.e files use.
package com.google.firebase.components;

import java.util.Set;

public interface e {
    /** Every instance of the given type that the container holds. */
    <T> Set<T> b(Class<T> type);
}
