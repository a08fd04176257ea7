// A stand-in for the ad-mediation SDK's log category, which is not served here.
package com.drabenex.xmediator.core.utils.logging

data class Category(val name: String) {
    companion object
}
