package com.braviria.internal

/**
 * An object added to the ad's WebView under the JavaScript name className.
 */
internal abstract class ClientPlugin(val className: String)
