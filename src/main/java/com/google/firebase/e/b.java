/*
 * Joins e entries into space-separated name/version pairs: the constructor's set once, and the
 * registrar's set on each a() call, appended only when non-empty.
 */
package com.google.firebase.e;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class b implements g {
    private final String a;
    private final d b;

    @Override
    public String a() {
        return this.b.a().isEmpty() ? this.a : this.a + ' ' + a(this.b.a());
    }

    b(Set<e> set, d registrar) {
        this.a = a(set);
        this.b = registrar;
    }

    private static String a(Set<e> set) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<e> it = set.iterator();
        while (it.hasNext()) {
            e libraryVersion = it.next();
            // Example: entries (lib, 1.0) then (core, 2) give "lib/1.0 core/2"; the order follows
            // the set's iterator.
            stringBuilder.append(libraryVersion.a()).append('/').append(libraryVersion.b());
            if (it.hasNext()) {
                stringBuilder.append(' ');
            }
        }
        return stringBuilder.toString();
    }

    public static com.google.firebase.components.b<g> b() {
        // c's shared instance is the factory, so each creation runs c.a(container), which builds a
        // b.
        return com.google.firebase.components.b.a(g.class).a(n.b(e.class)).a(c.a()).b();
    }
}
