// Stand-in for the consent SDK, which no registry serves here (see README).
package com.usercentrics.sdk.models.settings

enum class UsercentricsConsentType {
    EXPLICIT,
    IMPLICIT
}
