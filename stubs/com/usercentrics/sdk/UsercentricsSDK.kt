// Stand-in for the consent SDK, which no registry serves here (see README): the initialized
// instance, holding the chosen settings and the current user session.
package com.usercentrics.sdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import com.usercentrics.sdk.v2.settings.data.PublishedApp
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Decisions are saved only to shared preferences on this device, whereas the Usercentrics SDK also
 * sends them to its backend as consent records.
 */
class UsercentricsSDK internal constructor(context: Context, private val options: UsercentricsOptions) {
    private val prefs = preferences(context)
    private val settingsId: String
    private val settings: JSONObject
    private var session: JSONObject

    init {
        val all = JSONObject(javaClass.getResourceAsStream("settings.json")!!.bufferedReader().readText())
        settingsId = options.settingsIdOption ?: settingsOfRuleSet(all, options.ruleSetIdOption)
        settings = all.getJSONObject("settings").optJSONObject(settingsId)
            ?: throw UsercentricsError("Unknown settings id: $settingsId")
        options.versionOption?.let {
            if (it != settings.getString("version")) throw UsercentricsError("Settings $settingsId have no version $it")
        }
        options.defaultLanguageOption?.let {
            if (!hasLanguage(it)) throw UsercentricsError("Language $it is not available")
        }
        session = prefs.getString(CONTROLLER_ID, null)?.let { storedSession(it) } ?: newSession()
        Usercentrics.log(UsercentricsLoggerLevel.DEBUG, "settings $settingsId loaded, controller id $controllerId")
    }

    /** A rule set picks the settings of the device's country, or its default ones. */
    private fun settingsOfRuleSet(all: JSONObject, ruleSetId: String?): String {
        val ruleSet = all.getJSONObject("ruleSets").optJSONObject(ruleSetId ?: "")
            ?: throw UsercentricsError("Unknown rule set id: $ruleSetId")
        return ruleSet.optString(Locale.getDefault().country, ruleSet.getString("default"))
    }

    private fun hasLanguage(language: String): Boolean {
        val languages = settings.getJSONArray("languages")
        return (0 until languages.length()).any { languages.getString(it) == language }
    }

    private fun storedSession(controllerId: String): JSONObject? =
        prefs.getString(SESSION + controllerId, null)?.let { JSONObject(it) }
            ?.takeIf { it.getString("settingsId") == settingsId }

    private fun newSession(): JSONObject = JSONObject()
        .put("controllerId", UUID.randomUUID().toString().replace("-", ""))
        .put("settingsId", settingsId)
        .put("language", options.defaultLanguageOption ?: settings.getJSONArray("languages").getString(0))
        .put("created", System.currentTimeMillis())
        .put("consents", JSONObject())

    private fun saveSession() {
        session.put("updated", System.currentTimeMillis())
        prefs.edit().putString(CONTROLLER_ID, controllerId).putString(SESSION + controllerId, session.toString()).commit()
    }

    private val services: List<JSONObject>
        get() = settings.getJSONArray("services").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    internal val language: String
        get() = session.getString("language")

    internal fun text(key: String): String = settings.getJSONObject("texts").getJSONObject(language).getString(key)

    internal fun readyStatus() = UsercentricsReadyStatus(shouldCollectConsent(), consents)

    /** True until the user has chosen, and again once the settings' version moves on. */
    fun shouldCollectConsent(): Boolean =
        !session.has("interaction") || session.getString("version") != settings.getString("version")

    val consents: List<UsercentricsServiceConsent>
        get() = services.map {
            UsercentricsServiceConsent(
                it.getString("templateId"),
                session.getJSONObject("consents").optBoolean(it.getString("templateId")),
                it.getString("dataProcessor"),
                it.getString("version")
            )
        }

    val controllerId: String
        get() = session.getString("controllerId")

    val userSessionData: String
        get() = session.toString()

    var aBTestingVariant: String?
        get() = prefs.getString(AB_TESTING_VARIANT, null)
        set(value) {
            prefs.edit().putString(AB_TESTING_VARIANT, value).commit()
        }

    fun restoreUserSession(
        controllerId: String,
        onSuccess: (UsercentricsReadyStatus) -> Unit,
        onFailure: (UsercentricsError) -> Unit
    ) {
        // Only a session saved on this device under the same settings id is found, whereas the
        // Usercentrics SDK fetches the session from its backend, so a controller id from another
        // device works too.
        val restored = storedSession(controllerId)
        if (restored == null) {
            Usercentrics.mainHandler.post { onFailure(UsercentricsError("No session for controller id $controllerId")) }
            return
        }
        session = restored
        saveSession()
        val status = readyStatus()
        Usercentrics.mainHandler.post { onSuccess(status) }
    }

