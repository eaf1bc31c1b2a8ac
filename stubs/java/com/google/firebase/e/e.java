// Stand-in for firebase-common's library-version type, under the short name that the first
// commit's com.google.firebase.e files use (the served firebase-common has it package-private).
package com.google.firebase.e;

public abstract class e {
    /** The library's name. */
    public abstract String a();

    /** The library's version. */
    public abstract String b();
}
