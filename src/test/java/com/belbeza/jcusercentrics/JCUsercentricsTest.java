/*
 * Drives the consent extension through its AIR function table as the runtime would, with a
 * Robolectric activity as the host. Asynchronous answers arrive as status events whose code is the
 * callback id the test passed and whose level is the JSON text of the argument list. setUp stores
 * these events in a map, and callback idles the main looper until its id appears. Each test
 * resets, initializes with a settings id and waits on isReady. It then opens dialogs, clicks
 * buttons and compares consent statuses written as strings of ones and zeros, one character per
 * service.
 */
package com.belbeza.jcusercentrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.belbeza.examples.AirHost;
import com.mivofen.ane.Extension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JCUsercentricsTest {

    /**
     * Maps callback id to the JSON text of its arguments; callback removes an entry when it reads
     * it, so the same id can be awaited again.
     */
    private final Map<String, String> events = new HashMap<>();
    private FREContext context;

    @Before
    public void setUp() throws Exception {
        // Records every event the extension dispatches, keyed by code; a later event with the same
        // code overwrites one not yet read.
        FREContext.setHost(Robolectric.buildActivity(Activity.class).setup().get(),
                (context, code, level) -> events.put(code, level));
        context = new Extension().createContext(JCUsercentrics.class.getName());
        // Resetting first makes each test begin with no saved choices, so shouldCollectConsent
        // starts out true.
        call("reset");
    }

    /** Calls a function of the table as the AIR runtime does; JSON objects go as JSON text. */
    private FREObject call(String name, Object... args) throws Exception {
        FREObject[] freArgs = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            freArgs[i] = AirHost.toFRE(args[i], true);
        }
        // Looks the function up by name in the context's table and invokes it with the converted
        // arguments; its return value is what the AIR side would receive.
        return context.getFunctions().get(name).call(context, freArgs);
    }

    /** The arguments of the callback with this id, once the main thread has run it. */
    private JSONArray callback(String id) throws Exception {
        // Tries up to 250 rounds of idling the main looper and sleeping 20 ms, about five seconds
        // in all, before the assertion below fails.
        for (int i = 0; i < 250 && !events.containsKey(id); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no callback " + id, events.containsKey(id));
        return new JSONArray(events.remove(id));
    }

    private JSONObject ready(String options) throws Exception {
        // initialize returns at once; isReady takes the success and failure callback ids and
        // answers on exactly one of them.
        call("initialize", new JSONObject(options));
        call("isReady", "ready", "failed");
        // The first argument of the ready callback is the status object carrying
        // shouldCollectConsent and the consents list.
        return callback("ready").getJSONObject(0);
    }

    private JSONObject firstLayer(int button) throws Exception {
        call("showFirstLayer", "response");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        return callback("response").getJSONObject(0);
    }

    private JSONArray consents() throws Exception {
        return new JSONArray(call("getConsents").getAsString());
    }

    /**
     * Turns the status flags into a string, e.g. three services with only the second granted give
     * "010".
     */
    private String statuses(JSONArray consents) throws Exception {
        StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < consents.length(); i++) {
            statuses.append(consents.getJSONObject(i).getBoolean("status") ? '1' : '0');
        }
        return statuses.toString();
    }

    private String controllerId() throws Exception {
        return call("getControllerId").getAsString();
    }

    @Test
    public void initializeAppliesEachOption() throws Exception {
        // The device's country (US) is not in the rule set, which gives its default settings.
        JSONObject status = ready("{\"rulesetId\":\"game-rules\",\"defaultLanguage\":\"en\",\"version\":\"1.0.0\","
                + "\"timeoutMillis\":10000000000,\"loggerLevel\":3,\"consentMediation\":true}");
        assertEquals(1, status.getJSONArray("consents").length());
        assertFalse(call("isCmpRegion").getAsBool());
        // With consentMediation on, denying all logs one line per mediated service; the last line
        // is checked.
        call("denyAllConsents");
        assertEquals("consent mediation: Crash Reporting -> false",
                ShadowLog.getLogsForTag("Usercentrics").get(ShadowLog.getLogsForTag("Usercentrics").size() - 1).msg);

        // An unknown version and a language the settings lack each fail the readiness check with
        // their own message.
        call("initialize", new JSONObject("{\"settingsID\":\"game-eu\",\"version\":\"9.9.9\"}"));
        call("isReady", "ready", "failed");
        assertEquals("Settings game-eu have no version 9.9.9", callback("failed").getString(0));
        call("initialize", new JSONObject("{\"settingsID\":\"game-eu\",\"defaultLanguage\":\"fr\"}"));
        call("isReady", "ready", "failed");
        assertEquals("Language fr is not available", callback("failed").getString(0));
    }

    @Test
    public void isReadyReportsTheStatusOrTheFailure() throws Exception {
        // A fresh session must collect consent and starts with all three services off.
        JSONObject status = ready("{\"settingsID\":\"game-eu\"}");
        assertTrue(status.getBoolean("shouldCollectConsent"));
        assertEquals("000", statuses(status.getJSONArray("consents")));
        assertEquals("HkocEodjb7", status.getJSONArray("consents").getJSONObject(0).getString("templateId"));

        call("initialize", new JSONObject("{\"settingsID\":\"no-such-settings\"}"));
        call("isReady", "ready", "failed");
        assertEquals("Unknown settings id: no-such-settings", callback("failed").getString(0));
    }

    @Test
    public void firstLayerAcceptsAll() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        JSONObject response = firstLayer(AlertDialog.BUTTON_POSITIVE);
        // userInteraction codes seen in these tests: 2 after accepting all, 0 after denying all, 1
        // after a saved second-layer choice.
        assertEquals(2, response.getInt("userInteraction"));
        assertEquals("111", statuses(response.getJSONArray("consents")));
        assertEquals(controllerId(), response.getString("controllerId"));
    }

    @Test
    public void firstLayerDeniesAll() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        JSONObject response = firstLayer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, response.getInt("userInteraction"));
        assertEquals("000", statuses(response.getJSONArray("consents")));
    }

    @Test
    public void secondLayerSavesAChoicePerService() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        call("showSecondLayer", "response");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the second service in the list before saving, giving "010" both in the response
        // and later in getConsents.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject response = callback("response").getJSONObject(0);
        assertEquals(1, response.getInt("userInteraction"));
        assertEquals("010", statuses(response.getJSONArray("consents")));
        assertEquals("010", statuses(consents()));
    }

    @Test
    public void cancelledBannerAnswersNull() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        call("showFirstLayer", "response");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling the banner answers the callback with a single null argument.
        assertTrue(callback("response").isNull(0));
    }

    @Test
    public void tcStringFollowsTheChoices() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        call("getTCString", "tc");
        String before = callback("tc").getString(0);
        firstLayer(AlertDialog.BUTTON_POSITIVE);
        call("getTCString", "tc");
        String after = callback("tc").getString(0);
        // The string is at least 20 characters of letters, digits, underscore and hyphen, and it
        // changes once a choice is made.
        assertTrue(after.matches("[A-Za-z0-9_-]{20,}"));
        assertNotEquals(before, after);
    }

    @Test
    public void resetForgetsTheChoices() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        String controllerId = controllerId();
        firstLayer(AlertDialog.BUTTON_POSITIVE);
        call("reset");
        // After reset the saved choice is gone, consent is needed again and a new controller id is
        // issued.
        assertTrue(ready("{\"settingsID\":\"game-eu\"}").getBoolean("shouldCollectConsent"));
        assertNotEquals(controllerId, controllerId());
    }

    @Test
    public void shouldCollectConsentUntilAChoice() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        assertTrue(call("shouldCollectConsent").getAsBool());
        firstLayer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(call("shouldCollectConsent").getAsBool());
    }

    @Test
    public void consentsListEachService() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        // Index 2 is the third service; its template id, processor name, version and status all
        // come from the settings.
        JSONObject consent = consents().getJSONObject(2);
        assertEquals("BJz7qNsdj-7", consent.getString("templateId"));
        assertEquals("Crash Reporting", consent.getString("dataProcessor"));
        assertEquals("1.2.0", consent.getString("version"));
        assertFalse(consent.getBoolean("status"));
    }

    @Test
    public void controllerIdStaysAcrossStarts() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        String controllerId = controllerId();
        firstLayer(AlertDialog.BUTTON_POSITIVE);
        // Initializing again with the same settings after a choice keeps the same controller id.
        ready("{\"settingsID\":\"game-eu\"}");
        assertEquals(controllerId, controllerId());
    }

    @Test
    public void restoresASessionByControllerId() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        String euSession = controllerId();
        firstLayer(AlertDialog.BUTTON_POSITIVE);
        // Switching to other settings and back starts a new session, so the earlier controller id
        // has to be restored explicitly.
        ready("{\"settingsID\":\"game-world\"}");
        call("denyAllConsents");
        ready("{\"settingsID\":\"game-eu\"}");
        assertNotEquals(euSession, controllerId());

        call("restoreUserSession", euSession, "restored", "failed");
        JSONObject status = callback("restored").getJSONObject(0);
        // Restoring brings back the three granted choices, so consent need not be collected again.
        assertFalse(status.getBoolean("shouldCollectConsent"));
        assertEquals("111", statuses(status.getJSONArray("consents")));
        assertEquals(euSession, controllerId());

        // An unknown id fails with a message that names it.
        call("restoreUserSession", "unknown", "restored", "failed");
        assertEquals("No session for controller id unknown", callback("failed").getString(0));
    }

    @Test
    public void sessionDataHoldsTheChoices() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        firstLayer(AlertDialog.BUTTON_POSITIVE);
        // Session data is JSON text with the controllerId and a consents object that maps each
        // template id to its status.
        JSONObject session = new JSONObject(call("getUserSessionData").getAsString());
        assertEquals(controllerId(), session.getString("controllerId"));
        assertTrue(session.getJSONObject("consents").getBoolean("S1_9Vsuj-Q"));
    }

    @Test
    public void changesLanguageOfTheBanner() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        call("changeLanguage", "de", "changed", "failed");
        // A successful language change answers with an empty argument list.
        assertEquals(0, callback("changed").length());
        call("showFirstLayer", "response");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alle akzeptieren",
                ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText());

        call("changeLanguage", "fr", "changed", "failed");
        assertEquals("Language fr is not available", callback("failed").getString(0));
    }

    @Test
    public void setsAndReadsTheABTestingVariant() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        call("setABTestingVariant", "variant-b");
        assertEquals("variant-b", call("getABTestingVariant").getAsString());
    }

    @Test
    public void cmpRegionComesFromTheFirstPublishedApp() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        // The region flag follows the settings: true with game-eu, false after initializing with
        // game-world.
        assertTrue(call("isCmpRegion").getAsBool());
        ready("{\"settingsID\":\"game-world\"}");
        assertFalse(call("isCmpRegion").getAsBool());
    }

    @Test
    public void deniesAllConsents() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        firstLayer(AlertDialog.BUTTON_POSITIVE);
        call("denyAllConsents");
        assertEquals("000", statuses(consents()));
        assertFalse(call("shouldCollectConsent").getAsBool());
    }

    @Test
    public void optionTypesFollowTheirRules() throws Exception {
        // timeoutMillis must arrive as a Long: a value that fits an int fails the initialization.
        call("initialize", new JSONObject("{\"settingsID\":\"game-eu\",\"timeoutMillis\":5000}"));
        call("isReady", "ready", "failed");
        // Such a failure only surfaces at the isReady step, as not initialized.
        assertEquals("Usercentrics is not initialized", callback("failed").getString(0));

        // Logger level codes: 1 logs errors only, 3 debug too, anything else nothing.
        ready("{\"settingsID\":\"game-eu\",\"loggerLevel\":1}");
        // Level 1 logs nothing on success, while the failed initialization below logs at ERROR.
        assertTrue(ShadowLog.getLogsForTag("Usercentrics").isEmpty());
        call("initialize", new JSONObject("{\"settingsID\":\"missing\",\"loggerLevel\":1}"));
        call("isReady", "ready", "failed");
        callback("failed");
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Usercentrics").get(0).type);
        ShadowLog.clear();
        // The log was cleared just before, so an empty list below means the failure with code 7
        // logged nothing at all.
        ready("{\"settingsID\":\"game-eu\",\"loggerLevel\":7}");
        call("initialize", new JSONObject("{\"settingsID\":\"missing\",\"loggerLevel\":7}"));
        call("isReady", "ready", "failed");
        callback("failed");
        assertTrue(ShadowLog.getLogsForTag("Usercentrics").isEmpty());
    }

    @Test
    public void argumentsAndResultsAreConverted() throws Exception {
        ready("{\"settingsID\":\"game-eu\"}");
        // Booleans and strings come back as ActionScript values, lists as JSON text, void as null.
        assertTrue(call("shouldCollectConsent").getAsBool());
        assertEquals(3, new JSONArray(call("getConsents").getAsString()).length());
        assertNull(call("setABTestingVariant", "a"));
        // A map argument that is not JSON text, or a missing argument, is logged and answers null.
        int warnings = ShadowLog.getLogsForTag("ANE").size();
        assertNull(call("initialize", "not json"));
        assertNull(call("restoreUserSession"));
        assertEquals(warnings + 2, ShadowLog.getLogsForTag("ANE").size());
    }
}
