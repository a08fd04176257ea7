/*
 * Chooses the HTML agreement file and the localization to show, and checks that a named file
 * exists in the app's assets. findSuitableAgreementFile routes by show reason to the three
 * find*SuitableAgreementFile helpers. Each helper returns the caller's file name when it is
 * non-empty and a built-in default otherwise. The localization lookup depends on the device's
 * default Locale.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason

import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * This is the last fallback in findSuitableLocalization, used when neither the full locale tag nor
 * its language matches.
 */
internal const val DEFAULT_LOCALIZATION_LANGUAGE = "en"

internal fun findSuitableAgreementFile(params: MRGSGDPRShowParams,
                                       reason: MRGSGDPRShowReason,
                                       agreement: MRGSGDPRAgreement?,
                                       isAdvertisingAccepted: Boolean): String? {
    val withAdvertisingAgreement = params.withAdvertising()

    // An initial show under PIPA skips both the reason switch and the advertising flag. It returns
    // pipaInitialAgreementFile, or mrgspipa_advertising.html when that value is null or empty.
    if (reason == MRGSGDPRShowReason.INITIAL && agreement?.regulation == MRGSGDPRRegulation.PIPA) {
        return if (params.pipaInitialAgreementFile.isNullOrEmpty()) {
            "mrgspipa_advertising.html"
        } else {
            params.pipaInitialAgreementFile
        }
    }

    // Any reason other than the three listed returns null, so there is no file to show.
    return when (reason) {
        MRGSGDPRShowReason.INITIAL -> findInitialSuitableAgreementFile(params.initialAgreementFile, withAdvertisingAgreement)
        MRGSGDPRShowReason.VERSION_UPDATE -> {
            // The advertising variant is chosen only if advertising is requested and not yet
            // accepted. For example, withAdvertising true and accepted true gives false, which
            // selects the plain update file.
            val bringAdvertising = withAdvertisingAgreement && !isAdvertisingAccepted
            findUpdateSuitableAgreementFile(params.updateAgreementFile, bringAdvertising)
        }
        MRGSGDPRShowReason.PUBLISHER_UPDATE -> findPublisherSuitableAgreementFile(params.publisherUpdateFile)
        else -> null
    }
}

internal fun findInitialSuitableAgreementFile(initialFile: String?, withAdvertising: Boolean): String? {
    return when {
        !initialFile.isNullOrEmpty() -> initialFile
        withAdvertising -> "mrgsgdpr_advertising.html"
        else -> "mrgsgdpr.html"
    }
}

internal fun findUpdateSuitableAgreementFile(updateFile: String?, withAdvertising: Boolean): String? {
    return when {
        !updateFile.isNullOrEmpty() -> updateFile
        withAdvertising -> "mrgsgdpr_update_advertising.html"
        else -> "mrgsgdpr_update.html"
    }
}

internal fun findPublisherSuitableAgreementFile(publisherFile: String?): String? {
    return when {
        !publisherFile.isNullOrEmpty() -> publisherFile
        else -> "mrgsgdpr_publisher_update.html"
    }
}

/**
 * The lookup order is language-country (for example "de-DE", matched lower-cased), then language ("de"), then "en",
 * else null. When languages repeat, associateBy keeps the last entry.
 */
internal fun findSuitableLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
    val languageMap = localizations.associateBy { it.language }

    val currentLanguage = Locale.getDefault()
    // With Locale.getDefault() of German/Germany, the tag is "de-de". An empty country gives
    // "de-", and lookup then falls through to the plain language.
    val localizationLanguage = "${currentLanguage.language}-${currentLanguage.country}".lowercase()

    val suitableLocalization = languageMap[localizationLanguage]
        ?: languageMap[currentLanguage.language]

    return when {
        suitableLocalization != null -> {
            Log.w("MRGSGDPR", "Find localization for locale: $localizationLanguage")
            suitableLocalization
        }
        languageMap[DEFAULT_LOCALIZATION_LANGUAGE] != null -> {
            Log.w("MRGSGDPR", "Find localization for default language: $DEFAULT_LOCALIZATION_LANGUAGE")
            languageMap[DEFAULT_LOCALIZATION_LANGUAGE]
        }
        else -> {
            val cause = "neither for locale: $localizationLanguage nor for default language: $DEFAULT_LOCALIZATION_LANGUAGE"
            Log.w("MRGSGDPR", "Couldn't find localization $cause")
            null
        }
    }
}

@Throws(IllegalStateException::class, IOException::class)
internal fun Context.checkAssets(pathname: String) {
    val file = File(pathname)
    // The parent directory is listed inside assets, or the root when the path has no parent, and
    // only the file name is compared. For example, "html/a.html" looks for "a.html" under "html".
    // A null listing or a missing name throws IllegalStateException.
    val assetFiles = this.assets.list(file.parent ?: "")
        ?: throw IllegalStateException("assets list is null.")
    val shouldContainFile = file.name
    if (!assetFiles.contains(shouldContainFile)) {
        throw IllegalStateException(" Couldn't find file in assets: $pathname")
    }
}
