package games.my.mrgs.internal.payautotracker

import org.json.JSONObject

/**
 * Store details of one product, sent along with the receipt that holds it.
 */
interface Product {
    val productType: ProductType

    fun toJson(): JSONObject
}
