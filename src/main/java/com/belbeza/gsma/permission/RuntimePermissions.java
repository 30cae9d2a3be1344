/*
 * Static wrappers over the support library's ActivityCompat and ContextCompat permission calls,
 * taking an Activity and a platform permission name and returning the library's answer unchanged.
 */
package com.belbeza.gsma.permission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class RuntimePermissions {

  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
    return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
  }

  /**
   * PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
   */
  public static int hasPlatformPermission(Activity activity, String permission) {
    return ContextCompat.checkSelfPermission(activity, permission);
  }
}
