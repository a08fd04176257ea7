/*
 * Builds web loading objects for one bid from an AppComponent's graph. createWebFileLoader maps
 * the bid's folder under the default ads directory onto an internal-storage path handler. This
 * lets a WebViewAssetLoader serve that folder's files to an AptWebViewClient.
 * webFileLoaderProvider memoizes a WebLoaderFactory built from the component's application, ads
 * directory provider and bridge.
 */
package com.braviria.internal

import androidx.webkit.WebViewAssetLoader
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import java.io.File
import java.io.IOException

class WebFileLoaderFactory(
    val component: AppComponent,
    webLoaderModule: WebLoaderModule,
    fileLoaderSource: FileLoaderSource,
    val bidId: BidId,
) {
    @Throws(IOException::class)
    fun createWebFileLoader(): AptWebViewClient = component.let {
        val context = it.context
        val adsDir = AdsDirProvider.defaultAdsDir(it.coreModule, context)
        // requireNotNull throws IllegalArgumentException when the bid has no value. canonicalPath
        // below can throw IOException, which the @Throws declares.
        val adDir = File(adsDir, requireNotNull(bidId.value()))
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler(adDir.canonicalPath + File.separator, WebViewAssetLoader.InternalStoragePathHandler(context, adDir))
            .build()
        AptWebViewClient(assetLoader)
    }

    val webFileLoaderProvider = DoubleCheck.provider(
        WebLoaderFactory(
            component.applicationFactory,
            InstanceFactory.create(bidId),
            component.adsDirProvider,
            component.bridge,
        ),
    )
}
