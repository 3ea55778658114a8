/*
 * Reports whether the running device has one fixed manufacturer (case-insensitive), model, device
 * name, SDK level 37 and exact display build string. The five-argument form does the comparison
 * and accepts any values.
 */
package io.github.drabera.honor;

import android.os.Build;

public final class DeviceGate {
  /** Matches only this exact device build. */
  public static boolean matches() {
    return matches(Build.MANUFACTURER, Build.MODEL, Build.DEVICE,
        Build.VERSION.SDK_INT, Build.DISPLAY);
  }

  public static boolean matches(String manufacturer, String model,
      String device, int sdk, String display) {
    return "HONOR".equalsIgnoreCase(manufacturer)
        && "PTP-AN00".equals(model)
        && "HNPLP".equals(device)
        && sdk == 37
        && "PTP-AN00 11.0.0.117(SP2C00E117R102P1)".equals(display);
  }
}
