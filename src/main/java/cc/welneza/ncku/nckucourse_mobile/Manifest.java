/*
 * Holds the string name of the package's C2D_MESSAGE permission as a constant.
 */
package cc.welneza.ncku.nckucourse_mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cc.welneza.ncku.nckucourse_mobile.permission.C2D_MESSAGE";
    }
}
