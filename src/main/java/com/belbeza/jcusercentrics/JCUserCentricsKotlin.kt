/*
 * Wraps the Usercentrics consent SDK behind Closure callbacks and plain data, so results can cross
 * into code that only handles maps, lists, strings, ints and booleans. initialize starts the SDK
 * with options taken from a key-value map. Most other methods act on the SDK through
 * Usercentrics.getInstance(), while the two banner methods build a new UsercentricsBanner on the
 * stored activity. Results that arrive asynchronously are converted by the private mapping methods
 * before being passed to asyncInvoke.
 */
package com.belbeza.jcusercentrics

import android.app.Activity
import com.mivofen.ane.Closure
import com.mivofen.ane.Extension
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.UsercentricsUserInteraction
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

/**
 * Calls the consent SDK for JCUsercentrics and turns its results into plain maps and lists.
 */
class JCUserCentricsKotlin(private val activity: Activity) {

    /**
     * Sets only the options whose keys are present, so absent keys leave the SDK defaults in
     * place; string options go through toString, so a numeric version 5 becomes "5".
     */
    fun initialize(options: Map<String, Any?>) {
        Extension.debug("Initializing Usercentrics with options: $options")
        val ucOptions = UsercentricsOptions()
        if (options.containsKey(UC_OPTION_RULESET_ID)) ucOptions.setRuleSetId(options.getValue(UC_OPTION_RULESET_ID).toString())
        if (options.containsKey(UC_OPTION_SETTINGS_ID)) ucOptions.setSettingsId(options.getValue(UC_OPTION_SETTINGS_ID).toString())
        if (options.containsKey(UC_OPTION_DEFAULT_LANG)) ucOptions.setDefaultLanguage(options.getValue(UC_OPTION_DEFAULT_LANG).toString())
        if (options.containsKey(UC_OPTION_VERSION)) ucOptions.setVersion(options.getValue(UC_OPTION_VERSION).toString())
        // These are casts, not conversions: timeoutMillis must already be a Long, loggerLevel an
        // Int and consentMediation a Boolean, or a ClassCastException is thrown before the SDK is
        // initialized.
        if (options.containsKey(UC_OPTION_TIMEOUT_MS)) ucOptions.setTimeoutMillis((options.getValue(UC_OPTION_TIMEOUT_MS) as Long))
        if (options.containsKey(UC_OPTION_LOGGER_LVL)) ucOptions.setLoggerLevel(getUcLoggerLevel(options.getValue(UC_OPTION_LOGGER_LVL) as Int))
        if (options.containsKey(UC_OPTION_CONSENT_MEDIATION)) ucOptions.setConsentMediation((options.getValue(UC_OPTION_CONSENT_MEDIATION) as Boolean))

        Usercentrics.initialize(activity, ucOptions)
    }

    /**
     * On success the closure gets the map from mapUcReadyResult; on failure the error is logged
     * and only its message string is passed on.
     */
    fun isReady(onSuccess: Closure, onFailure: Closure) {
        Usercentrics.isReady(onSuccess = { status ->
            onSuccess.asyncInvoke(mapUcReadyResult(status))
        }, onFailure = { error ->
            Extension.warn("isReady error: $error")
            onFailure.asyncInvoke(error.message)
        })
    }

    /**
     * A new banner is created on every call; a null response is logged and forwarded as null, so
     * the receiver must handle both null and the map from mapUserResponse.
     */
    fun showFirstLayer(onResponse: Closure) {
        UsercentricsBanner(activity).showFirstLayer { userResponse ->
            if (userResponse != null) {
                onResponse.asyncInvoke(mapUserResponse(userResponse))
            } else {
                Extension.warn("showFirstLayer error: missing userResponse")
                onResponse.asyncInvoke(null)
            }
        }
    }

    /**
     * Same contract as showFirstLayer, with the second-layer banner.
     */
    fun showSecondLayer(onResponse: Closure) {
        UsercentricsBanner(activity).showSecondLayer { userResponse ->
            if (userResponse != null) {
                onResponse.asyncInvoke(mapUserResponse(userResponse))
            } else {
                Extension.warn("showSecondLayer error: missing userResponse")
                onResponse.asyncInvoke(null)
            }
        }
    }

    /**
     * Only the tcString is forwarded; the rest of the TCF data is dropped.
     */
    fun getTCString(onAvailable: Closure) {
        Usercentrics.getInstance().getTCFData { tcfData ->
            onAvailable.asyncInvoke(tcfData.tcString)
        }
    }

