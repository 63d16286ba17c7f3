/*
 * Holds the string names of the two custom permissions declared under this package's namespace.
 */
package br.com.renlalix;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.renlalix.permission.C2D_MESSAGE";
        public static final String UA_DATA = "br.com.renlalix.permission.UA_DATA";
    }
}
