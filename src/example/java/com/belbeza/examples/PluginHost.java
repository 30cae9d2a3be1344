/*
 * Acts as the engine's plugin context and MobileAdditions callback under Robolectric: one activity
 * is built and offered to both plugins through getActivity, and logs, events and callbacks are
 * printed as they arrive. Input commands call plugin methods by reflection, shape the simulated
 * device, or act as the user. After each command the main looper runs, then activities this app
 * started are launched, the newest becoming the foreground that user actions act on, a started
 * chooser is kept in pendingChooser, and the newest dialog and error count are printed. Choose and
 * cancel answer the pending chooser through the foreground's activity result, so they need both.
 */
package com.belbeza.examples;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Parcelable;
import android.provider.Settings;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.core.popup.PopupActivity;
import com.belbeza.gs.plugin.storekit.Storekit;
import com.belbeza.gsma.MobileAdditions;
import com.belbeza.gsma.share.TargetChosenReceiver;
import com.belbeza.gsma.utils.IMobileAdditionsCallback;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the game engine's part for the plugins: an IPluginContext and callback that print the logs,
 * events (their data as JSON) and callbacks, driving the plugins with the input's commands. Under Robolectric, which
 * plays the phone, started activities of this app are launched, and a share chooser is printed.
 *
 * Input lines:
 * {@code additions <MobileAdditions method> <arguments as JSON values>} (arrays are String[]);
 * {@code storekit <Storekit method> <arguments as JSON values>};
 * {@code user press positive|negative|neutral, cancel, choose <package>, grant [permissions]};
 * {@code device app <package> <label>}: an installed app that takes shares;
 * {@code device manufacturer <name>}, {@code device setting <name> <value>}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost implements IPluginContext, IMobileAdditionsCallback {

    /**
     * Serializes event data and return values by reflecting over fields, since no type adapters
     * are registered.
     */
    private static final Gson gson = new Gson();
    /**
     * The base activity: getActivity returns it, and launchStartedActivities reads only its
     * started intents.
     */
    private Activity activity;
    /**
     * The last activity launched from a started intent; null until one is, and the choose, cancel
     * and grant actions act on it.
     */
    private Activity foreground;

    public static void main(String[] args) {
        Hosts.main(PluginHost.class, "src/example/input/plugin-host.txt", args);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void log(PluginLog log) {
        // The error, when present, follows the message in parentheses.
        System.out.printf("  plugin log %s: %s%s%n", log.getSeverity(), log.getMessage(),
                log.getError() != null ? " (" + log.getError() + ")" : "");
    }

    @Override
    public void event(PluginEvent event) {
        Object data = event.getData();
        // Data that can serialize itself uses toJSON; anything else goes through Gson, and null
        // prints as null.
        System.out.printf("  event %s: %s%n", event.getName(),
                data instanceof JSONSerializable ? ((JSONSerializable) data).toJSON() : gson.toJson(data));
    }

    @Override
    public void shareCallback(String activity, String appName) {
        System.out.printf("  shareCallback(%s, %s)%n", activity, appName);
    }

    @Override
    public void dialogCallback(PopupActivity.PopupResponse response) {
        System.out.printf("  dialogCallback(%s)%n", response);
    }

    @Override
    public void requestPermissionCallback(Map<String, Boolean> permissionsResult) {
        System.out.printf("  requestPermissionCallback(%s)%n", permissionsResult);
    }

    @Test
    public void host() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This object serves as both the plugin context and the MobileAdditions callback.
        MobileAdditions additions = new MobileAdditions(this, this);
        Storekit storekit = new Storekit(this);
        for (List<Object> command : Hosts.commands(2)) {
            System.out.println("> " + command);
            String target = (String) command.get(0);
            // Arguments are the JSON values after the target and the method or sub-action word.
            List<Object> args = command.subList(2, command.size());
            if (target.equals("additions") || target.equals("storekit")) {
                Object result = invoke(target.equals("storekit") ? storekit : additions, (String) command.get(1), args);
                // A void method returns null, which prints as null.
                System.out.println("  returned: " + gson.toJson(result));
            } else if (target.equals("device")) {
                device((String) command.get(1), args);
            } else if (target.equals("user")) {
                user((String) command.get(1), args.isEmpty() ? null : args.get(0));
            }
            // The looper runs first so posted work can start activities or show dialogs before
            // they are looked for; printLogs with no tags prints no logs, only the count of
            // errors.
            Hosts.runMainLooper(300);
            launchStartedActivities();
            Hosts.printDialog();
            Hosts.printLogs();
        }
    }

    /** Calls the plugin's public method of that name and argument count, JSON arrays as String[]. */
    static Object invoke(Object plugin, String name, List<Object> args) throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Overloads are told apart by count and by whether the last parameter is String[]
            // exactly when the last argument is a JSON array: ("x", ["a","b"]) matches only a
            // two-parameter method ending in String[]. The first match in getMethods order wins.
            if (method.getName().equals(name) && types.length == args.size()
                    && (types.length == 0 || (types[types.length - 1] == String[].class) == args.get(args.size() - 1) instanceof JSONArray)) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < values.length; i++) {
                    Object arg = args.get(i);
                    // Every JSON array argument, not only the last, becomes a String[].
                    if (arg instanceof JSONArray) {
                        String[] strings = new String[((JSONArray) arg).length()];
                        for (int j = 0; j < strings.length; j++) {
                            strings[j] = ((JSONArray) arg).getString(j);
                        }
                        arg = strings;
                    }
                    // JSON null becomes Java null.
                    values[i] = arg == JSONObject.NULL ? null : arg;
                }
                // An exception thrown by the plugin method arrives wrapped in
                // InvocationTargetException and propagates out of host.
                return method.invoke(plugin, values);
            }
        }
        // Reached when no method has that name, argument count and last-parameter kind.
        throw new IllegalArgumentException("No method " + name + " taking " + args);
    }

    private void device(String what, List<Object> args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (what) {
            case "app":
                installShareTarget((String) args.get(0), (String) args.get(1));
                break;
            case "manufacturer":
                ShadowBuild.setManufacturer((String) args.get(0));
                break;
            default:
                // JSON integers arrive as Integer and are stored with putInt; any other value is
                // cast to String.
                if (args.get(1) instanceof Integer) {
                    Settings.Secure.putInt(app.getContentResolver(), (String) args.get(0), (Integer) args.get(1));
                } else {
                    Settings.Secure.putString(app.getContentResolver(), (String) args.get(0), (String) args.get(1));
                }
        }
    }

    /** Installs an app whose share activity takes text and images, one or several. */
    public static void installShareTarget(String packageName, String label) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A nonLocalizedLabel lets the label load without app resources.
        info.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        // The share activity is named after the package, which the choose action uses to build the
        // picked component.
        packageManager.addActivityIfNotPresent(share);
        for (String action : Arrays.asList(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            for (String type : Arrays.asList("text/plain", "image/*")) {
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataType(type);
                packageManager.addIntentFilterForActivity(share, filter);
            }
        }
    }

    private void user(String action, Object argument) throws Exception {
        // Read before branching, since choose and cancel clear the field.
        Intent chooser = pendingChooser;
        if (action.equals("choose")) {
            // The chooser tells the sharing activity's IntentSender, a broadcast to its receiver, what was
            // picked, then returns; Robolectric finds that PendingIntent again by its intent.
            Intent picked = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName((String) argument, argument + ".ShareActivity"));
            // FLAG_NO_CREATE returns the PendingIntent the sharing activity made for that receiver
            // intent, or null if it made none; picked fills in the chosen component, e.g. choose
            // "com.x" gives com.x/com.x.ShareActivity.
            PendingIntent.getBroadcast(foreground, 0, new Intent(foreground, TargetChosenReceiver.class),
                    PendingIntent.FLAG_NO_CREATE).send(foreground, 0, picked);
            // Lets the receiver run before the chooser result arrives.
            Hosts.runMainLooper(100);
            shadowOf(foreground).receiveResult(chooser, Activity.RESULT_OK, picked);
            pendingChooser = null;
        } else if (action.equals("cancel") && chooser != null) {
            shadowOf(foreground).receiveResult(chooser, Activity.RESULT_CANCELED, null);
            pendingChooser = null;
        } else if (action.equals("grant")) {
            ShadowActivity.PermissionsRequest request = shadowOf(foreground).getLastRequestedPermission();
            // The argument is a JSON array of permission names, parsed from its text.
            List<String> granted = Arrays.asList(new Gson().fromJson(argument.toString(), String[].class));
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // 0 and -1 are PackageManager's granted and denied results: requested [CAMERA,
                // RECORD_AUDIO] with grant ["android.permission.CAMERA"] gives [0, -1].
                results[i] = granted.contains(request.requestedPermissions[i]) ? 0 : -1;
                if (results[i] == 0) {
                    // Granting in the application too makes later permission checks see the grant.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
                }
            }
            // Answers with the request's own code and permissions, as the system's result would.
            foreground.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else {
            // press, check and cancel act on the latest dialog.
            Hosts.user(action, argument);
        }
    }

    /**
     * Launches the activities of this app that were started, and prints the others: a chooser, which
     * the user answers when the foreground activity waits on it.
     */
    private void launchStartedActivities() {
        Intent intent;
        // Drains the base activity's queue of started intents, in the order they were started.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // An explicit intent for a component of this app is launched and becomes the
            // foreground.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                foreground = launch(intent);
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                // A newer chooser replaces any still unanswered one.
                printChooser(intent);
                pendingChooser = intent;
            } else {
                System.out.println("  started " + intent);
            }
        }
    }

    /**
     * The chooser intent waiting for choose or cancel; null once answered.
     */
    private Intent pendingChooser;

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) {
        try {
            // setup runs create, start and resume with the started intent, so the activity reads
            // its extras as on a device.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static void printChooser(Intent chooser) {
        // Prints the title, then the main target, then any extra initial intents.
        System.out.printf("  chooser \"%s\":%n", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        printTarget(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        for (Parcelable other : others != null ? others : new Parcelable[0]) {
            printTarget((Intent) other);
        }
    }

    private static void printTarget(Intent target) {
        // The stream extra, or null when the intent has no extras.
        Object stream = target.getExtras() != null ? target.getExtras().get(Intent.EXTRA_STREAM) : null;
        // A target with no package prints "-"; the text is JSON-quoted so quotes and line breaks
        // stay on one line.
        System.out.printf("    %s %s %s text=%s subject=%s stream=%s%n", target.getPackage() != null ? target.getPackage() : "-",
                target.getAction(), target.getType(), JSONObject.quote(target.getStringExtra(Intent.EXTRA_TEXT)),
                target.getStringExtra(Intent.EXTRA_SUBJECT), stream);
    }
}
