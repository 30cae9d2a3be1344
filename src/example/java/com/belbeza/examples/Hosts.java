package com.belbeza.examples;

import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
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
    static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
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
