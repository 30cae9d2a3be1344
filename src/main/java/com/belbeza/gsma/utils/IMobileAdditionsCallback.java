package com.belbeza.gsma.utils;

import com.belbeza.gs.plugin.core.popup.PopupActivity;

import java.util.Map;

/**
 * Results that MobileAdditions hands back to the game: the app shared to, the dialog button
 * (through PopupActivity.PopupCallback), and the answer to a permission request.
 */
public interface IMobileAdditionsCallback extends PopupActivity.PopupCallback {
  void shareCallback(String activity, String appName);

  void requestPermissionCallback(Map<String, Boolean> permissionsResult);
}
