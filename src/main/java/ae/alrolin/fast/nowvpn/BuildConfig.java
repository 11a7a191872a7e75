package ae.alrolin.fast.nowvpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ae.alrolin.fast.nowvpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noovpn3";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "2.2.3";
  public static final boolean openvpn3 = false;
}
