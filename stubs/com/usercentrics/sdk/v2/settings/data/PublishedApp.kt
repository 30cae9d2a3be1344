// Stand-in for the consent SDK, which no registry serves here (see README).
package com.usercentrics.sdk.v2.settings.data

data class PublishedApp(val bundleId: String, val platform: String)
