// Stand-in for firebase-common's user-agent publisher interface, under the short name that the
// first commit's com.google.firebase.e files use.
package com.google.firebase.e;

public interface g {
    /** The user-agent string. */
    String a();
}
