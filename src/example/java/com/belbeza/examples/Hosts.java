package com.belbeza.examples;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Log;
import android.widget.ListAdapter;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a host example inside Robolectric's Android environment, which plays the device. A host
 * reads its commands, one per line, from the input file named on the command line, or from its
 * default input under src/example/input; '#' starts a comment.
 */
public final class Hosts {
    private static int printedLogs;
    private static AlertDialog printedDialog;

    private Hosts() {
    }

    public static void main(Class<?> host, String defaultInput, String[] args) {
        // A system property reaches the sandbox, whose class loader has its own copy of this class.
        System.setProperty("host.input", args.length > 0 ? args[0] : defaultInput);
        Result result = new JUnitCore().run(host);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The input's commands, each split into its first words and the JSON values after them. */
    static List<List<Object>> commands(int words) throws IOException, JSONException {
        List<List<Object>> commands = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.input")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<Object> command = new ArrayList<>();
            String[] parts = line.split("\\s+", words + 1);
            for (int i = 0; i < words; i++) {
                command.add(parts[i]);
            }
            JSONTokener values = new JSONTokener(parts.length > words ? parts[words] : "");
            while (values.more()) {
                command.add(values.nextValue());
            }
            commands.add(command);
        }
        return commands;
    }

    /** Lets the main thread run what was posted to it, for up to the given time. */
    public static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the latest dialog once, when it has just been shown. */
    static void printDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
            printedDialog = dialog;
            ShadowAlertDialog shadow = shadowOf(dialog);
            List<Object> items = new ArrayList<>();
            ListAdapter adapter = dialog.getListView() != null ? dialog.getListView().getAdapter() : null;
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                items.add(adapter.getItem(i));
            }
            System.out.printf("  dialog: title=%s message=%s items=%s buttons=[%s|%s|%s]%n", shadow.getTitle(),
                    shadow.getMessage(), items,
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText(),
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText(),
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        }
    }

    /** The user on the latest dialog: press a button, check an item, or cancel. */
    static void user(String action, Object argument) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        switch (action) {
            case "press":
                int button = argument.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : argument.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                dialog.getButton(button).performClick();
                break;
            case "check":
                shadowOf(dialog).clickOnItem((Integer) argument);
                break;
            default:
                dialog.cancel();
        }
    }

    /**
     * Prints what was logged under the given tags since the last call. Errors under other tags,
     * which the extensions log under names they hide, are only counted.
     */
    static void printLogs(String... tags) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        int otherErrors = 0;
        for (ShadowLog.LogItem item : logs.subList(printedLogs, logs.size())) {
            if (Arrays.asList(tags).contains(item.tag)) {
                System.out.printf("  log %s/%s: %s%n", "VDIWEA".charAt(item.type - Log.VERBOSE), item.tag, item.msg);
            } else if (item.type == Log.ERROR) {
                otherErrors++;
            }
        }
        if (otherErrors > 0) {
            System.out.printf("  errors logged under other tags: %d%n", otherErrors);
        }
        printedLogs = logs.size();
    }
}
