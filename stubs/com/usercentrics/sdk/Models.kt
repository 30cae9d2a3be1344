// Stand-in for the consent SDK, which no registry serves here (see README): its options, results
// and errors.
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel
import com.usercentrics.sdk.v2.settings.data.PublishedApp

class UsercentricsOptions {
    internal var ruleSetIdOption: String? = null
    internal var settingsIdOption: String? = null
    internal var defaultLanguageOption: String? = null
    internal var versionOption: String? = null
    internal var timeoutMillisOption: Long = 10_000
    internal var loggerLevelOption = UsercentricsLoggerLevel.NONE
    internal var consentMediationOption = false

    fun setRuleSetId(ruleSetId: String) { ruleSetIdOption = ruleSetId }
    fun setSettingsId(settingsId: String) { settingsIdOption = settingsId }
    fun setDefaultLanguage(language: String) { defaultLanguageOption = language }
    fun setVersion(version: String) { versionOption = version }
    fun setTimeoutMillis(timeoutMillis: Long) { timeoutMillisOption = timeoutMillis }
    fun setLoggerLevel(loggerLevel: UsercentricsLoggerLevel) { loggerLevelOption = loggerLevel }
    fun setConsentMediation(enabled: Boolean) { consentMediationOption = enabled }
}

class UsercentricsError(override val message: String) : Exception(message)

enum class UsercentricsUserInteraction {
    ACCEPT_ALL,
    DENY_ALL,
    GRANULAR
}

data class UsercentricsServiceConsent(
    val templateId: String,
    val status: Boolean,
    val dataProcessor: String,
    val version: String
)

data class UsercentricsReadyStatus(
    val shouldCollectConsent: Boolean,
    val consents: List<UsercentricsServiceConsent>
)

data class UsercentricsConsentUserResponse(
    val userInteraction: UsercentricsUserInteraction,
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String
)

data class TCFData(val tcString: String)

class UsercentricsSettings(val publishedApps: List<PublishedApp>?)

class UsercentricsCMPData(val settings: UsercentricsSettings)
