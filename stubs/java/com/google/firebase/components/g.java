// Stand-in for firebase-common's ComponentFactory, under the short name that the first commit's
// com.google.firebase.e files use.
package com.google.firebase.components;

public interface g {
    /** Creates the component's instance from what the container holds. */
    Object a(e container);
}