    fun reset() {
        Usercentrics.reset()
    }

    fun shouldCollectConsent(): Boolean {
        return Usercentrics.getInstance().shouldCollectConsent()
    }

    /**
     * Produces the same list shape as the "consents" entry of the ready and response maps.
     */
    fun getConsents(): List<Map<String, Any?>> {
        return listUcConsents(Usercentrics.getInstance().consents)
    }

    fun getControllerId(): String {
        return Usercentrics.getInstance().controllerId
    }

    /**
     * Reports results in the same shapes as isReady: a ready-status map on success, the error
     * message on failure.
     */
    fun restoreUserSession(controllerId: String, onSuccess: Closure, onFailure: Closure) {
        Usercentrics.getInstance().restoreUserSession(
            controllerId = controllerId,
            onSuccess = { status ->
                onSuccess.asyncInvoke(mapUcReadyResult(status))
            },
            onFailure = { error ->
                Extension.warn("restoreUserSession error: $error")
                onFailure.asyncInvoke(error.message)
            }
        )
    }

    fun getUserSessionData(): String? {
        return Usercentrics.getInstance().userSessionData
    }

    /**
     * The success closure is invoked with no arguments; failure forwards the error message after
     * logging it.
     */
    fun changeLanguage(language: String, onSuccess: Closure, onFailure: Closure) {
        Usercentrics.getInstance().changeLanguage(language, {
            onSuccess.asyncInvoke()
        }, {
            Extension.warn("changeLanguage error: $it")
            onFailure.asyncInvoke(it.message)
        })
    }

    /**
     * toString turns whatever the SDK holds for the variant into a String.
     */
    fun getABTestingVariant(): String {
        return Usercentrics.getInstance().aBTestingVariant.toString()
    }

    fun setABTestingVariant(variantName: String) {
        Usercentrics.getInstance().aBTestingVariant = variantName
    }

    // Mapping methods

    private fun mapUcReadyResult(status: UsercentricsReadyStatus): Map<String, Any?> {
        // Keys: "shouldCollectConsent" and "consents", the latter a list of per-service maps.
        val result: MutableMap<String, Any?> = HashMap()
        result["shouldCollectConsent"] = status.shouldCollectConsent
        result["consents"] = listUcConsents(status.consents)
        return result
    }

    /**
     * Keeps the SDK's order, one map per consent; an empty input gives an empty list.
     */
    private fun listUcConsents(consents: List<UsercentricsServiceConsent>): List<Map<String, Any?>> {
        val result: MutableList<Map<String, Any?>> = ArrayList<Map<String, Any?>>()
        for (consent in consents) {
            result.add(mapUcConsent(consent))
        }
        return result
    }

    private fun mapUcConsent(consent: UsercentricsServiceConsent): Map<String, Any?> {
        // Copies four fields unchanged into a new HashMap under fixed string keys.
        val result: MutableMap<String, Any?> = HashMap()
        result["templateId"] = consent.templateId
        result["status"] = consent.status
        result["dataProcessor"] = consent.dataProcessor
        result["version"] = consent.version
        return result
    }

    private fun mapUserResponse(response: UsercentricsConsentUserResponse): Map<String, Any?> {
        // The interaction is stored as an int code from getAS3UserInteractionEnum, not as the enum
        // itself.
        val result: MutableMap<String, Any?> = HashMap()
        result["consents"] = listUcConsents(response.consents)
        result["userInteraction"] = getAS3UserInteractionEnum(response.userInteraction)
        result["controllerId"] = response.controllerId
        return result
    }

    // ENUMs

    private fun getAS3UserInteractionEnum(userInteraction: UsercentricsUserInteraction): Int {
        // Matches on the enum constant's name: ACCEPT_ALL gives 2, and any name not listed gives
        // -1.
        return when(userInteraction.name) {
            "DENY_ALL" -> 0
            "GRANULAR" -> 1
            "ACCEPT_ALL" -> 2
            else -> -1
        }
    }

    private fun getUcLoggerLevel(as3LoggerLevel: Int): UsercentricsLoggerLevel {
        // Maps ints to SDK levels: for example, 2 gives WARNING, while 0, 4 or any negative value
        // gives NONE.
        return when (as3LoggerLevel) {
            1 -> UsercentricsLoggerLevel.ERROR
            2 -> UsercentricsLoggerLevel.WARNING
            3 -> UsercentricsLoggerLevel.DEBUG
            else -> UsercentricsLoggerLevel.NONE
        }
    }
}
