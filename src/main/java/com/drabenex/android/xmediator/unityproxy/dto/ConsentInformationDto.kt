/*
 * Converts consent field by field in both directions. Null values pass through unchanged, so an
 * unset value stays unset.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ConsentInformation

/**
 * Consent as Unity gives it; null means not set.
 */
class ConsentInformationDto(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
) {
    fun toConsentInformation() = ConsentInformation(hasUserConsent, doNotSell, isChildDirected)

    companion object {
        fun from(consent: ConsentInformation) =
            ConsentInformationDto(consent.hasUserConsent, consent.doNotSell, consent.isChildDirected)
    }
}
