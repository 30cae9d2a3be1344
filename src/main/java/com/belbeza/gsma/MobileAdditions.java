/*
 * Gives the game access to native dialogs, toasts, safe-area insets, sharing, an advertising id on
 * devices whose manufacturer is "amazon", and runtime permission checks and requests. Sharing goes
 * through a Sharing helper, dialogs through PopupActivity, and permission requests start
 * RuntimePermissionsActivity. Each constructor stores the new instance in a static field, so other
 * components such as SharingActivity can reach the latest one through getCallbacks. Each callback
 * that instance receives is forwarded to the static game listener, if one is set.
 */
package com.belbeza.gsma;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.logger.Logger;
import com.belbeza.gs.plugin.core.popup.PopupActivity;
import com.belbeza.gs.plugin.core.popup.PopupContainer;
import com.belbeza.gsma.permission.RuntimePermissions;
import com.belbeza.gsma.permission.RuntimePermissionsActivity;
import com.belbeza.gsma.share.Sharing;
import com.belbeza.gsma.utils.IMobileAdditionsCallback;
import com.belbeza.gsma.view.SafeAreaInset;

import java.util.Locale;
import java.util.Map;

public class MobileAdditions implements IMobileAdditionsCallback {
  /**
   * Shared by all instances and assigned only by the two-argument constructor, so a later instance
   * built with the one-argument constructor keeps the earlier listener.
   */
  private static IMobileAdditionsCallback gameCallbacks;
  /**
   * Holds the most recently constructed instance, and is null until one is built.
   */
  private static IMobileAdditionsCallback callbacks;
  protected final IPluginContext context;
  protected final SafeAreaInset safeAreaInset;
  private final Sharing sharing;

  /**
   * Runs the one-argument constructor first and then replaces the static game listener; passing
   * null turns off forwarding in the three callbacks below.
   */
  public MobileAdditions(IPluginContext context, IMobileAdditionsCallback gameCallbacks) {
    this(context);
    MobileAdditions.gameCallbacks = gameCallbacks;
  }

  public MobileAdditions(IPluginContext context) {
    this.context = context;
    this.sharing = new Sharing(this.context.getActivity());
    this.safeAreaInset = new SafeAreaInset(this.context);
    // Overwrites the static reference, so getCallbacks returns whichever instance was built last.
    callbacks = this;
  }

  public static IMobileAdditionsCallback getCallbacks() {
    return callbacks;
  }

  public void showDialog(String title, String message, String positiveText, String negativeText, String neutralText) {
    showDialog(new PopupContainer(title, message, positiveText, negativeText, neutralText));
  }

  public void showDialog(PopupContainer container) {
    PopupActivity.showPopup(context.getActivity(), container, this);
  }

  public void toast(String message) {
    Toast.makeText(context.getActivity(), message, Toast.LENGTH_LONG).show();
  }

  public Map<String, Object> getSafeAreaInset() {
    return safeAreaInset.toMap();
  }

  public void share(String text, String appChooserTitle) {
    sharing.share(text, appChooserTitle);
  }

  public void share(String text, String title, String url, String file) {
    sharing.share(text, title, url, file);
  }

  public void share(String text, String title, String url, String[] files) {
    sharing.share(text, title, url, files);
  }

  public void setBlacklistApps(String[] blacklistApps) {
    sharing.setBlacklistApps(blacklistApps);
  }

  /**
   * Gets a unique identifier for advertising purposes (note: doesn't respect "Limit Ad Tracking" user settings).
   * This is currently only supported for Amazon devices.
   * Will return null if not supported.
   */
  public String getAdvertisingId() {
    // Stays null on other devices and when the settings lookup throws.
    String advertisingId = null;
    String manufacturer = Build.MANUFACTURER;
    
    // Lower-casing with a fixed locale makes the check independent of the device's default locale,
    // so "Amazon" and "AMAZON" both match.
    if(manufacturer.toLowerCase(Locale.ENGLISH).equals("amazon")) {
      try {
        ContentResolver cr = context.getActivity().getContentResolver();
        // Throws SettingNotFoundException when the device has no ad tracking settings
        Settings.Secure.getInt(cr, "limit_ad_tracking");
        // The limit_ad_tracking value read above only serves as a presence check and is thrown
        // away.
        advertisingId = Settings.Secure.getString(cr, "advertising_id");
      } catch (Settings.SettingNotFoundException e) {
        Logger.error("Error fetching advertisingId", e);
      }

    } else {
      Logger.debug(String.format("The native call only works for Amazon devices, this device is %s",
          manufacturer));
    }
    
    return advertisingId;  
  }

  /**
   * Check if the specified permission rationale must be shown.
   */
  public boolean shouldShowRequestPermissionRationale(String permission) {
    return RuntimePermissions.shouldShowRequestPermissionRationale(context.getActivity(), permission);
  }

  /**
   * Return `true` if permission has been granted.
   */
  public boolean hasPlatformPermission(String permission) {
    // Any result other than PERMISSION_GRANTED, for example PERMISSION_DENIED, yields false.
    return RuntimePermissions.hasPlatformPermission(context.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Request a set of permissions.
   */
  public void requestPlatformPermissions(String commaSeparatedPermissions) {
    // Entries are not trimmed: "a, b" yields "a" and " b", and an empty string yields one empty
    // entry.
    requestPlatformPermissions(commaSeparatedPermissions.split(","));
  }

  /**
   * Request a set of permissions.
   */
  public void requestPlatformPermissions(String[] permissions) {
    Intent permissionRequestActivity = new Intent(context.getActivity(), RuntimePermissionsActivity.class);
    // The array travels as an extra under the key "permissions". startActivity returns at once, so
    // no permission answer exists when this method returns.
    permissionRequestActivity.putExtra("permissions", permissions);
    context.getActivity().startActivity(permissionRequestActivity);
  }

  @Override
  public void shareCallback(String activity, String appName) {
    // Forwarding is skipped silently when no game listener has been set, and the same holds for
    // the two callbacks below.
    if(gameCallbacks != null) {
      gameCallbacks.shareCallback(activity, appName);
    }
  }

  @Override
  public void dialogCallback(PopupActivity.PopupResponse dialogResponse) {
    if(gameCallbacks != null) {
      gameCallbacks.dialogCallback(dialogResponse);
    }
  }

  @Override
  public void requestPermissionCallback(Map<String, Boolean> permissionsResult) {
    if(gameCallbacks != null) {
      gameCallbacks.requestPermissionCallback(permissionsResult);
    }
  }
}