    fun changeLanguage(language: String, onSuccess: () -> Unit, onFailure: (UsercentricsError) -> Unit) {
        if (!hasLanguage(language)) {
            Usercentrics.mainHandler.post { onFailure(UsercentricsError("Language $language is not available")) }
            return
        }
        session.put("language", language)
        saveSession()
        Usercentrics.mainHandler.post { onSuccess() }
    }

    fun getCMPData(): UsercentricsCMPData {
        val apps = settings.getJSONArray("publishedApps")
        return UsercentricsCMPData(UsercentricsSettings((0 until apps.length()).map {
            PublishedApp(apps.getJSONObject(it).getString("bundleId"), apps.getJSONObject(it).getString("platform"))
        }))
    }

    fun denyAll(consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> =
        save(UsercentricsUserInteraction.DENY_ALL, services.associate { it.getString("templateId") to false }, consentType)

    /**
     * Internal here, so only the stub banner can call it, while in the Usercentrics SDK acceptAll
     * is public and apps call it directly.
     */
    internal fun acceptAll(consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> =
        save(UsercentricsUserInteraction.ACCEPT_ALL, services.associate { it.getString("templateId") to true }, consentType)

    internal fun saveDecisions(decisions: Map<String, Boolean>, consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> =
        save(UsercentricsUserInteraction.GRANULAR, decisions, consentType)

    private fun save(
        interaction: UsercentricsUserInteraction,
        decisions: Map<String, Boolean>,
        consentType: UsercentricsConsentType
    ): List<UsercentricsServiceConsent> {
        decisions.forEach { (templateId, status) -> session.getJSONObject("consents").put(templateId, status) }
        session.put("interaction", interaction.name).put("consentType", consentType.name)
            .put("version", settings.getString("version"))
        saveSession()
        Usercentrics.log(UsercentricsLoggerLevel.DEBUG, "$interaction ($consentType) saved for $controllerId")
        if (options.consentMediationOption) {
            consents.forEach {
                Usercentrics.log(UsercentricsLoggerLevel.DEBUG, "consent mediation: ${it.dataProcessor} -> ${it.status}")
            }
        }
        return consents
    }

    fun getTCFData(callback: (TCFData) -> Unit) {
        val tcString = tcString()
        Usercentrics.mainHandler.post { callback(TCFData(tcString)) }
    }

    /**
     * The TCF v2 core string of the current choices: the consented services' IAB vendors and
     * purposes, base64url-encoded without padding.
     */
    private fun tcString(): String {
        val consented = services.filter { session.getJSONObject("consents").optBoolean(it.getString("templateId")) }
        val vendors = consented.filter { it.has("vendorId") }.map { it.getInt("vendorId") }.toSet()
        val purposes = consented.flatMap { s -> s.optJSONArray("purposes")?.let { p -> (0 until p.length()).map { p.getInt(it) } } ?: emptyList() }.toSet()
        val maxVendorId = vendors.maxOrNull() ?: 0
        val bits = StringBuilder()
        fun write(value: Long, length: Int) {
            for (i in length - 1 downTo 0) bits.append(if (value shr i and 1L == 1L) '1' else '0')
        }
        fun writeLetters(letters: String) = letters.uppercase(Locale.ROOT).forEach { write((it - 'A').toLong(), 6) }
        write(2, 6)
        write(session.getLong("created") / 100, 36)
        write(session.optLong("updated", session.getLong("created")) / 100, 36)
        write(settings.getLong("cmpId"), 12)
        write(settings.getLong("cmpVersion"), 12)
        write(1, 6)
        writeLetters(language)
        write(settings.getLong("vendorListVersion"), 12)
        write(4, 6)
        write(1, 1)
        write(0, 1)
        // Special feature opt-ins, purpose legitimate interests, vendor legitimate interests and
        // publisher restrictions are all written as zero in this stub, whereas the Usercentrics
        // SDK encodes the user's choices for them.
        write(0, 12)
        for (purpose in 1..24) write(if (purpose in purposes) 1 else 0, 1)
        write(0, 24)
        write(0, 1)
        writeLetters("AA")
        write(maxVendorId.toLong(), 16)
        write(0, 1)
        for (vendor in 1..maxVendorId) write(if (vendor in vendors) 1 else 0, 1)
        write(0, 16)
        write(0, 1)
        write(0, 12)
        while (bits.length % 8 != 0) bits.append('0')
        val bytes = ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    internal companion object {
        private const val CONTROLLER_ID = "controllerId"
        private const val SESSION = "session."
        private const val AB_TESTING_VARIANT = "abTestingVariant"

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("usercentrics", Context.MODE_PRIVATE)
    }
}
