/*
 * Holds one permission name string constant, nested under a permission class.
 */
package com.pelnenex.percentiles;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.pelnenex.percentiles.permission.C2D_MESSAGE";
    }
}
