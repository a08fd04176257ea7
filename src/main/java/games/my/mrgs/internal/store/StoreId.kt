/*
 * Lists the known stores, each with a string id and its target platform.
 */
package games.my.mrgs.internal.store

import games.my.mrgs.MRGSPlatform

public enum class StoreId(public val id: String, public val targetPlatform: MRGSPlatform) {
    GOOGLE_PLAY_STORE("googlePlayStore", MRGSPlatform.ANDROID)
}
