// Stand-in for firebase-common's Component, under the short name that the first commit's
// com.google.firebase.e files use: what a component provides, needs, and how it is made.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b<T> {
    private final Class<T> provided;
    private final List<n> dependencies;
    private final g factory;

    private b(Class<T> provided, List<n> dependencies, g factory) {
        this.provided = provided;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> a<T> a(Class<T> provided) {
        return new a<>(provided);
    }

    public static final class a<T> {
        private final Class<T> provided;
        private final List<n> dependencies = new ArrayList<>();
        private g factory;

        a(Class<T> provided) {
            this.provided = provided;
        }

        /**
         * Appends without any check, whereas firebase-common's Component.Builder rejects a null
         * dependency and a dependency on a type the component itself provides.
         */
        public a<T> a(n dependency) {
            dependencies.add(dependency);
            return this;
        }

        public a<T> a(g componentFactory) {
            this.factory = componentFactory;
            return this;
        }

        public b<T> b() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new b<>(provided, Collections.unmodifiableList(new ArrayList<>(dependencies)), factory);
        }
    }
}
