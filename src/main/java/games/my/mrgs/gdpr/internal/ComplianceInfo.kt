/*
 * Holds one compliance response as typed fields, all read from the JSON once at construction. The
 * object itself stays available as originalJson for keys that are not mapped here. Missing keys
 * fall back to defaults instead of throwing.
 */
package games.my.mrgs.gdpr.internal

import org.json.JSONObject

internal class ComplianceInfo(
    val originalJson: JSONObject,
) {
    val country: String = originalJson.optString("country")
    val city: String = originalJson.optString("city")
    /**
     * Each show* flag is true only for a value above zero. A missing or non-numeric value reads as
     * 0 and therefore as false.
     */
    val isUnderGDPR: Boolean = originalJson.optInt("showGDPR", 0) > 0
    val isUnderPIPA: Boolean = originalJson.optInt("showPIPA", 0) > 0
    val isUnderCCPA: Boolean = originalJson.optInt("showCCPA", 0) > 0
    val isUnderCOPPA: Boolean = originalJson.optInt("showCOPPA", 0) > 0
    val isUnderBrazilLGPD: Boolean = originalJson.optInt("showBrazilLGPD", 0) > 0
    /**
     * Default values apply when keys are absent: agreementVersion is 1 and agreementTime is 0.
     * String fields such as country, city and publisher become empty strings.
     */
    val agreementVersion: Int = originalJson.optInt("gdprVersion", 1)
    val agreementTime: Long = originalJson.optLong("gdprTime", 0)

    val publisher: String = originalJson.optString("newPublisher")
    val publisherAgreementVersion: Int = originalJson.optInt("changingGdprVersion", 0)
    val skipAgeGate: Boolean = originalJson.optInt("skipAgeGate", 0) > 0
    val skipAgeGateErrors: Boolean = originalJson.optInt("skipAgeGateErrors", 0) > 0

    /**
     * The Api class fills this value by copying it from the top level of the reply into the
     * "response" object.
     */
    val serverTimeUnix: Long = originalJson.optLong("serverTimeUnix", 0)

    override fun toString(): String {
        return "ComplianceInfo(country=$country, city=$city, isUnderGDPR=$isUnderGDPR, isUnderPIPA=$isUnderPIPA, " +
                "isUnderCCPA=$isUnderCCPA, isUnderCOPPA=$isUnderCOPPA, isUnderBrazilLGPD=$isUnderBrazilLGPD, agreementVersion=$agreementVersion, " +
                "agreementTime=$agreementTime, publisher='$publisher', publisherAgreementVersion=$publisherAgreementVersion" +
                "skipAgeGate=$skipAgeGate" +
                "skipAgeGateErrors=$skipAgeGateErrors" +
                "serverTimeUnix=$serverTimeUnix)"
    }
}
