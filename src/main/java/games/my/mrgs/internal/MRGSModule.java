package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module the core loads by reflection (see MRGSModules).
 */
public interface MRGSModule {
    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    /**
     * @param modulesParams the modules' params given at start, by their class
     * @param xmlParams     the modules' params from MRGService.xml, by module name
     * @return whether the module is ready
     */
    boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams, Map<String, JSONObject> xmlParams);
}
