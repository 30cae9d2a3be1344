// Stand-in for the consent SDK, which no registry serves here (see README): the consent banner,
// a dialog in the current language whose buttons record the user's choice.
package com.usercentrics.sdk

import android.app.AlertDialog
import android.content.Context
import com.usercentrics.sdk.models.settings.UsercentricsConsentType

class UsercentricsBanner(private val context: Context) {

    /** Accept all or deny all; a cancelled dialog answers null. */
    fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val sdk = Usercentrics.getInstance()
        AlertDialog.Builder(context)
            .setTitle(sdk.text("title"))
            .setMessage(sdk.text("message") + "\n" + sdk.consents.joinToString("\n") { it.dataProcessor })
            .setPositiveButton(sdk.text("acceptAll")) { _, _ ->
                callback(response(sdk, UsercentricsUserInteraction.ACCEPT_ALL, sdk.acceptAll(UsercentricsConsentType.EXPLICIT)))
            }
            .setNegativeButton(sdk.text("denyAll")) { _, _ ->
                callback(response(sdk, UsercentricsUserInteraction.DENY_ALL, sdk.denyAll(UsercentricsConsentType.EXPLICIT)))
            }
            .setOnCancelListener { callback(null) }
            .show()
    }

    /** A choice per service, saved as GRANULAR; a cancelled dialog answers null. */
    fun showSecondLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val sdk = Usercentrics.getInstance()
        val consents = sdk.consents
        val checked = consents.map { it.status }.toBooleanArray()
        AlertDialog.Builder(context)
            .setTitle(sdk.text("title"))
            .setMultiChoiceItems(consents.map { it.dataProcessor }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(sdk.text("save")) { _, _ ->
                val decisions = consents.indices.associate { consents[it].templateId to checked[it] }
                callback(response(sdk, UsercentricsUserInteraction.GRANULAR, sdk.saveDecisions(decisions, UsercentricsConsentType.EXPLICIT)))
            }
            .setOnCancelListener { callback(null) }
            .show()
    }

    private fun response(sdk: UsercentricsSDK, interaction: UsercentricsUserInteraction, consents: List<UsercentricsServiceConsent>) =
        UsercentricsConsentUserResponse(interaction, consents, sdk.controllerId)
}
