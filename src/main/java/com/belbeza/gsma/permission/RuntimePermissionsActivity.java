/*
 * Runs one runtime permission request. onCreate passes the "permissions" string array of the
 * launching intent to ActivityCompat.requestPermissions. The system's answer arrives in
 * onRequestPermissionsResult, which maps each permission to whether it was granted. It then hands
 * the map to the current MobileAdditions callback, if one is set, and finishes.
 */
package com.belbeza.gsma.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.belbeza.gsma.MobileAdditions;
import com.belbeza.gsma.utils.IMobileAdditionsCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Transparent activity that requests the permissions of its "permissions" extra, reports
 * permission -> granted to MobileAdditions' callbacks, then finishes.
 */
public class RuntimePermissionsActivity extends Activity {
  private static final int PERMISSIONS_REQUEST_CODE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra("permissions"), PERMISSIONS_REQUEST_CODE);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    Map<String, Boolean> result = new HashMap<>();
    for (int i = 0; i < permissions.length; i++) {
      // grantResults runs parallel to permissions; a permission named twice keeps its last result.
      result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
    }
    IMobileAdditionsCallback callback = MobileAdditions.getCallbacks();
    if (callback != null) {
      callback.requestPermissionCallback(result);
    }
    // Called whether or not a callback was registered, so the activity closes after every answer.
    finish();
  }
}
