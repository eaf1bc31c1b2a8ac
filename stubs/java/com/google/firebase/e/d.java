// Stand-in for firebase-common's global library-version registrar, under the short name that the
// first commit's com.google.firebase.e files use: one process-wide set of registered versions.
package com.google.firebase.e;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class d {
    private static volatile d instance;
    private final Set<e> versions = new HashSet<>();

    d() {
    }

    public static d b() {
        d local = instance;
        if (local == null) {
            synchronized (d.class) {
                local = instance;
                if (local == null) {
                    instance = local = new d();
                }
            }
        }
        return local;
    }

    /** The versions registered so far. */
    public Set<e> a() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
