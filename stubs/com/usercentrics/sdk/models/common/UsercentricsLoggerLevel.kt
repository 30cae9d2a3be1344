// Stand-in for the consent SDK, which no registry serves here (see README).
package com.usercentrics.sdk.models.common

enum class UsercentricsLoggerLevel {
    NONE,
    ERROR,
    WARNING,
    DEBUG
}
