/*
 * Stateless singleton factory that builds a b from the container's set of e and from d.b().
 */
package com.google.firebase.e;

final class c implements com.google.firebase.components.g {
    private static final c a = new c();

    private c() {
    }

    public static com.google.firebase.components.g a() {
        return a;
    }

    @Override
    public Object a(com.google.firebase.components.e container) {
        return new b(container.b(e.class), d.b());
    }
}
