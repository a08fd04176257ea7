/*
 * Holds custom properties as six typed maps, one per value type, and converts them to and from
 * CustomProperties. toCustomProperties feeds every map into the builder. from sorts the entries of
 * a CustomProperties back into the six maps by runtime type. The static put helpers each write one
 * entry into a given mutable map, so callers can fill the maps one entry at a time through static
 * calls before building the DTO.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.buildCustomProperties
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.unityproxy.utils.unityProxy

/**
 * Custom properties class for Unity method calling
 *
 * Values are kept as primitive types and string arrays, and converted to and from [CustomProperties]
 */
class CustomPropertiesDto(
    val intProperties: Map<String, Int>,
    val floatProperties: Map<String, Float>,
    val doubleProperties: Map<String, Double>,
    val stringProperties: Map<String, String>,
    val boolProperties: Map<String, Boolean>,
    val stringSetProperties: Map<String, Array<String>>,
) {

    /**
     * The maps are applied in a fixed order: int, float, double, string, boolean, then string set.
     * An empty map contributes nothing.
     */
    fun toCustomProperties(): CustomProperties = buildCustomProperties {

        // Runs block for each entry with the builder as receiver. The Builder that block returns
        // is discarded, so only each call's effect on the receiver counts.
        fun <T : Any> transform(
            properties: Map<String, T>,
            block: CustomProperties.Builder.(key: String, value: T) -> CustomProperties.Builder,
        ) {
            properties.forEach { (key, value) ->
                block(key, value)
            }
        }

        transform(intProperties) { key, value -> addInt(key, value) }
        transform(floatProperties) { key, value -> addFloat(key, value) }
        transform(doubleProperties) { key, value -> addDouble(key, value) }
        transform(stringProperties) { key, value -> addString(key, value) }
        transform(boolProperties) { key, value -> addBoolean(key, value) }
        // The array becomes a Set, so duplicate strings collapse; for example, ["a", "a", "b"] is
        // added as {"a", "b"}.
        transform(stringSetProperties) { key, value -> addStringSet(key, value.toSet()) }
    }

    companion object {

        fun from(customProperties: CustomProperties): CustomPropertiesDto {
            val intProperties = mutableMapOf<String, Int>()
            val floatProperties = mutableMapOf<String, Float>()
            val doubleProperties = mutableMapOf<String, Double>()
            val stringProperties = mutableMapOf<String, String>()
            val boolProperties = mutableMapOf<String, Boolean>()
            val stringSetProperties = mutableMapOf<String, Array<String>>()

            // Each value goes to the map of its runtime type. A value of any other type, such as a
            // Long, is not an Int and is only logged as a warning, then dropped. Any Set is taken
            // as a string set.
            customProperties.all.forEach { (key, value) ->
                when (value) {
                    is Int -> intProperties[key] = value
                    is Float -> floatProperties[key] = value
                    is Double -> doubleProperties[key] = value
                    is String -> stringProperties[key] = value
                    is Boolean -> boolProperties[key] = value
                    is Set<*> -> stringSetProperties[key] = (value as Set<String>).toTypedArray()
                    else -> XMediatorLogger.warning(Category.unityProxy) { "CustomPropertiesDto.from: Unknown type for value: $value" }
                }
            }
            // The mutable maps are passed in directly, so the DTO exposes them through its
            // read-only map properties.
            return CustomPropertiesDto(
                intProperties = intProperties,
                floatProperties = floatProperties,
                doubleProperties = doubleProperties,
                stringProperties = stringProperties,
                boolProperties = boolProperties,
                stringSetProperties = stringSetProperties,
            )
        }

        /**
         * Like the other put helpers below, this replaces any earlier value stored under the same
         * key.
         */
        @Suppress("unused")
        @JvmStatic
        fun putInt(map: MutableMap<String, Int>, key: String, value: Int) {
            map[key] = value
        }

        @Suppress("unused")
        @JvmStatic
        fun putFloat(map: MutableMap<String, Float>, key: String, value: Float) {
            map[key] = value
        }

        @Suppress("unused")
        @JvmStatic
        fun putDouble(map: MutableMap<String, Double>, key: String, value: Double) {
            map[key] = value
        }

        @Suppress("unused")
        @JvmStatic
        fun putString(map: MutableMap<String, String>, key: String, value: String) {
            map[key] = value
        }

        @Suppress("unused")
        @JvmStatic
        fun putBoolean(map: MutableMap<String, Boolean>, key: String, value: Boolean) {
            map[key] = value
        }

        @Suppress("unused")
        @JvmStatic
        fun putStringSet(map: MutableMap<String, Array<String>>, key: String, value: Array<String>) {
            map[key] = value
        }
    }
}
