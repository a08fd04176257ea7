package games.my.mrgs.coppa

import androidx.annotation.Keep

/**
 * The outcome of the COPPA flow: whether the user is under COPPA, and the parent's email given in the flow.
 */
@Keep
class MRGSCOPPAShowResult(val isCoppaRequired: Boolean, val parentEmail: String?) {
    override fun toString(): String = "MRGSCOPPAShowResult(isCoppaRequired=$isCoppaRequired, parentEmail=$parentEmail)"
}
