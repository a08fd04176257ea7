package games.my.mrgs.age.gate.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.gdpr.internal.ComplianceInfo
import games.my.mrgs.utils.optional.BiConsumer

/**
 * Builds a response: AgeRangeResponse { userLegalStatus = ...; setAgeLower(...) }.
 */
internal fun AgeRangeResponse(block: AgeRangeResponse.() -> Unit): AgeRangeResponse =
    AgeRangeResponse().apply(block)

internal fun BiConsumer<MRGSAgeRangeResponse, MRGSError>.sendResponse(response: MRGSAgeRangeResponse) {
    accept(response, null)
}

/**
 * When the compliance info says to skip age gate errors, the game gets an EMPTY response instead
 * of the error.
 */
internal fun BiConsumer<MRGSAgeRangeResponse, MRGSError>.sendError(info: ComplianceInfo?, error: MRGSError?) {
    if (info?.skipAgeGateErrors == true) {
        accept(AgeRangeResponse {}, null)
    } else {
        accept(null, error)
    }
}
