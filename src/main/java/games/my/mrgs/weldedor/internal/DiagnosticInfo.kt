package games.my.mrgs.weldedor.internal

import games.my.mrgs.internal.integration.DiagnosticInfo as IntegrationDiagnosticInfo

/**
 * What the module reports to the integration check: whether load and impression revenue have been
 * tracked yet. One instance, made by MRGSIntegrationCheck.getDiagnosticInfo.
 */
internal class DiagnosticInfo private constructor() : IntegrationDiagnosticInfo() {
    @Volatile
    var isLoadedRevenueTracked = false

    @Volatile
    var isImpressionRevenueTracked = false

    override fun getIntegrationResult(): String = "MRGSX3MAds{\n" +
        "\tisLoadedRevenueTracked: $isLoadedRevenueTracked\n" +
        "\tisImpressionRevenueTracked: $isImpressionRevenueTracked\n" +
        "}"
}
