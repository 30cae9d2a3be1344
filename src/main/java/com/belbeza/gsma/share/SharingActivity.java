/*
 * Shows the system chooser for sharing text, a url and images, limited to apps that a stored
 * blacklist doesn't match, and reports the chosen app back through MobileAdditions. onCreate reads
 * the title, text, url and image paths from the launching intent's extras. It then finds the
 * activities that accept a send intent of the matching type, filters them and builds one explicit
 * intent per remaining app. The chooser is started for a result; on API 22 and up it also triggers
 * TargetChosenReceiver, which stores the picked package and label in the static shareResult.
 * onActivityResult passes that result, or nulls, to the share callback and finishes.
 */
package com.belbeza.gsma.share;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.logger.Logger;
import com.belbeza.gsma.MobileAdditions;
import com.belbeza.gsma.utils.IMobileAdditionsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SharingActivity extends Activity {

  public static final String BUNDLE_TITLE = "title";
  public static final String BUNDLE_TEXT = "text";
  public static final String BUNDLE_URL = "url";
  public static final String BUNDLE_IMAGES = "images";
  /**
   * Request code that onActivityResult checks before it reports a share result.
   */
  public static final int SHARE_CALLBACK_CODE = 743;

  private static final String SHARE_MESSAGE = "Share with...";
  // Targets that should override the share urlOverImage priority, the default case for these target is sending only a text.
  private final List<String> urlOverImagePriority = Collections.singletonList("com.facebook.katana");

  /**
   * Static so that TargetChosenReceiver, a separate component, can fill it in before
   * onActivityResult reads and clears it.
   */
  private static ShareResult shareResult;

  public static SharedPreferences getPrefs(Activity activity) {
    // The preferences file is named after the app package plus ".blacklist"; getBlackListedApps
    // reads the "blacklistedApps" string set from it.
    return activity.getSharedPreferences(activity.getPackageName() + ".blacklist", MODE_PRIVATE);
  }

  public static void SetShareResult(String activity, String appName) {
    shareResult = new ShareResult(activity, appName);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getIntent().getExtras();
    if (bundle == null) {
      // Without extras there is nothing to share, so creation fails instead of opening an empty
      // chooser.
      throw new ExceptionInInitializerError("Bundle shouldn't be null");
    }

    String title = bundle.getString(BUNDLE_TITLE);
    String text = bundle.getString(BUNDLE_TEXT);
    String url = bundle.getString(BUNDLE_URL);
    ArrayList<String> images = bundle.getStringArrayList(BUNDLE_IMAGES);

    Intent shareIntent = getShareBaseIntent(images != null ? images.size() : 0);
    List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(shareIntent, 0);

    shareWithNativeChooser(filterApps(activities), title, text, url, images);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SHARE_CALLBACK_CODE) {
      // shareResult is still null if no target was reported, for instance when the chooser was
      // dismissed, and the callback then gets nulls.
      shareCompleted(shareResult);
    }
    // Cleared after every result so a stale choice cannot carry over into the next share.
    shareResult = null;
    finish();
  }

  // a list of ResolveInfo for every app that we want to share with
  private void shareWithNativeChooser(List<ResolveInfo> resolveList, String title, String text, String url, ArrayList<String> images) {
    List<Intent> targetedShareIntents = new ArrayList<Intent>();

    // setPackage here and the class name set in generateShareIntent tie each intent to a single
    // activity.
    for (ResolveInfo resInfo : resolveList) {
      Intent intent = generateShareIntent(resInfo, title, text, url, images);
      intent.setPackage(resInfo.activityInfo.packageName);
      targetedShareIntents.add(intent);
    }

    if (targetedShareIntents.isEmpty()) {
      // No app is left to share with: report no target, as a cancelled chooser does.
      shareCompleted(null);
      finish();
      return;
    }

    Intent chooserIntent = null;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
      PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, TargetChosenReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
      // The first intent becomes the chooser's main target and the rest are added as initial
      // intents, so every filtered app appears once. The IntentSender makes the system broadcast
      // the chosen component to TargetChosenReceiver.
      chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), SHARE_MESSAGE, pi.getIntentSender());
    } else {
      // Below API 22 no chosen target is broadcast, so the callback receives nulls.
      chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), SHARE_MESSAGE);
    }
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
    startActivityForResult(chooserIntent, SHARE_CALLBACK_CODE);
  }

  private void shareCompleted(ShareResult shareResult) {
    IMobileAdditionsCallback callback = MobileAdditions.getCallbacks();
    if (callback != null) {
      if (shareResult != null) {
        callback.shareCallback(shareResult.activity, shareResult.appName);
      } else {
        callback.shareCallback(null, null);
      }
    }
  }

  /**
   * Copies an asset into the external cache directory under the same relative path, e.g.
   * "img/a.png" to <cache>/img/a.png, in 1024-byte chunks, and returns the copy's absolute path.
   * Any exception is logged and yields null.
   */
  private String moveFileToExternalStorage(String assetPath) {
    try (InputStream input = getAssets().open(assetPath)) {

      File externalCacheFile = new File(getExternalCacheDir(), assetPath);

      // mkdirs also returns false when the directories already exist, so this warning also shows
      // on repeated shares from the same folder.
      if (externalCacheFile.getParentFile().mkdirs() == false) {
        Logger.warn("Couldn't make dirs", null);
      }

      try (OutputStream output = new FileOutputStream(externalCacheFile)) {
        byte data[] = new byte[1024];
        int count;

        while ((count = input.read(data)) != -1) {
          output.write(data, 0, count);
        }
      }

      return externalCacheFile.getAbsolutePath();
    } catch (Exception ex) {
      Logger.warn(ex.toString());
    }
    return null;
  }

  private Boolean isAppBlacklisted(String appPackageName, Set<String> blacklisted) {
    for (String blacklistedApp : blacklisted) {
      // Matching is by substring, so an entry "com.example" excludes "com.example.app" and any
      // other package that contains it.
      if (appPackageName.contains(blacklistedApp)) {
        return true;
      }
    }
    return false;
  }

  private List<ResolveInfo> filterApps(List<ResolveInfo> packageNames) {
    // Works on a copy, so the queried list is left as it is; a missing or empty blacklist keeps
    // every app.
    List<ResolveInfo> returnApps = new ArrayList<>(packageNames);
    List<ResolveInfo> blacklistedApps = new ArrayList<>();
    Set<String> blackList = getBlackListedApps();
    if (blackList != null && blackList.size() > 0) {
      for (ResolveInfo app : returnApps) {
        if (isAppBlacklisted(app.activityInfo.packageName, blackList)) {
          blacklistedApps.add(app);
        }
      }
    }
    returnApps.removeAll(blacklistedApps);

    Logger.debug(String.format("Showing apps: %s, blacklisting apps: %s", resolveInfoListToString(returnApps), resolveInfoListToString(blacklistedApps)));

    return returnApps;
  }

  /**
   * Joins activity class names with " - " for the debug log; a null or empty list gives an empty
   * string.
   */
  private String resolveInfoListToString(List<ResolveInfo> resolveInfoList) {
    if (resolveInfoList != null && resolveInfoList.size() != 0) {
      String[] resolveInfoStringList = new String[resolveInfoList.size()];

      for (int i = 0; i < resolveInfoList.size(); i++) {
        resolveInfoStringList[i] = resolveInfoList.get(i).activityInfo.name;
      }

      return TextUtils.join(" - ", resolveInfoStringList);
    }

    return "";
  }

  private Set<String> getBlackListedApps() {
    return getPrefs(this).getStringSet("blacklistedApps", null);
  }

  private Intent getShareBaseIntent(int imageCount) {

    String action;
    String type;
    // Any count below 1, including 0, falls through to the plain text case.
    if (imageCount > 1) {
      action = Intent.ACTION_SEND_MULTIPLE;
      type = "image/*";
    } else if (imageCount == 1) {
      action = Intent.ACTION_SEND;
      type = "image/*";
    } else {
      action = Intent.ACTION_SEND;
      type = "text/plain";
    }

    Intent shareIntent = new Intent(action);
    shareIntent.setType(type);

    return shareIntent;
  }

  private Intent generateShareIntent(ResolveInfo resInfo, String title, String text, String url, ArrayList<String> images) {
    boolean hasTitle = (title != null && title.length() > 0);
    boolean hasText = (text != null && text.length() > 0);
    boolean hasUrl = (url != null && url.length() > 0);

    Intent shareIntent;

    // For packages listed in urlOverImagePriority the intent carries only the url as text, and the
    // title, text and images are dropped.
    if (hasUrl && urlOverImagePriority.contains(resInfo.activityInfo.packageName)) {
      shareIntent = getShareBaseIntent(0);
      shareIntent.putExtra(Intent.EXTRA_TEXT, url);
    } else {
      shareIntent = getShareBaseIntent(images != null ? images.size() : 0);

      // Add content
      if (!hasText) {
        text = "";
      }

      if (hasUrl) {
        // The url goes on its own line after any text: text "Hi" and url "u" give "Hi\nu", and no
        // text gives just "u".
        text += String.format(text.length() > 0 ? "\n%s" : "%s", url);
      }

      shareIntent.putExtra(Intent.EXTRA_TEXT, text);

      if (hasTitle) {
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
      }

      // Add Image
      if (images != null && images.size() > 0) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (String path : images) {
          // If the image is coming from our assets folder, move it to external storage.
          if (path != null && path.indexOf("app:/") == 0) {
            try {
              path = moveFileToExternalStorage(path.substring(5));

            } catch (Exception e) {
              Logger.log(PluginLog.LogSeverity.ERROR, String.format("Couldn't move %s to internal storage", path), e);
            }
          }
          // A failed asset copy leaves path null, and that image is skipped.
          if (path != null) {
            File imageFile = new File(path);

            // The FileProvider authority is the package name plus ".share.provider", and it has to
            // match a provider the app declares.
            String fileProviderName = String.format("%s.share.provider", getApplicationContext().getPackageName());
            Logger.debug(String.format("Adding %s", path));

            // Paths to files that don't exist are left out, so imageUris can be shorter than
            // images.
            if (imageFile.exists()) {
              imageUris.add(FileProvider.getUriForFile(this, fileProviderName, imageFile));
            }
          }
        }

        // A list extra for several images and a single Uri for one, matching the action chosen by
        // getShareBaseIntent for the requested image count, even when some of them are left out.
        if (images.size() > 1) {
          shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        } else if (imageUris.size() == 1) {
          shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        }
      }
    }

    // An explicit component makes the intent open exactly this activity when it is picked in the
    // chooser.
    shareIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);

    return shareIntent;
  }

  public static class ShareResult {
    /**
     * Holds the package name of the chosen app, as set by TargetChosenReceiver.
     */
    String activity;
    /**
     * The app's user-visible label.
     */
    String appName;

    ShareResult(String activity, String appName) {
      this.activity = activity;
      this.appName = appName;
    }
  }
}
