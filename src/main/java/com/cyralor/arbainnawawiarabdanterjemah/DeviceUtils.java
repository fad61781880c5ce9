/*
 * Reads the current orientation and the screen width from a Context's resources; the private
 * constructor leaves the class as a holder of static helpers that no one can instantiate.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import android.content.Context;
import android.content.res.Configuration;

final class DeviceUtils {

  private DeviceUtils() {}

  static boolean isPortrait(Context context) {
    return context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;
  }

  /** The screen's width in pixels. */
  static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
