/*
 * Runs the DLC downloader end to end under Robolectric against a local HTTP server that serves a
 * temporary folder laid out as version/dlc/file. `publish` writes files plus a manifest of names
 * and MD5 checksums, and `dlc` builds a DLCData string whose baseUrl points at that server.
 * `startJob` goes through Downloader and runs the job it schedules, while `startLegacy` uses
 * LegacyDownloader. The server handler records each request path and can hold or fail it, and
 * broadcasts collected by `DlcHost.listen` are polled by `await` and filtered by `events`. The
 * failures, holds and priorities maps are set by the test thread, before or during a download, and
 * read by the server or the downloader.
 */
package com.lantatra.dlc;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Environment;
import android.os.Parcel;

import com.belbeza.examples.DlcHost;
import com.belbeza.examples.Hosts;
import com.lantatra.dlc.downloader.Downloader;
import com.lantatra.dlc.downloader.LegacyDownloader;
import com.lantatra.dlc.service.DownloaderJobService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DlcDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry begins with the broadcast kind followed by " dlc=... file=..."; any iteration
     * over it must hold its lock, as `received` and `events` do.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Appended from server threads in arrival order; tests compare it as a sequence and also count
     * paths in it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Remaining number of 500 replies per path; the handler decrements it on each request until it
     * reaches 0.
     */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /**
     * Latches that make the server wait before answering a path; tearDown releases them all so no
     * server thread stays blocked.
     */
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    /**
     * Passed by reference to both downloaders; `updatedPrioritiesReorderTheFilesLeft` fills it
     * after the download has started and then calls `updateFilesPriority`.
     */
    private final Map<String, Map<String, FileDownloadPriority>> priorities = new HashMap<>();
    private Application app;
    private Path root;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = folder.getRoot().toPath();
        // The server can fail a path a number of times with 500, or hold its answer until released.
        server = DlcHost.serve(root, path -> {
            requests.add(path);
            CountDownLatch hold = holds.get(path);
            if (hold != null) {
                hold.await(10, TimeUnit.SECONDS);
            }
            Integer failing = failures.get(path);
            if (failing != null && failing > 0) {
                failures.put(path, failing - 1);
                return 500;
            }
            return 0;
        });
        DlcHost.listen(app, broadcasts);
        // Wifi is on by default, so DLCs without an allowCellularAccess entry can download unless
        // a test turns it off.
        DlcHost.setWifi(true);
    }

    @After
    public void tearDown() {
        // Latches are released before the server stops, so handlers still waiting on them can
        // return.
        for (CountDownLatch hold : holds.values()) {
            hold.countDown();
        }
        server.stop(0);
    }

    private static String md5(String content) throws Exception {
        // `BigInteger(1, ...)` reads the digest as a positive number, and `%032x` restores leading
        // zeros, giving the 32 hex digits that the manifest checksums are compared against.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))));
    }

    /** Publishes a DLC for an app version: its files (name, content, ...) and a manifest with their checksums. */
    private JSONObject publish(String version, String dlc, String... files) throws Exception {
        JSONArray entries = new JSONArray();
        // `files` holds name and content pairs, so an odd count throws on `files[i + 1]`. For
        // example, ("a.txt","A","maps/b.txt","B") writes 1.0/levels/a.txt and creates the maps
        // folder for b.txt.
        for (int i = 0; i < files.length; i += 2) {
            Path file = root.resolve(version + "/" + dlc + "/" + files[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, files[i + 1].getBytes(StandardCharsets.UTF_8));
            entries.put(new JSONObject().put("name", files[i]).put("checksum", md5(files[i + 1])));
        }
        // The manifest has the form {"dlc":{"files":[{name,checksum}]}}; it is returned so tests
        // can change it and write it again or pass it inline in the config.
        JSONObject manifest = new JSONObject().put("dlc", new JSONObject().put("files", entries));
        Files.write(root.resolve(version + "/" + dlc + "/manifest.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
        return manifest;
    }

    private String dlc(String id, int priority, String configEntries) {
        // `configEntries` is appended right after baseUrl, so it must be empty or begin with a
        // comma, as in ",\"manifest\":...".
        String baseUrl = "\"baseUrl\":\"http://localhost:" + server.getAddress().getPort() + "\"";
        return new DLCData(id, "{" + baseUrl + configEntries + "}", priority, false).toString();
    }

    /** Starts the downloads through Downloader and runs the job it schedules, as Android does. */
    private DownloaderJobService startJob(String... dlcs) {
        // The pending job at index 0 is taken to be the one `start` just scheduled, and DlcHost
        // runs it.
        Downloader.createDownloader(app, priorities).start(new JSONArray(Arrays.asList(dlcs)));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return DlcHost.runScheduledJob(scheduler.getAllPendingJobs().get(0));
    }

    private LegacyDownloader startLegacy(String... dlcs) {
        return DlcHost.startLegacy(app, new JSONArray(Arrays.asList(dlcs)), priorities);
    }

    private void await(String broadcast) throws Exception {
        // Runs the main looper in up to 1000 rounds until a matching broadcast arrives; the
        // assertion message then lists every broadcast received.
        for (int i = 0; i < 1000 && !received(broadcast); i++) {
            Hosts.runMainLooper(20);
        }
        assertTrue("no " + broadcast + " in " + broadcasts, received(broadcast));
    }

    private boolean received(String broadcast) {
        synchronized (broadcasts) {
            for (String received : broadcasts) {
                // A prefix match lets callers include leading fields, such as "DLC_INIT_ERROR
                // dlc=music".
                if (received.startsWith(broadcast)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void awaitRequest(String path) throws Exception {
        // Up to 500 looper rounds, used to be sure a held request has actually reached the server.
        for (int i = 0; i < 500 && !requests.contains(path); i++) {
            Hosts.runMainLooper(20);
        }
        assertTrue(requests.contains(path));
    }

    /** The broadcasts of these kinds, in order, without their error fields. */
    private List<String> events(String... kinds) {
        List<String> events = new ArrayList<>();
        synchronized (broadcasts) {
            for (String broadcast : broadcasts) {
                for (String kind : kinds) {
                    // The trailing space keeps the kind "DLC_FILE" from matching "DLC_FILE_READY";
                    // everything from " error=" to the end is dropped so expected lists need no
                    // error text.
                    if (broadcast.startsWith(kind + " ")) {
                        events.add(broadcast.replaceAll(" error=.*", ""));
                    }
                }
            }
        }
        return events;
    }

    private File dlcFile(String name) {
        // Downloaded files go under `getExternalDLCPath`, while manifests go under
        // `getExternalDLCBasePath` as dlc-<id>-manifest.json.
        return new File(Tools.getExternalDLCPath(app), name);
    }

    @Test
    public void downloadsTheManifestThenEachFile() throws Exception {
        JSONObject manifest = publish("1.0", "levels", "a.txt", "A", "maps/b.txt", "B");
        // The manifest is rewritten with a "bak" section listing bak/intro.txt, which the server
        // never publishes.
        Files.write(root.resolve("1.0/levels/manifest.json"),
                manifest.put("bak", new JSONObject().put("files", new JSONArray().put("bak/intro.txt"))).toString().getBytes());
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        // The expected order is: manifest ready, with its local path, then each file in manifest
        // order, then finish, then one stop whose dlc and file are both null.
        assertEquals(Arrays.asList("DLC_MANIFEST_READY dlc=levels file=" + new File(Tools.getExternalDLCBasePath(app), "dlc-levels-manifest.json"),
                "DLC_FILE_READY dlc=levels file=a.txt", "DLC_FILE_READY dlc=levels file=maps/b.txt",
                "DLC_FINISH dlc=levels file=null", "DLC_STOP dlc=null file=null"),
                events("DLC_MANIFEST_READY", "DLC_FILE_READY", "DLC_FINISH", "DLC_STOP"));
        assertEquals("B", new String(Files.readAllBytes(dlcFile("maps/b.txt").toPath())));
        // "bak" files come from the app's assets.
        assertEquals("Welcome to the game\n", new String(Files.readAllBytes(dlcFile("bak/intro.txt").toPath())));
    }

    @Test
    public void serverComesFromTheDLCServerSettingWithoutABaseUrl() throws Exception {
        publish("1.0", "levels", "a.txt", "A");
        // The config "{}" has no baseUrl, so the server must come from the DLCServer meta-data;
        // request paths still carry the 1.0 version taken from the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("DLCServer", "http://localhost:" + server.getAddress().getPort() + "/");
        startJob(new DLCData("levels", "{}", 0, false).toString());
        await("DLC_STOP");
        assertEquals(Arrays.asList("/1.0/levels/manifest.json", "/1.0/levels/a.txt"), requests);
    }

    @Test
    public void withoutAppMetaDataOnlyADlcWithACellularEntryStarts() throws Exception {
        publish("1.0", "levels", "a.txt", "A");
        // With meta-data removed, music (no allowCellularAccess entry) fails to initialize, while
        // levels starts because it has the entry, even though its value is false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        startLegacy(dlc("music", 0, ""));
        await("DLC_INIT_ERROR dlc=music");
        startLegacy(dlc("levels", 0, ",\"allowCellularAccess\":false"));
        await("DLC_STOP");
        assertEquals(Arrays.asList("/1.0/levels/manifest.json", "/1.0/levels/a.txt"), requests);
    }

    @Test
    public void versionWithoutADotIsUsedWhole() throws Exception {
        // A version name of "2" has no dot and maps to /2/; elsewhere "1.1.0" maps to /1.1/.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2";
        publish("2", "levels", "a.txt", "A");
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        assertEquals(Arrays.asList("/2/levels/manifest.json", "/2/levels/a.txt"), requests);
    }

    @Test
    public void downloadsSeveralDlcsInPriorityOrder() throws Exception {
        publish("1.0", "levels", "a.txt", "A");
        publish("1.0", "music", "m.txt", "M");
        // Levels has priority 1 and music has 0, and music finishes before levels starts, so the
        // lower number goes first.
        startJob(dlc("levels", 1, ""), dlc("music", 0, ""));
        await("DLC_STOP");
        assertEquals(Arrays.asList("DLC_FILE_READY dlc=music file=m.txt", "DLC_FINISH dlc=music file=null",
                "DLC_FILE_READY dlc=levels file=a.txt", "DLC_FINISH dlc=levels file=null"), events("DLC_FILE_READY", "DLC_FINISH"));
    }

    @Test
    public void manifestCanComeWithTheConfig() throws Exception {
        JSONObject manifest = publish("1.0", "levels", "a.txt", "A");
        root.resolve("1.0/levels/manifest.json").toFile().delete();
        // The server's manifest was deleted and the manifest is sent inside the config, so only
        // the file is requested.
        startJob(dlc("levels", 0, ",\"manifest\":" + manifest));
        await("DLC_STOP");
        assertEquals(Arrays.asList("/1.0/levels/a.txt"), requests);
        assertTrue(dlcFile("a.txt").exists());
    }

    @Test
    public void sameVersionReadsTheCachedManifestAndKeepsItsFiles() throws Exception {
        publish("1.0", "levels", "a.txt", "A");
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        // Both lists are cleared so the second run, through the legacy path with the same version,
        // is judged alone: no request and no file event.
        broadcasts.clear();
        requests.clear();
        startLegacy(dlc("levels", 0, ""));
        await("DLC_STOP");
        assertEquals(Collections.emptyList(), requests);
        assertEquals(Collections.emptyList(), events("DLC_FILE_READY"));
    }

    @Test
    public void newVersionDownloadsTheChangesAndDeletesWhatTheManifestDropped() throws Exception {
        publish("1.0", "levels", "same.txt", "S", "changed.txt", "old", "maps/dropped.txt", "D");
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        broadcasts.clear();
        requests.clear();
        // Moving the version to 1.1.0 makes the paths use /1.1/.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
        publish("1.1", "levels", "same.txt", "S", "changed.txt", "new", "added.txt", "N");
        startLegacy(dlc("levels", 0, ""));
        await("DLC_STOP");
        // same.txt keeps its checksum and is skipped; changed.txt and added.txt are fetched after
        // the new manifest.
        assertEquals(Arrays.asList("/1.1/levels/manifest.json", "/1.1/levels/changed.txt", "/1.1/levels/added.txt"), requests);
        // The delete broadcast lists the dropped file and the changed one in either order, and
        // JSON writes the slash as "\/".
        assertTrue(broadcasts.toString(), received("DLC_FILE_DELETED dlc=null file=[\"maps\\/dropped.txt\",\"changed.txt\"]")
                || received("DLC_FILE_DELETED dlc=null file=[\"changed.txt\",\"maps\\/dropped.txt\"]"));
        assertFalse(dlcFile("maps/dropped.txt").exists());
        assertEquals("new", new String(Files.readAllBytes(dlcFile("changed.txt").toPath())));
    }

    @Test
    public void namesOutsideTheDlcFolderAreIgnored() throws Exception {
        JSONObject manifest = publish("1.0", "levels", "ok.txt", "OK");
        // An entry named "../escape.txt" is added; it must be neither requested nor written beside
        // the DLC base folder.
        manifest.getJSONObject("dlc").getJSONArray("files").put(new JSONObject().put("name", "../escape.txt").put("checksum", md5("E")));
        Files.write(root.resolve("1.0/levels/manifest.json"), manifest.toString().getBytes());
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        assertEquals(Arrays.asList("/1.0/levels/manifest.json", "/1.0/levels/ok.txt"), requests);
        assertFalse(new File(Tools.getExternalDLCBasePath(app), "escape.txt").exists());
    }

    @Test
    public void fileErrorsAreRetried() throws Exception {
        publish("1.0", "levels", "a.txt", "A");
        // Two 500 replies followed by success make exactly three requests for a.txt.
        failures.put("/1.0/levels/a.txt", 2);
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        assertEquals(3, Collections.frequency(requests, "/1.0/levels/a.txt"));
        assertTrue(dlcFile("a.txt").exists());
    }

    @Test
    public void fileFailingItsRetriesGivesAnotherDlcItsTurn() throws Exception {
        JSONObject manifest = publish("1.0", "levels", "bad.txt", "B");
        // The checksum no longer matches the content, so every download of bad.txt fails
        // verification.
        manifest.getJSONObject("dlc").getJSONArray("files").getJSONObject(0).put("checksum", md5("something else"));
        Files.write(root.resolve("1.0/levels/manifest.json"), manifest.toString().getBytes());
        publish("1.0", "music", "m.txt", "M");
        DownloaderJobService job = startJob(dlc("levels", 0, ""), dlc("music", 1, ""));
        await("DLC_FILE_READY dlc=music");
        // The job is stopped once music has a file, so the count below covers only the requests
        // made before music's turn.
        job.onStopJob(null);
        List<String> beforeMusic = requests.subList(0, requests.indexOf("/1.0/music/m.txt"));
        // Counts the first try plus each allowed retry of bad.txt before the first music request.
        assertEquals(1 + DLCElementsHandler.ALLOWED_FILES_RETRIES, Collections.frequency(beforeMusic, "/1.0/levels/bad.txt"));
        assertFalse(dlcFile("bad.txt").exists());
    }

    @Test
    public void retryDelaysGrowUntilReset() {
        // The delays are static and shared, so the state is reset first; the next three delays
        // must grow, and a reset brings back the first value.
        SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        int first = SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
        int second = SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
        assertTrue(second > first && SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES) > second);
        SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        assertEquals(first, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
    }

    @Test
    public void missingManifestIsAFinalError() throws Exception {
        // Nothing is published, so the manifest request gets 404; that gives exactly one manifest
        // error, no retry, and then a stop.
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        assertEquals(Arrays.asList("DLC_MANIFEST_ERROR dlc=levels file=" + new File(Tools.getExternalDLCBasePath(app), "dlc-levels-manifest.json")),
                events("DLC_MANIFEST_ERROR"));
        assertTrue(received("DLC_MANIFEST_ERROR dlc=levels file=" + new File(Tools.getExternalDLCBasePath(app), "dlc-levels-manifest.json")
                + " error=Manifest for dlc levels cannot be found code=404"));
    }

    @Test
    public void otherManifestErrorsAreRetried() throws Exception {
        publish("1.0", "levels", "a.txt", "A");
        // A single 500 on the manifest leads to a second request and no manifest error event.
        failures.put("/1.0/levels/manifest.json", 1);
        startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        assertEquals(2, Collections.frequency(requests, "/1.0/levels/manifest.json"));
        assertEquals(Collections.emptyList(), events("DLC_MANIFEST_ERROR"));
    }

    @Test
    public void badConfigIsAnInitError() throws Exception {
        // An addVersion value that is not a boolean makes the config unreadable, which shows up as
        // an init error.
        startJob(new DLCData("levels", "{\"addVersion\":\"maybe\"}", 0, false).toString());
        await("DLC_INIT_ERROR dlc=levels");
        assertTrue(received("DLC_INIT_ERROR dlc=levels file=null error=Cannot access config or metadata:"));
    }

    @Test
    public void withoutWifiOnlyDlcsAllowedCellularDataDownload() throws Exception {
        JSONObject manifest = publish("1.0", "levels", "a.txt", "A");
        DlcHost.setWifi(false);
        // The manifest is passed inline, so with Wifi off no request is made at all and the file
        // fails with code -10.
        startLegacy(dlc("levels", 0, ",\"manifest\":" + manifest));
        await("DLC_STOP");
        assertTrue(received("DLC_FILE_ERROR dlc=levels file=a.txt error=Wifi connection not available code=-10"));
        assertEquals(Collections.emptyList(), requests);

        broadcasts.clear();
        // The same setup with allowCellularAccess set to true downloads without Wifi.
        startLegacy(dlc("music", 0, ",\"allowCellularAccess\":true,\"manifest\":" + publish("1.0", "music", "m.txt", "M")));
        await("DLC_STOP");
        assertTrue(dlcFile("m.txt").exists());
    }

    @Test
    public void updatedPrioritiesReorderTheFilesLeft() throws Exception {
        publish("1.0", "levels", "a.txt", "A", "b.txt", "B", "c.txt", "C");
        // Holding a.txt keeps the queue busy, so the new priority applies to b.txt and c.txt,
        // which are still waiting.
        holds.put("/1.0/levels/a.txt", new CountDownLatch(1));
        LegacyDownloader downloader = startLegacy(dlc("levels", 0, ""));
        awaitRequest("/1.0/levels/a.txt");
        // The priority of -1 puts c.txt ahead of b.txt, which gives the order a, c, b.
        priorities.put("levels", Collections.singletonMap("c.txt", FileDownloadPriority.create("c.txt", -1)));
        downloader.updateFilesPriority();
        Hosts.runMainLooper(100);
        holds.get("/1.0/levels/a.txt").countDown();
        await("DLC_STOP");
        assertEquals(Arrays.asList("DLC_FILE_READY dlc=levels file=a.txt", "DLC_FILE_READY dlc=levels file=c.txt",
                "DLC_FILE_READY dlc=levels file=b.txt"), events("DLC_FILE_READY"));
    }

    @Test
    public void lostWifiPausesTheQueueUntilItComesBack() throws Exception {
        publish("1.0", "levels", "a.txt", "A", "b.txt", "B");
        // Wifi is dropped while a.txt is held; a.txt still completes, but b.txt is not requested
        // until Wifi returns.
        holds.put("/1.0/levels/a.txt", new CountDownLatch(1));
        startLegacy(dlc("levels", 0, ""));
        awaitRequest("/1.0/levels/a.txt");
        DlcHost.setWifi(false);
        Hosts.runMainLooper(100);
        holds.get("/1.0/levels/a.txt").countDown();
        await("DLC_FILE_READY dlc=levels file=a.txt");
        Hosts.runMainLooper(1500);
        assertFalse(requests.contains("/1.0/levels/b.txt"));
        DlcHost.setWifi(true);
        await("DLC_STOP");
        assertTrue(dlcFile("b.txt").exists());
    }

    @Test
    public void stoppedJobEndsItsDownloadsAndAsksToRunAgain() throws Exception {
        publish("1.0", "levels", "a.txt", "A", "b.txt", "B");
        holds.put("/1.0/levels/a.txt", new CountDownLatch(1));
        DownloaderJobService job = startJob(dlc("levels", 0, ""));
        awaitRequest("/1.0/levels/a.txt");
        // A job stopped with work left returns true; the download under way finishes, but no new
        // one starts and no DLC_STOP is sent.
        assertTrue(job.onStopJob(null));
        // The download under way ends, and no other starts.
        holds.get("/1.0/levels/a.txt").countDown();
        await("DLC_FILE_READY dlc=levels file=a.txt");
        Hosts.runMainLooper(1500);
        assertFalse(requests.contains("/1.0/levels/b.txt"));
        assertFalse(received("DLC_STOP"));
    }

    @Test
    public void finishedJobDoesNotAskToRunAgain() throws Exception {
        publish("1.0", "levels", "a.txt", "A");
        DownloaderJobService job = startJob(dlc("levels", 0, ""));
        await("DLC_STOP");
        // Once DLC_STOP has been sent, stopping the job returns false.
        assertFalse(job.onStopJob(null));
    }

    @Test
    public void legacyStopUnbindsTheService() throws Exception {
        // Nothing is published here; `stop` must unbind exactly one service connection, and
        // DLC_STOP still arrives.
        LegacyDownloader downloader = startLegacy(dlc("levels", 0, ""));
        Hosts.runMainLooper(100);
        downloader.stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        await("DLC_STOP");
    }

    @Test
    public void migrationMovesDlcFilesOfAnOldInstallationToExternalStorage() throws Exception {
        // The stored "mSOV" value of "18" makes this a run that migrates; the write permission and
        // the Android/data folder are set up so external storage is available.
        app.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE).edit().putString("mSOV", "18").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        File internal = app.getFilesDir();
        new File(internal, "dlc").mkdirs();
        Files.write(new File(internal, "dlc/a.txt").toPath(), "A".getBytes());
        Files.write(new File(internal, "dlc-levels-manifest.json").toPath(), "{}".getBytes());
        Files.write(new File(internal, "settings.txt").toPath(), "S".getBytes());

        // Only the dlc folder and the dlc-*-manifest.json files move; settings.txt stays in
        // internal storage.
        new MigrationTool(app).start();
        File external = Tools.getExternalStorage(app);
        assertTrue(new File(external, "dlc/a.txt").exists());
        assertTrue(new File(external, "dlc-levels-manifest.json").exists());
        assertFalse(new File(internal, "dlc/a.txt").exists());
        assertTrue(new File(internal, "settings.txt").exists());
        assertFalse(new File(external, "settings.txt").exists());

        // The next start finds the current API level recorded, and moves nothing.
        Files.write(new File(internal, "dlc/b.txt").toPath(), "B".getBytes());
        new MigrationTool(app).start();
        assertTrue(new File(internal, "dlc/b.txt").exists());
    }

    @Test
    public void filesPrioritiesSurviveAParcel() {
        Map<String, FileDownloadPriority> files = new HashMap<>();
        files.put("a.txt", FileDownloadPriority.create("a.txt", 3));
        // The map key "alias" differs from the file name b.txt.
        files.put("alias", FileDownloadPriority.create("b.txt", -1));
        Parcel parcel = Parcel.obtain();
        FilesPriorityContainerParcelable.build(Collections.singletonMap("levels", files)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Map<String, FileDownloadPriority> read = FilesPriorityContainerParcelable.CREATOR.createFromParcel(parcel).getMap().get("levels");
        assertEquals(3, read.get("a.txt").getPriority());
        // Keys come back as the filenames.
        assertEquals(-1, read.get("b.txt").getPriority());
        // Both entries survive the parcel, keyed by file name.
        assertEquals(2, read.size());
    }
}
