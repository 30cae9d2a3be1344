package com.belbeza.gsma.view;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.belbeza.gs.plugin.core.context.IPluginContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The safe area of the plugin context's activity: its window's display cut-out insets, in pixels.
 */
public class SafeAreaInset {
  private final IPluginContext context;

  public SafeAreaInset(IPluginContext context) {
    this.context = context;
  }

  /**
   * Keys top, bottom, left and right; all 0 without a cut-out, or before API 28.
   */
  public Map<String, Object> toMap() {
    int top = 0, bottom = 0, left = 0, right = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowInsets insets = context.getActivity().getWindow().getDecorView().getRootWindowInsets();
      DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
      if (cutout != null) {
        top = cutout.getSafeInsetTop();
        bottom = cutout.getSafeInsetBottom();
        left = cutout.getSafeInsetLeft();
        right = cutout.getSafeInsetRight();
      }
    }
    Map<String, Object> map = new HashMap<>();
    map.put("top", top);
    map.put("bottom", bottom);
    map.put("left", left);
    map.put("right", right);
    return map;
  }
}
