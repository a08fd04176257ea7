/*
 * The AdViewModel for web ads; it adds nothing to it. WebViewFragment creates it through a
 * factory.
 */
package com.braviria.internal

import android.app.Application
import java.io.File

internal class WebAdViewModel(
    application: Application,
    bidId: BidId,
    defaultAdsDir: File,
    useCase: AdUseCase
) : AdViewModel(application, bidId, defaultAdsDir, useCase)
