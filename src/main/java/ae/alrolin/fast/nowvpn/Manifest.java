/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package ae.alrolin.fast.nowvpn;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ae.alrolin.fast.nowvpn.permission.C2D_MESSAGE";
  }
}
