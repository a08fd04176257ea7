/*
 * Maps Unity's start settings to InitSettings and the core's start and mediation results back into
 * DTOs.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult

/**
 * The start settings Unity gives; user properties and consent are optional.
 */
class InitSettingsDto(
    val test: Boolean,
    val verbose: Boolean,
    val userProperties: UserPropertiesDto?,
    val consentInformation: ConsentInformationDto?,
) {
    /**
     * User properties and consent that Unity leaves out are passed on as null.
     */
    fun toInitSettings() = InitSettings(
        test = test,
        verbose = verbose,
        userProperties = userProperties?.toUserProperties(),
        consentInformation = consentInformation?.toConsentInformation(),
    )
}

/**
 * error is null on success.
 */
class InitResultDto(val success: Boolean, val error: String?)

class MediationResultDto(val mediation: String, val success: Boolean)

/**
 * A Failure's reason becomes the DTO's error. A Success leaves error null with success true.
 */
fun InitResult.toInitResultDto() = when (this) {
    is InitResult.Success -> InitResultDto(true, null)
    is InitResult.Failure -> InitResultDto(false, reason)
}

fun MediationResult.toMediationResultDto() = MediationResultDto(mediation, success)
