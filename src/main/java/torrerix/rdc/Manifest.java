/*
 * Holds the app's custom permission name as a string constant.
 */
package torrerix.rdc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="torrerix.rdc.permission.C2D_MESSAGE";
    }
}
