/*
 * Holds the parameters for demand-only interstitial and banner loads; each concrete class
 * validates itself by passing itself to the matching Validator. validate returns that validator's
 * IronSourceError, or null when the parameters pass.
 */
package com.ironsource.mediationsdk.demandOnly

import android.app.Activity
import com.ironsource.mediationsdk.logger.IronSourceError

internal interface LoadParameters: Validator {
    abstract class Abstract(val instanceId: String): LoadParameters {
        /**
         * Adm Params
         **/
        var adm: String? = null
        var isBidding = false
    }

    class DemandOnlyInterstitial(instanceId: String): Abstract(instanceId) {
        override fun validate(): IronSourceError? {
            // The let returns the first error early, so reaching the end means the validator found
            // nothing.
            Validator.InterstitialDemandOnly().validateLoadFunctionParams(this)?.let {
                return it
            }

            return null
        }
    }

    class DemandOnlyBanner(instanceId: String): Abstract(instanceId) {
        /* Banner Params */
        var activity: Activity? = null
        var banner: ISDemandOnlyBannerLayout? = null

        override fun validate(): IronSourceError? {
            // Same early-return pattern as the interstitial, using the banner validator on
            // activity and banner.
            Validator.BannerDemandOnly().validateLoadFunctionParams(this)?.let {
                return it
            }

            return null
        }
    }
}
