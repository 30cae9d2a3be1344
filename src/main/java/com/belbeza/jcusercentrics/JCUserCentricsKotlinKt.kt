/*
 * Defines the option keys that JCUserCentricsKotlin.initialize looks up in its map; JvmName fixes
 * the name of the class Java sees for them.
 */
@file:JvmName("JCUserCentricsKotlinKt")

package com.belbeza.jcusercentrics

internal const val UC_OPTION_RULESET_ID = "rulesetId"

internal const val UC_OPTION_SETTINGS_ID = "settingsID"

internal const val UC_OPTION_DEFAULT_LANG = "defaultLanguage"

internal const val UC_OPTION_VERSION = "version"

internal const val UC_OPTION_TIMEOUT_MS = "timeoutMillis"

internal const val UC_OPTION_LOGGER_LVL = "loggerLevel"

internal const val UC_OPTION_CONSENT_MEDIATION = "consentMediation"
