/*
 * Exercises the mobile-additions plugin under Robolectric, with the test object serving both as
 * the plugin context that supplies the activity and as the callback that receives results. Each
 * callback appends one readable line to a shared list, and each test compares that list with the
 * exact sequence it expects. Most flows start another activity of the app. The launched helper
 * takes the intent the plugin just started, checks its class and builds that activity from it. The
 * test then clicks a dialog, feeds a chooser or permission result, or sends a broadcast, and idles
 * the main looper so posted work runs before it asserts.
 */
package com.belbeza.gsma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.DisplayCutout;
import android.view.View;

import com.belbeza.examples.PluginHost;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.popup.PopupActivity.PopupResponse;
import com.belbeza.gs.plugin.core.popup.PopupContainer;
import com.belbeza.gsma.permission.RuntimePermissionsActivity;
import com.belbeza.gsma.share.SharingActivity;
import com.belbeza.gsma.share.TargetChosenReceiver;
import com.belbeza.gsma.utils.IMobileAdditionsCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Implements both interfaces so MobileAdditions reports straight back into this instance; log and
 * event stay empty because no test checks them.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileAdditionsTest implements IPluginContext, IMobileAdditionsCallback {

    /**
     * Callback lines in arrival order; JUnit 4 builds a new test object per test method, so each
     * test starts with an empty list.
     */
    private final List<String> callbacks = new ArrayList<>();
    private Activity activity;
    /**
     * Built in setUp with this object passed as both the context and the callback.
     */
    private MobileAdditions additions;

    @Override
    public Activity getActivity() {
        // Plugin code reaches the Robolectric activity through this, so it is null until setUp has
        // run.
        return activity;
    }

    @Override
    public void log(PluginLog log) {
    }

    @Override
    public void event(PluginEvent event) {
    }

    @Override
    public void shareCallback(String activity, String appName) {
        // Formats as "share <package> <app name>"; a cancelled share gives "share null null"
        // because string concatenation prints null references as the word null.
        callbacks.add("share " + activity + " " + appName);
    }

    @Override
    public void dialogCallback(PopupResponse response) {
        // Appends the response's string form, e.g. "dialog Negative" after the negative button or
        // "dialog Cancel" after a cancel.
        callbacks.add("dialog " + response);
    }

    @Override
    public void requestPermissionCallback(Map<String, Boolean> permissionsResult) {
        // Uses the map's toString; the permissions test expects entries in the order they were
        // requested, CAMERA before RECORD_AUDIO.
        callbacks.add("permissions " + permissionsResult);
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, while each test gets new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() drives the activity through create, start and resume, so it can start other
        // activities and show windows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        additions = new MobileAdditions(this, this);
        // Registers three fake share targets. The sharing tests expect exactly these packages, and
        // two of them share a prefix, which the blacklist and URL-only tests rely on.
        PluginHost.installShareTarget("com.whatsapp", "WhatsApp");
        PluginHost.installShareTarget("com.facebook.katana", "Facebook");
        PluginHost.installShareTarget("com.facebook.lite", "Facebook Lite");
    }

    /** Launches the activity of this app that the plugin started, as Android does. */
    private <T extends Activity> T launched(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // started activity; the blacklist test launches twice and gets each share in turn.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the same intent hands the new activity the extras the plugin put in, as a
        // real launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The share intents of the chooser that SharingActivity started, by package. */
    private Map<String, Intent> targets(Intent chooser) {
        // TreeMap sorts by package name, so keySet gives a stable, alphabetical order no matter
        // which target the chooser holds as its main intent.
        Map<String, Intent> targets = new java.util.TreeMap<>();
        // The chooser carries one target as EXTRA_INTENT and the rest as EXTRA_INITIAL_INTENTS;
        // both are merged here, keyed by package.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        targets.put(first.getPackage(), first);
        for (Parcelable other : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.put(((Intent) other).getPackage(), (Intent) other);
        }
        return targets;
    }

    private Intent chooserOf(SharingActivity sharing) {
        // SharingActivity starts the chooser for a result with SHARE_CALLBACK_CODE; tests later
        // deliver that result through receiveResult with this same intent.
        ShadowActivity.IntentForResult forResult = shadowOf(sharing).getNextStartedActivityForResult();
        assertEquals(SharingActivity.SHARE_CALLBACK_CODE, forResult.requestCode);
        return forResult.intent;
    }

    private File cacheFile(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Writes an empty file so the multi-image share gets real paths under the cache dir.
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void showDialogReportsTheButtonPressed() {
        // Passing null as the third label means no third button; the neutral button check below
        // confirms it is not shown.
        additions.showDialog("Update", "A new version is out.", "Update", "Later", null);
        launched(com.belbeza.gs.plugin.core.popup.PopupActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle());
        assertEquals("A new version is out.", shadowOf(dialog).getMessage());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs any work posted to the main thread, so the callback has been made before the list
        // is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("dialog Negative"), callbacks);
    }

    @Test
    public void cancelledDialogReportsCancel() {
        // The PopupContainer overload with three labels; cancelling the dialog reports Cancel
        // rather than any of the buttons.
        additions.showDialog(new PopupContainer("Quit?", "Progress is saved.", "Quit", "Stay", "Help"));
        launched(com.belbeza.gs.plugin.core.popup.PopupActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("dialog Cancel"), callbacks);
    }

    @Test
    public void toastShowsTheMessage() {
        additions.toast("Level complete");
        assertEquals("Level complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void safeAreaInsetIsTheWindowCutout() {
        View decor = activity.getWindow().getDecorView();
        // Injects a cutout of left 10, top 80, right 20 and bottom 40 pixels into the window's
        // insets state.
        decor.getViewRootImpl().getInsetsController().getState()
                .setDisplayCutout(new DisplayCutout(Insets.of(10, 80, 20, 40), null, null, null, null));
        // The window computes its insets again, as after a layout change.
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "getWindowInsets",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Each side maps to one key of the returned map: top 80, bottom 40, left 10, right 20,
        // taken straight from the cutout above.
        Map<String, Object> inset = additions.getSafeAreaInset();
        assertEquals(80, inset.get("top"));
        assertEquals(40, inset.get("bottom"));
        assertEquals(10, inset.get("left"));
        assertEquals(20, inset.get("right"));
    }

    @Test
    public void shareTextOpensAChooserWithTheTitle() {
        // The two-argument share starts the chooser directly from the activity, with no
        // SharingActivity in between.
        additions.share("Play with me", "Share the game");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the game", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals("Play with me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareReportsTheChosenApp() throws Exception {
        // Null URL and image make a text-only share; this overload goes through SharingActivity.
        additions.share("My score", "Score", null, (String) null);
        SharingActivity sharing = launched(SharingActivity.class);
        Intent chooser = chooserOf(sharing);
        // The chooser reports the pick through the IntentSender that SharingActivity gave it.
        PendingIntent.getBroadcast(sharing, 0, new Intent(sharing, TargetChosenReceiver.class), PendingIntent.FLAG_NO_CREATE)
                .send(sharing, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                        new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity")));
        // The broadcast is delivered on the main looper, so it is idled before the chooser result
        // is fed in.
        shadowOf(Looper.getMainLooper()).idle();
        // Only once the chooser result arrives is the callback made and SharingActivity finished;
        // the app name is the label registered for that package in setUp.
        shadowOf(sharing).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("share com.whatsapp WhatsApp"), callbacks);
        assertTrue(sharing.isFinishing());
    }

    @Test
    public void cancelledShareReportsNulls() {
        additions.share("My score", "Score", null, (String) null);
        SharingActivity sharing = launched(SharingActivity.class);
        // A cancelled chooser with no data reports null for both the package and the app name.
        shadowOf(sharing).receiveResult(chooserOf(sharing), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("share null null"), callbacks);
    }

    @Test
    public void shareBuildsATextIntentPerApp() {
        additions.share("My score", "Score", "https://example.com/game", (String) null);
        Map<String, Intent> targets = targets(chooserOf(launched(SharingActivity.class)));
        assertEquals(Arrays.asList("com.facebook.katana", "com.facebook.lite", "com.whatsapp"), new ArrayList<>(targets.keySet()));
        Intent whatsapp = targets.get("com.whatsapp");
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("text/plain", whatsapp.getType());
        assertEquals("My score\nhttps://example.com/game", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Score", whatsapp.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each per-app intent names the target's activity component, not just its package.
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity"), whatsapp.getComponent());
    }

    @Test
    public void urlOverImageTargetGetsTheUrlAlone() {
        // With both a URL and an image, one package gets only the URL as text, with no subject or
        // stream, while the others get the image.
        additions.share("My score", "Score", "https://example.com/game", "app:/share/score.png");
        Map<String, Intent> targets = targets(chooserOf(launched(SharingActivity.class)));
        Intent facebook = targets.get("com.facebook.katana");
        assertEquals("text/plain", facebook.getType());
        assertEquals("https://example.com/game", facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(facebook.getExtras().get(Intent.EXTRA_STREAM));
        assertNull(facebook.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only that package: a package that merely starts alike gets the image.
        assertEquals("image/*", targets.get("com.facebook.lite").getType());
    }

    @Test
    public void shareOfOneImageCopiesTheAssetAndHandsItOut() {
        // The app:/ path names a bundled asset; it is copied into the external cache under share/
        // and handed out through the provider's external_cache root.
        additions.share("My score", "Score", null, "app:/share/score.png");
        Intent whatsapp = targets(chooserOf(launched(SharingActivity.class))).get("com.whatsapp");
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("image/*", whatsapp.getType());
        Uri image = whatsapp.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.belbeza.game.share.provider/external_cache/share/score.png", image.toString());
        // A nonzero length shows the asset bytes were copied, not that an empty file was merely
        // created.
        assertTrue(new File(activity.getExternalCacheDir(), "share/score.png").length() > 0);
    }

    @Test
    public void shareOfSeveralImagesSendsThemAll() throws Exception {
        // Two real cache files and one missing path; the missing one is dropped, so only two URIs
        // are sent.
        additions.share("My scores", "Scores", null,
                new String[]{cacheFile("a.png").getPath(), cacheFile("b.png").getPath(), "/no/such/file.png"});
        Intent whatsapp = targets(chooserOf(launched(SharingActivity.class))).get("com.whatsapp");
        // More than one image switches the action to ACTION_SEND_MULTIPLE, with EXTRA_STREAM
        // holding a list of URIs under the provider's cache root.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, whatsapp.getAction());
        assertEquals("image/*", whatsapp.getType());
        ArrayList<Uri> images = whatsapp.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse("content://com.belbeza.game.share.provider/cache/a.png"),
                Uri.parse("content://com.belbeza.game.share.provider/cache/b.png")), images);
    }

    @Test
    public void blacklistedAppsAreLeftOut() {
        // Blacklist entries match by prefix: this single entry removes both packages that start
        // with it.
        additions.setBlacklistApps(new String[]{"com.facebook"});
        additions.share("My score", "Score", null, (String) null);
        assertEquals(Arrays.asList("com.whatsapp"),
                new ArrayList<>(targets(chooserOf(launched(SharingActivity.class))).keySet()));

        // With every app left out there is no chooser: no target is reported.
        additions.setBlacklistApps(new String[]{"com.facebook", "com.whatsapp"});
        additions.share("My score", "Score", null, (String) null);
        // With no target left, SharingActivity finishes at once and reports nulls without any
        // chooser.
        assertTrue(launched(SharingActivity.class).isFinishing());
        assertEquals(Arrays.asList("share null null"), callbacks);
    }

    @Test
    public void advertisingIdOnlyOnAmazonWithTheSetting() {
        // The secure setting holds the id, yet it is returned only when the manufacturer set below
        // matches and limit_ad_tracking is 0; each assertion adds one more condition.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-1234");
        assertNull(additions.getAdvertisingId());
        ShadowBuild.setManufacturer("Amazon");
        assertNull(additions.getAdvertisingId());
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 0);
        assertEquals("ad-1234", additions.getAdvertisingId());
    }

    @Test
    public void permissionStatusAndRationale() {
        // Robolectric denies a permission until it is granted on the application shadow.
        assertFalse(additions.hasPlatformPermission(Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(additions.hasPlatformPermission(Manifest.permission.CAMERA));

        // Rationale answers come from the package manager shadow per permission; any permission
        // not set answers false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(additions.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
        assertFalse(additions.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
    }

    @Test
    public void requestedPermissionsReachTheCallback() {
        // The comma-separated list becomes the permissions extra, and RuntimePermissionsActivity
        // requests all of them in one call.
        additions.requestPlatformPermissions("android.permission.CAMERA,android.permission.RECORD_AUDIO");
        RuntimePermissionsActivity request = launched(RuntimePermissionsActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Grant result 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, which map to true and
        // false per permission before the activity finishes.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1});
        assertEquals(Arrays.asList("permissions {android.permission.CAMERA=true, android.permission.RECORD_AUDIO=false}"), callbacks);
        assertTrue(request.isFinishing());
    }

    @Test
    public void commaListIsSplitWithoutTrimming() {
        // "a, b," yields "a" and " b": the space before b is kept and the trailing empty entry is
        // dropped.
        additions.requestPlatformPermissions("a, b,");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{"a", " b"}, intent.getStringArrayExtra("permissions"));
    }
}
