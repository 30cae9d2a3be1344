/*
 * Runs the AIR extension's functions under Robolectric the way the AIR runtime would. Each test
 * gets a fresh context from setUp, and `call` turns plain Java and JSON values into FREObjects and
 * invokes the context's function for a handler class. Tests check the boolean result, then either
 * the newest message logged under the DralatecTraceback tag or the number of ERROR log entries.
 * Bad or missing arguments are expected to return true and log an error, with no message from the
 * SDK.
 */
package com.dralatec.traceback.air;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.belbeza.examples.AirHost;
import com.dralatec.traceback.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DralatecTracebackExtensionTest {

    /**
     * Built anew in every setUp from a freshly initialized extension; every `call` looks up its
     * function table through this context.
     */
    private FREContext context;

    @Before
    public void setUp() {
        // The host is set before the extension is initialized and before its context is created.
        FREContext.setHost(Robolectric.buildActivity(Activity.class).setup().get(), null);
        DralatecTracebackExtension extension = new DralatecTracebackExtension();
        extension.initialize();
        // The functions that `call` invokes come from `getFunctions()` on this context.
        context = extension.createContext(null);
        // This static flag is set to true again in every setUp, so each test starts with it on
        // whatever an earlier test did.
        LogUtils.logDebug = true;
    }

    /** Calls the table's function of that handler class, as the AIR runtime does, with JSON values as arguments. */
    private boolean call(Class<?> handler, Object... args) throws Exception {
        // Each argument is converted with `AirHost.toFRE(arg, false)`, so JSONObject and JSONArray
        // values reach the function as AIR objects rather than strings.
        FREObject[] freArgs = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            freArgs[i] = AirHost.toFRE(args[i], false);
        }
        // The handler is picked from the function table by its simple class name, so a handler
        // class must be passed, not an instance.
        FREObject result = AirHost.byHandler(context.getFunctions(), handler.getSimpleName()).call(context, freArgs);
        // Every test here asserts true, including the ones that send too few arguments or the
        // wrong types.
        return result.getAsBool();
    }

    private String sdkLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DralatecTraceback");
        // Returns null when nothing was logged under the tag; tests rely on that null to show the
        // SDK was never reached.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private long errorsLogged() {
        // Counts ERROR entries across all tags, not just the SDK tag.
        return ShadowLog.getLogs().stream().filter(item -> item.type == Log.ERROR).count();
    }

    @Test
    public void initializesWithSecretTestModeAndVersionCheck() throws Exception {
        // Arguments map in order to appKey, testMode and validateVersions: true gives
        // testMode=true and false gives validateVersions=false.
        assertTrue(call(InitializeDralatecTracebackFunction.class, "secret", true, false));
        assertEquals("initialized: appKey=secret, userId=null, testMode=true, validateVersions=false", sdkLog());
    }

    @Test
    public void initializesWithUserId() throws Exception {
        // Here the user id comes second, then testMode=false and validateVersions=true.
        assertTrue(call(InitializeDralatecTracebackWithUserIdFunction.class, "secret", "player-1", false, true));
        assertEquals("initialized: appKey=secret, userId=player-1, testMode=false, validateVersions=true", sdkLog());
    }

    @Test
    public void initializesWithConfigObject() throws Exception {
        assertTrue(call(initializeWithDralatecConfig.class, "secret",
                new JSONObject("{\"testMode\":true,\"userId\":\"player-2\",\"validateVersions\":true}")));
        assertEquals("initialized: appKey=secret, userId=player-2, testMode=true, validateVersions=true", sdkLog());

        // A JSON null userId is expected to come out as userId=null, not as the string "null".
        assertTrue(call(initializeWithDralatecConfig.class, "secret",
                new JSONObject("{\"testMode\":false,\"userId\":null,\"validateVersions\":false}")));
        assertEquals("initialized: appKey=secret, userId=null, testMode=false, validateVersions=false", sdkLog());
    }

    @Test
    public void changesUserId() throws Exception {
        assertTrue(call(ChangeUserIdFunction.class, "player-3"));
        assertEquals("userId=player-3", sdkLog());
    }

    @Test
    public void addsExtraUserId() throws Exception {
        assertTrue(call(AddExtraUserIdFunction.class, "extra-7"));
        // The regex allows earlier ids in the list but requires extra-7 to be the last one.
        assertTrue(sdkLog().matches("extraUserIds=\\[.*extra-7]"));
    }

    @Test
    public void setsUserConsent() throws Exception {
        assertTrue(call(SetUserConsentFunction.class, false));
        assertEquals("userConsent=false", sdkLog());
    }

    @Test
    public void switchesDebugLogging() throws Exception {
        // With debug off the next SDK call logs nothing, so sdkLog stays null; turning it back on
        // lets userId=loud appear.
        assertTrue(call(SetDebugFunction.class, false));
        call(ChangeUserIdFunction.class, "quiet");
        assertEquals(null, sdkLog());

        assertTrue(call(SetDebugFunction.class, true));
        call(ChangeUserIdFunction.class, "loud");
        assertEquals("userId=loud", sdkLog());
    }

    @Test
    public void addsAndRemovesTags() throws Exception {
        assertTrue(call(AddTagsFunction.class, new JSONArray("[\"whale\",\"beta\"]")));
        // Tags keep their insertion order, so whale and beta end the list, and after beta is
        // removed whale is last.
        assertTrue(sdkLog().matches("tags=\\[.*whale, beta]"));

        assertTrue(call(RemoveTagsFunction.class, new JSONArray("[\"beta\"]")));
        assertTrue(sdkLog().matches("tags=\\[.*whale]"));
    }

    @Test
    public void tooFewArgumentsAreLoggedAndStillReturnTrue() throws Exception {
        // Each of these four calls has too few arguments, which yields exactly four ERROR entries.
        assertTrue(call(InitializeDralatecTracebackFunction.class, "secret"));
        assertTrue(call(InitializeDralatecTracebackWithUserIdFunction.class, "secret", "player-1"));
        assertTrue(call(initializeWithDralatecConfig.class, "secret"));
        assertTrue(call(SetDebugFunction.class));
        assertEquals(4, errorsLogged());
        assertEquals(null, sdkLog());
    }

    @Test
    public void wrongTypesAreLoggedWithoutChangingTheSdk() throws Exception {
        // A string for a boolean, a string for testMode, and a config holding only userId each
        // count as one error, three in all.
        assertTrue(call(SetUserConsentFunction.class, "yes"));
        assertTrue(call(initializeWithDralatecConfig.class, "secret", new JSONObject("{\"testMode\":\"on\"}")));
        assertTrue(call(initializeWithDralatecConfig.class, "secret", new JSONObject("{\"userId\":\"cfg-user\"}")));
        assertEquals(3, errorsLogged());
        assertEquals(null, sdkLog());
    }

    @Test
    public void emptyTagArrayChangesNothing() throws Exception {
        assertTrue(call(AddTagsFunction.class, new JSONArray()));
        assertTrue(call(RemoveTagsFunction.class, new JSONArray()));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DralatecTraceback");
        // Both calls must log a message, or `get(1)` throws; equal messages show the tag list did
        // not change.
        assertEquals(logs.get(0).msg, logs.get(1).msg);
        assertEquals(0, errorsLogged());
    }
}
