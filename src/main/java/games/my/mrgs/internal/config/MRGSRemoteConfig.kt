package games.my.mrgs.internal.config

/**
 * The config the server gives the app; the latest one is kept between runs.
 */
abstract class MRGSRemoteConfig {

    fun interface OnUpdateConfigListener {
        fun onConfigUpdated(config: MRGSConfig)
    }

    abstract val latestConfig: MRGSConfig?

    companion object {
        @JvmStatic
        val instance: MRGSRemoteConfig by lazy { RemoteConfigImpl() }
    }
}
