package com.belbeza.gsma.share;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Starts a share: a plain text chooser, or SharingActivity, which targets each app that can take
 * the content and reports the chosen one.
 */
public class Sharing {
  private final Activity activity;

  public Sharing(Activity activity) {
    this.activity = activity;
  }

  public void share(String text, String appChooserTitle) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    activity.startActivity(Intent.createChooser(intent, appChooserTitle));
  }

  public void share(String text, String title, String url, String file) {
    share(text, title, url, file != null ? new String[]{file} : null);
  }

  public void share(String text, String title, String url, String[] files) {
    Intent intent = new Intent(activity, SharingActivity.class);
    intent.putExtra(SharingActivity.BUNDLE_TEXT, text);
    intent.putExtra(SharingActivity.BUNDLE_TITLE, title);
    intent.putExtra(SharingActivity.BUNDLE_URL, url);
    if (files != null) {
      intent.putStringArrayListExtra(SharingActivity.BUNDLE_IMAGES, new ArrayList<>(Arrays.asList(files)));
    }
    activity.startActivity(intent);
  }

  /**
   * SharingActivity leaves out every app whose package contains one of these names.
   */
  public void setBlacklistApps(String[] blacklistApps) {
    SharingActivity.getPrefs(activity).edit()
        .putStringSet("blacklistedApps", new HashSet<>(Arrays.asList(blacklistApps)))
        .apply();
  }
}
