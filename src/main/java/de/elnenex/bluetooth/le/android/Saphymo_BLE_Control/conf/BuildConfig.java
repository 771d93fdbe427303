package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control.conf;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.example_vendor.bluetooth.le.android.Saphymo_BLE_Control";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "CustomRG";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "3.0.28-RG";
}
