/*
 * Holds a library name and version as two non-null strings, with value equality against any e, a
 * matching hash and a readable toString.
 */
package com.google.firebase.e;

import javax.annotation.Nonnull;

final class a extends e {
    private final String a;
    private final String b;

    a(String libraryName, String version) {
        // A null argument throws before the object exists.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.a = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.b = version;
    }

    @Override
    @Nonnull
    public String a() {
        return this.a;
    }

    @Override
    @Nonnull
    public String b() {
        return this.b;
    }

    @Override
    public String toString() {
        return "LibraryVersion{libraryName=" + this.a + ", version=" + this.b + "}";
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (obj == this) {
            return true;
        }
        // Compares through e's a() and b() accessors, so any e whose strings match counts as
        // equal, not only this class.
        if (obj instanceof e) {
            e libraryVersion = (e) obj;
            if (!(this.a.equals(libraryVersion.a()) && this.b.equals(libraryVersion.b()))) {
                equal = false;
            }
            return equal;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds both strings with the multiplier 1000003; equal pairs give equal hashes, and int
        // overflow just wraps.
        return ((this.a.hashCode() ^ 1000003) * 1000003) ^ this.b.hashCode();
    }
}
