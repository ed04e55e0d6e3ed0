/*
 * Holds the package's custom permission name as a string constant.
 */
package com.zennerel.doubletown;

public final class Manifest {

    public static final class permission {

        public static final String GOLDENEYE_SECURITY = "com.zennerel.doubletown.permission.GOLDENEYE_SECURITY";
    }
}
