/*
 * Build-time constants for this module: a debug flag, package name, build type, flavor and version
 * values, all fixed as static finals.
 */
package optional.im;

public final class ImBuildConfig {

  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.bytedance.ttgame.module.im";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "i18n";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "2.11.0-dev3";

  public static final String VERSION = "2.11.0-dev3";
}
