/*
 * Drives a DLC downloader end to end inside Robolectric, against a loopback HTTP server that
 * answers from a directory, while a receiver registered for the DLC actions prints and records
 * each broadcast. The test method replays input commands that start downloads, replace file
 * priorities, toggle Wi-Fi, stop, migrate or rename the app's version. Job-based downloads only
 * run when runUntilStop finds the job in the JobScheduler and starts its service by hand while
 * Wi-Fi is on. Legacy downloads run at once through the service that startLegacy creates, binds
 * and starts. The same priorities map is handed to every downloader the test creates.
 */
package com.belbeza.examples;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.MigrationTool;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.downloader.Downloader;
import com.lantatra.dlc.downloader.LegacyDownloader;
import com.lantatra.dlc.service.DownloaderJobService;
import com.lantatra.dlc.service.DownloaderService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the part of the app that starts DLC downloads, and Android's part that runs their services,
 * against a plain HTTP server on this machine that serves src/example/dlc-server. Prints each DLC
 * broadcast and each request that the server answers.
 *
 * Input lines ($SERVER in a config stands for the server's URL):
 * {@code download api26|legacy [id, priority, config, forceUpdate]...}: starts the downloads, through
 * Downloader.createDownloader (a job) or LegacyDownloader (a started and bound service);
 * {@code wait <seconds>}: runs them until DLC_STOP, or that long;
 * {@code priority <dlc id> {"file": priority, ...}}: the files' priorities, then updateFilesPriority;
 * {@code wifi on|off}; {@code stop}; {@code migrate}; {@code version <name>}: the app's version name.
 */
@RunWith(RobolectricTestRunner.class)
public class DlcHost {

    /**
     * Action suffixes: listen prefixes each with "com.lantatra.dlc." and strips the prefix again,
     * so every recorded broadcast starts with one of these names, which runUntilStop relies on to
     * spot DLC_STOP.
     */
    public static final String[] EVENTS = {"DLC_MANIFEST_READY", "DLC_FILE_ADDED", "DLC_FILE_READY", "DLC_FILE_DELETED",
            "DLC_FILE_ERROR", "DLC_MANIFEST_ERROR", "DLC_INIT_ERROR", "DLC_FINISH", "DLC_STOP"};

    /**
     * File priorities keyed by DLC id, then by file name; a priority command puts a new inner map
     * for its id, replacing any earlier one.
     */
    private final Map<String, Map<String, FileDownloadPriority>> priorities = new HashMap<>();
    /**
     * Broadcast lines recorded since the last download command; the last one decides when
     * runUntilStop ends.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The downloader of the latest download command; priority calls updateFilesPriority only once
     * one exists.
     */
    private Downloader downloader;
    /**
     * The JobInfo last handed to runScheduledJob, compared by identity so the same pending job is
     * not started twice.
     */
    private JobInfo runningJob;
    /**
     * Service running runningJob; download resets it to null, so the next job starts without
     * onStopJob on the previous service.
     */
    private DownloaderJobService jobService;

    public static void main(String[] args) {
        // The default input applies when no path is given on the command line.
        Hosts.main(DlcHost.class, "src/example/input/dlc-host.txt", args);
    }

    /** Decides the answer to a request: an HTTP status, or 0 to serve the file, or 404 without one. */
    public interface Answers {
        /**
         * 0 serves the file under root if it exists, else 404; any other value is sent as the
         * status with no body; a thrown exception becomes 500.
         */
        int status(String path) throws Exception;
    }

    /** Serves the files under root on a free port of this machine. */
    public static HttpServer serve(final Path root, final Answers answers) throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server
        // local; the caller reads the port from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Drops the leading slash and resolves against root; normalize collapses "..", so for
            // "/a/../../x" the startsWith check below sees a path outside root and answers 404.
            Path file = root.resolve(path.substring(1)).normalize();
            int status;
            try {
                status = answers.status(path);
            } catch (Exception e) {
                status = 500;
            }
            // Only an answer of 0 looks at the file system.
            if (status == 0) {
                status = file.startsWith(root) && Files.isRegularFile(file) ? 200 : 404;
            }
            byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 tells HttpExchange there is no body, as for every status but 200.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            // Closing the body stream completes the exchange, even when the body is empty.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Requests are handled on the server's own thread, so "server:" lines can print between
        // the test thread's output.
        server.start();
        return server;
    }

    /** Prints and keeps each DLC broadcast, as an app's receiver gets it. */
    public static BroadcastReceiver listen(Context context, final List<String> broadcasts) {
        // One filter holding all nine DLC actions, so a single receiver gets every event.
        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) {
            filter.addAction("com.lantatra.dlc." + event);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prefers the relative name; otherwise keeps only the last component of the
                // absolute one, so "/x/dlc/a.png" prints as "a.png".
                String file = intent.getStringExtra("relative_filename");
                if (file == null && intent.getStringExtra("absolute_filename") != null) {
                    file = new java.io.File(intent.getStringExtra("absolute_filename")).getName();
                }
                // Missing string extras print as null and a missing error code as 0.
                String broadcast = String.format("%s dlc=%s file=%s error=%s code=%d",
                        intent.getAction().substring("com.lantatra.dlc.".length()), intent.getStringExtra("dlc_id"),
                        file, intent.getStringExtra("error_message"), intent.getIntExtra("error_code", 0));
                System.out.println("  broadcast " + broadcast);
                broadcasts.add(broadcast);
            }
        };
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    /** Connects or disconnects Wi-Fi, and tells the apps as Android does. */
    public static void setWifi(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Setting the network info alone notifies nobody; this broadcast is what receivers of
        // network changes react to.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** Runs the job that the downloader scheduled, as the JobScheduler does; a new schedule replaces the running job. */
    public static DownloaderJobService runScheduledJob(JobInfo job) {
        // create runs onCreate, and onBind comes before onStartJob, as the system binds a job
        // service before starting a job in it; the job's id and extras are copied so the service
        // sees what the downloader scheduled.
        ServiceController<DownloaderJobService> controller = Robolectric.buildService(DownloaderJobService.class).create();
        controller.get().onBind(new Intent());
        controller.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null));
        return controller.get();
    }

    /** Starts the service that LegacyDownloader starts and binds, as Android does. */
    public static LegacyDownloader startLegacy(Application app, JSONArray dlcs, Map<String, Map<String, FileDownloadPriority>> priorities) {
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        // The binder is registered before the downloader exists, so any bind to DownloaderService
        // gets this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class), service.onBind(new Intent()));
        LegacyDownloader downloader = new LegacyDownloader(app, priorities);
        // Emptying the started-services list makes getNextStartedService below return the start
        // made by downloader.start, not an earlier one.
        shadowOf(app).clearStartedServices();
        downloader.start(dlcs);
        // Delivers that start intent with flags 0 and start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        return downloader;
    }

    private JobInfo pendingJob() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // Only the first pending job is considered; null when none is scheduled.
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    private void runUntilStop(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Ends at the deadline, or once the latest broadcast is DLC_STOP; a DLC_STOP followed by
        // other broadcasts does not end the loop.
        while (System.currentTimeMillis() < end && (broadcasts.isEmpty() || !broadcasts.get(broadcasts.size() - 1).startsWith("DLC_STOP"))) {
            // The job needs an unmetered network, as its JobInfo says.
            JobInfo job = pendingJob();
            // A job starts only if it differs from the running one and Wi-Fi is on; the previous
            // job's service is stopped first.
            if (job != null && job != runningJob && ConnectionStatus.isWifiEnabled(RuntimeEnvironment.getApplication())) {
                if (jobService != null) {
                    jobService.onStopJob(null);
                }
                runningJob = job;
                jobService = runScheduledJob(job);
            }
            // Each round gives posted work about 50 ms on the main thread.
            Hosts.runMainLooper(50);
        }
    }

    @Test
    public void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The answer is always 0, so every request is served from the directory and printed.
        HttpServer server = serve(Paths.get("src/example/dlc-server").toAbsolutePath(), path -> {
            System.out.println("  server: GET " + path);
            return 0;
        });
        // This URL replaces $SERVER in each DLC config.
        String url = "http://localhost:" + server.getAddress().getPort();
        listen(app, broadcasts);
        setWifi(true);
        // commands(1) splits off only the command word; everything after it is JSON values.
        for (List<Object> command : Hosts.commands(1)) {
            System.out.println("> " + command);
            List<Object> args = command.subList(1, command.size());
            switch ((String) command.get(0)) {
                case "download":
                    JSONArray dlcs = new JSONArray();
                    for (Object dlc : args.subList(1, args.size())) {
                        JSONArray data = (JSONArray) dlc;
                        dlcs.put(new DLCData(data.getString(0), data.get(2).toString().replace("$SERVER", url),
                                data.getInt(1), data.optBoolean(3)).toString());
                    }
                    // Clearing here makes runUntilStop judge only this download's broadcasts.
                    broadcasts.clear();
                    jobService = null;
                    downloader = args.get(0).equals("legacy") ? startLegacy(app, dlcs, priorities)
                            : Downloader.createDownloader(app, priorities);
                    // The legacy downloader was already started inside startLegacy, so only the
                    // job-based one is started here.
                    if (!args.get(0).equals("legacy")) {
                        downloader.start(dlcs);
                    }
                    break;
                case "priority":
                    Map<String, FileDownloadPriority> files = new HashMap<>();
                    // Maps file names to integer priorities, as in priority pack {"a.png": 1}.
                    JSONObject json = (JSONObject) args.get(1);
                    for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                        String name = names.next();
                        files.put(name, FileDownloadPriority.create(name, json.getInt(name)));
                    }
                    priorities.put((String) args.get(0), files);
                    if (downloader != null) {
                        downloader.updateFilesPriority();
                    }
                    break;
                case "wifi":
                    setWifi(args.get(0).equals("on"));
                    break;
                case "wait":
                    // The wait value is whole seconds and must parse as a JSON integer for the
                    // cast.
                    runUntilStop(1000L * (Integer) args.get(0));
                    break;
                case "stop":
                    downloader.stop();
                    if (jobService != null) {
                        // Stops the job's service as the system would after the downloader stops;
                        // the printed boolean is onStopJob's answer about rescheduling.
                        System.out.println("  job rescheduled: " + jobService.onStopJob(null));
                    }
                    break;
                case "migrate":
                    // With no tags, this prints nothing and only moves past earlier logs, so the
                    // next call shows just the migration's logs under "ANE".
                    Hosts.printLogs();
                    new MigrationTool(app).start();
                    Hosts.printLogs("ANE");
                    break;
                case "version":
                    // Changes the installed package info in place, so later reads of the app's
                    // version name get the new value.
                    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = (String) args.get(0);
                    break;
            }
            // Every command is followed by 100 ms of main-thread work.
            Hosts.runMainLooper(100);
        }
        server.stop(0);
    }
}
