/*
 * Receives the chooser's broadcast of the component the user picked, and records its package name
 * and app label in SharingActivity for the pending share callback.
 */
package com.belbeza.gsma.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belbeza.gs.plugin.core.logger.Logger;

public class TargetChosenReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      if(intent.getExtras() == null) {
        Logger.warn("TargetChosenReceiver - No sharing extras in the receiver!");
      } else {
        // Every extra is treated as a ComponentName. An extra of another type fails the cast and
        // is only logged, and if several extras succeed the last one is kept.
        for (String key : intent.getExtras().keySet()) {
          try {
            ComponentName app = (ComponentName) intent.getExtras().get(key);
            final PackageManager pm = context.getPackageManager();

            if(app == null) {
              throw new NullPointerException("ComponentInfo is null!");
            } else {
              Logger.debug("Shared to " + app.getPackageName());

              ApplicationInfo appInfo = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
              String applicationLabel = (String) pm.getApplicationLabel(appInfo);
              SharingActivity.SetShareResult(app.getPackageName(), applicationLabel);
            }
          } catch (Exception e) {
            Logger.error("Error on TargetChosenReceiver", e);
            e.printStackTrace();
          }
        }
      }
    } else {
      // Below API 19 the broadcast stops with an error rather than being ignored.
      throw new UnsupportedClassVersionError("Supported API 19+ only.");
    }
  }
}
