/*
 * Registers the WeldeDor module with the MRGS module system and reports version 6.38.3 and build
 * 11442. On init it fetches the module's DiagnosticInfo and creates a WeldeDorRevenueTracker.
 */
package games.my.mrgs.weldedor.internal

import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.internal.MRGSModule
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import org.json.JSONObject

private class MRGSX3MAdsModule : MRGSModule {

    override fun getName(): String {
        return MRGSModules.WELDEDOR.moduleName
    }

    override fun getVersion(): String {
        return "6.38.3"
    }

    override fun getBuild(): String {
        return 11442.toString()
    }

    override fun getVersionString(): String {
        return "6.38.3:" + 11442.toString()
    }

    override fun init(service: MRGService, params: MRGServiceParams, modulesParams: Map<Class<out MRGSModuleParams>, MRGSModuleParams>, xmlParams: Map<String, JSONObject>): Boolean {
        MRGSIntegrationCheck.getDiagnosticInfo(DiagnosticInfo::class.java)
        // The instance is not kept in a field; its constructor registers the rewarded and
        // interstitial listeners.
        WeldeDorRevenueTracker()
        // init reports success without any condition.
        return true
    }
}
