/*
 * Enumerates five internal SDK state error kinds, each a plain constant.
 */
package com.ironsource.mediationsdk

internal enum class SDKStateError {
    SDKNotInitiatedForAdUnitError,
    SDKNotInitiatedError,
    SDKNotInitiatedForAdUnitInDemandOnlyModeError,
    SDKInitFailedError,
    SDKInitInProgressMore15SecError
}
