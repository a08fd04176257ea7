/*
 * Describes one purchase: the required products and receipt, plus optional identifiers and app
 * metadata set through a builder lambda. The public constructor applies the lambda to a fresh
 * Builder. The private constructor copies each builder field into a read-only property, so the
 * values are fixed once the event exists.
 */
package games.my.mrgs.internal.payautotracker

class InAppPurchaseEvent private constructor(
    val products: List<Product>,
    val receipt: Receipt,
    builder: Builder
) {
    /**
     * With the default empty block every optional field stays null.
     */
    constructor(
        products: List<Product>,
        receipt: Receipt,
        block: Builder.() -> Unit = {}
    ) : this(products, receipt, Builder().apply(block))

    /**
     * The builder is not kept, so the event holds only the values copied here at construction.
     */
    val appsflyerId = builder.appsflyerId
    val userId = builder.userId
    val deviceId = builder.deviceId
    val idfa = builder.idfa
    val idfv = builder.idfv
    val localeCountryCode = builder.localeCountryCode
    val installerSource = builder.installerSource
    val appVersionName = builder.appVersionName
    val appVersionBuild = builder.appVersionBuild

    class Builder {
        var appsflyerId: String? = null
        var userId: String? = null
        var deviceId: String? = null
        var idfa: String? = null
        var idfv: String? = null
        var localeCountryCode: String? = null
        var installerSource: String? = null
        var appVersionName: String? = null
        var appVersionBuild: String? = null
    }
}
