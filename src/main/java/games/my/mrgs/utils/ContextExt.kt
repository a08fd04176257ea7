/*
 * Reads which package installed the app, using InstallSourceInfo on Android R and later and the
 * deprecated PackageManager call before that; any exception is logged and yields null.
 */
package games.my.mrgs.utils

import android.content.Context
import android.os.Build
import games.my.mrgs.MRGSLog

@Suppress("DEPRECATION")
internal fun Context.getInstallerPackageName(): String? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            packageManager.getInstallerPackageName(packageName)
        }
    } catch (ex: Exception) {
        MRGSLog.error("getInstallerPackageName failed: ${ex.message}", ex)
        null
    }
}
