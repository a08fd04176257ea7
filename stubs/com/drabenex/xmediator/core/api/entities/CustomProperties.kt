// A stand-in for the ad-mediation SDK's custom properties, which are not served here.
package com.drabenex.xmediator.core.api.entities

class CustomProperties(val all: Map<String, Any>) {
    class Builder {
        private val values = linkedMapOf<String, Any>()
        fun addInt(key: String, value: Int) = apply { values[key] = value }
        fun addFloat(key: String, value: Float) = apply { values[key] = value }
        fun addDouble(key: String, value: Double) = apply { values[key] = value }
        fun addString(key: String, value: String) = apply { values[key] = value }
        fun addBoolean(key: String, value: Boolean) = apply { values[key] = value }
        fun addStringSet(key: String, value: Set<String>) = apply { values[key] = value }
        fun build() = CustomProperties(values.toMap())
    }
}

fun buildCustomProperties(block: CustomProperties.Builder.() -> Unit): CustomProperties =
    CustomProperties.Builder().apply(block).build()
