/*
 * Exposes Usercentrics consent operations to the extension runtime, and each name the constructor
 * registers matches a public method here. Most methods forward straight to the Kotlin helper,
 * passing callback closures through for results that arrive later. The helper is created in
 * initContext from the host activity, so initContext must run before any forwarded call.
 * isCmpRegion and denyAllConsents instead call the Usercentrics singleton directly.
 */
package com.belbeza.jcusercentrics;

import android.util.Log;

import com.mivofen.ane.Closure;
import com.mivofen.ane.Context;
import com.mivofen.ane.ContextVersion;
import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.models.settings.UsercentricsConsentType;
import com.usercentrics.sdk.v2.settings.data.PublishedApp;

import java.util.List;
import java.util.Map;

public class JCUsercentrics extends Context {

	private static final String LOG_TAG = "JCUsercentrics";

	/**
	 * Null until initContext runs, yet every forwarding method dereferences it without a check.
	 */
	JCUserCentricsKotlin usercentricsKt;

	public JCUsercentrics() {
		super(ContextVersion.V2);
		generateResponseObject = true;

		registerFunction("initialize");
		registerFunction("isReady");
		registerFunction("showFirstLayer");
		registerFunction("showSecondLayer");
		registerFunction("getTCString");
		registerFunction("reset");
		registerFunction("shouldCollectConsent");
		registerFunction("getConsents");
		registerFunction("getControllerId");
		registerFunction("restoreUserSession");
		registerFunction("getUserSessionData");
		registerFunction("changeLanguage");
		registerFunction("getABTestingVariant");
		registerFunction("setABTestingVariant");
		registerFunction("isCmpRegion");
		registerFunction("denyAllConsents");
    }

	@Override
    protected void initContext() {
		// Built here rather than in the constructor, from the host activity.
		usercentricsKt = new JCUserCentricsKotlin(getActivity());
	}

    @Override
    public void dispose() {
		super.dispose();
    }
 
	public void initialize(Map<String, Object> args) {
		usercentricsKt.initialize(args);
	}

    public void isReady(Closure trueCallback, Closure falseCallback) {
        usercentricsKt.isReady(trueCallback, falseCallback);
    }

	public void showFirstLayer(Closure closure) {
		usercentricsKt.showFirstLayer(closure);
	}

	public void showSecondLayer(Closure closure) {
		usercentricsKt.showSecondLayer(closure);
	}

	public void getTCString(Closure trueCallback) {
		usercentricsKt.getTCString(trueCallback);
	}

	public void reset() {
		usercentricsKt.reset();
    }

	public Boolean shouldCollectConsent() {
		return usercentricsKt.shouldCollectConsent();
	}

	public List<Map<String, Object>> getConsents() {
		return usercentricsKt.getConsents();
	}

	public String getControllerId() {
		return usercentricsKt.getControllerId();
	}

	public void restoreUserSession(String controllerId, Closure successCallback, Closure errorCallback) {
		usercentricsKt.restoreUserSession(controllerId, successCallback, errorCallback);
	}

	public String getUserSessionData() {
		return usercentricsKt.getUserSessionData();
	}

    public void changeLanguage(String languageCode, Closure successCallback, Closure errorCallback) {
		usercentricsKt.changeLanguage(languageCode, successCallback, errorCallback);
    }
 
	public String getABTestingVariant() {
		return usercentricsKt.getABTestingVariant();
	}
 
	public void setABTestingVariant(String variantName) {
		usercentricsKt.setABTestingVariant(variantName);
	}

    /**
     * Works only from the cached CMP settings and never goes through the Kotlin helper.
     */
    public Boolean isCmpRegion() {
		try {
			// Any failure along this chain, such as a null settings object, lands in the catch
			// block below and gives false.
			List<PublishedApp> apps = Usercentrics.getInstance().getCMPData().getSettings().getPublishedApps();

			if (apps != null && !apps.isEmpty()) {
				// Only the first published app is checked, and its bundle id must equal the fixed
				// id exactly, with case-sensitive matching.
				return apps.get(0).getBundleId().equals("vj1EGtoA1MB4j3");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception fetching cmp data: " + e.getMessage());
		}

		// Reached on a null or empty app list or after an exception, so any failure reads as not a
		// CMP region.
		return false;
	}
	
	public void denyAllConsents() {
		// Records the denial as implicit consent, with no callback to report the outcome.
		Usercentrics.getInstance().denyAll(UsercentricsConsentType.IMPLICIT);
    }
}
