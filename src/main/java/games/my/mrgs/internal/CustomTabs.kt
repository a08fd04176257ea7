/*
 * Chooses the browser that should host a Custom Tab and launches the tab.
 * getCustomTabBrowserPackage returns one of three things: a package name, null when no Custom Tab
 * browser should be used, or the BROWSER_SYSTEM_CHOICE sentinel. The two launch functions treat
 * the sentinel as "let the system resolve" and otherwise pin the intent to the given package.
 * defaultDeeplinkScheme derives a URL scheme from the app's package name.
 */
package games.my.mrgs.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.app.ActivityCompat
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSLog

/**
 * Example: package com.example_game gives "mygms-com.example.game". A null or empty package name
 * fails the check with IllegalStateException on first access.
 */
internal val defaultDeeplinkScheme: String by lazy {
    val packageScheme = MRGSApplication.getInstance().packageName?.replace("_", ".")
    check(!packageScheme.isNullOrEmpty()) {
        "baseDeeplinkScheme cannot be null or empty"
    }
    "mygms-$packageScheme"
}

/**
 * When the package manager reports this system feature, getCustomTabBrowserPackage returns null
 * and no browser is chosen.
 */
private const val GOOGLE_PLAY_GAMES_ON_PC = "com.google.android.play.feature.HPE_EXPERIENCE"
const val BROWSER_SYSTEM_CHOICE = "games.my.mrgs.BROWSER_SYSTEM_CHOICE"

private val BROWSERS_PACKAGES = arrayOf(
    // Google Chrome
    "com.android.chrome", // Chrome: Stable
    "com.chrome.beta", // Chrome: Beta
    "com.chrome.dev", // Chrome: Dev
    // Samsung
    "com.sec.android.app.sbrowser", // Samsung Internet
    // Huawei
    "com.huawei.browser", // Huawei Internet Browser
    // Mozilla
    "org.mozilla.firefox", // Firefox
    "org.mozilla.firefox_beta", // Firefox (Beta)
    "org.mozilla.focus", // Firefox Focus
    "org.mozilla.fenix", // Firefox Nightly
    // Opera
    "com.opera.gx", // Opera GX
    "com.opera.browser", // Opera
    "com.opera.browser.beta", // Opera Beta
    "com.opera.mini.native", // Opera Mini
    "com.opera.mini.native.beta", // Opera Mini (Beta)
    // Brave
    "com.brave.browser", // Brave
    "com.brave.browser_beta", // Brave Beta
    "com.brave.browser_nightly", // Brave Nightly
    // Vivaldi
    "com.vivaldi.browser", // Vivaldi
    "com.vivaldi.browser.snapshot", // Vivaldi (Snapshot)
    "com.vivaldi.browser.automotive", // Vivaldi (Automotive)
    // Tor Browser
    "org.torproject.torbrowser", // Tor Browser
    "org.torproject.torbrowser_alpha", // Tor Browser Alpha
    // Ecosia
    "com.ecosia.android", // Ecosia
    // Xiaomi
    "com.mi.globalbrowser.mini", // Mint Browser
    // DuckDuckGo
    "com.duckduckgo.mobile.android", // DuckDuckGo
)

internal fun getCustomTabBrowserPackage(context: Context): String? {
    val pm = context.packageManager
    if (pm.hasSystemFeature(GOOGLE_PLAY_GAMES_ON_PC)) {
        return null
    }
    // CustomTabsClient.getPackageName returns a package from the given list that offers a Custom
    // Tabs service, or null.
    val defaultBrowserPackages = getDefaultBrowsers(context)
    MRGSLog.d("MRGS found installed browsers: ${defaultBrowserPackages.size}")
    val defaultBrowserCustomTabSupport = CustomTabsClient
        .getPackageName(context, defaultBrowserPackages)
    if (!defaultBrowserCustomTabSupport.isNullOrEmpty()) {
        MRGSLog.d("MRGSAuthentication, found default browser with custom tab: $defaultBrowserCustomTabSupport")
        return defaultBrowserCustomTabSupport
    }
    // Lists the package of every service that answers the Custom Tabs connection action, skipping
    // entries without service info.
    val array = pm.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0).mapNotNull { t ->
        t?.serviceInfo?.packageName
    }
    MRGSLog.d("MRGS found browsers with custom tab: $array")
    if (array.isNotEmpty()) {
        // Converting to a HashSet drops the array order, so when several listed browsers match,
        // the one returned follows hash iteration order.
        for (packageName in BROWSERS_PACKAGES.toHashSet()) {
            if (array.contains(packageName)) {
                MRGSLog.d("MRGS browser($packageName will be used")
                return packageName
            }
        }
    }
    // Reached when no listed package matched. If both lookups found nothing, null is returned;
    // otherwise the sentinel is returned, even when the only capable browsers are unlisted ones.
    if (defaultBrowserPackages.isEmpty() && array.isEmpty()) {
        MRGSLog.d("MRGS There are not browsers with custom tabs")
        return null
    }
    MRGSLog.d("MRGS no browsers were chosen, allow system anything.")
    return BROWSER_SYSTEM_CHOICE
}

private fun getDefaultBrowsers(context: Context): List<String> {
    val pm = context.packageManager
    // An http URI with an empty host matches activities registered as web browsers. With flags 0
    // the query returns every match, not only the user's default.
    val uri = Uri.fromParts("http", "", null)
    val intent = Intent()
        .setAction(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(uri)
    return pm.queryIntentActivities(intent, 0).mapNotNull { t ->
        t.activityInfo?.packageName
    }
}

/**
 * Returns false instead of throwing when no activity can handle the intent, for example when the
 * pinned package cannot handle it. The default argument leaves resolution to the system.
 */
internal fun launchCustomTab(context: Context, uri: Uri, browserPackage: String = BROWSER_SYSTEM_CHOICE): Boolean {
    // Use custom tabs intent
    val builder = CustomTabsIntent.Builder().build()
    builder.intent.data = uri
    if (browserPackage != BROWSER_SYSTEM_CHOICE) {
        builder.intent.setPackage(browserPackage)
    }
    try {
        ActivityCompat.startActivity(context, builder.intent, builder.startAnimationBundle)
        return true
    } catch (e: ActivityNotFoundException) {
        MRGSLog.error("launchCustomTab failed, cause: ", e)
    }
    return false
}

/**
 * Works like launchCustomTab, but the outcome is reported to the activity's onActivityResult under
 * requestCode.
 */
internal fun launchCustomTabForResult(
    activity: Activity,
    uri: Uri,
    requestCode: Int,
    browserPackage: String = BROWSER_SYSTEM_CHOICE
): Boolean {
    // Use custom tabs intent
    val builder = CustomTabsIntent.Builder().build()
    builder.intent.data = uri
    if (browserPackage != BROWSER_SYSTEM_CHOICE) {
        builder.intent.setPackage(browserPackage)
    }
    try {
        ActivityCompat.startActivityForResult(activity, builder.intent, requestCode, builder.startAnimationBundle)
        return true
    } catch (e: ActivityNotFoundException) {
        MRGSLog.error("launchCustomTabForResult failed, cause: ", e)
    }
    return false
}
