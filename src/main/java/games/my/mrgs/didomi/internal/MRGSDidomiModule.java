/*
 * Describes the Didomi module to the service framework by name, version and build, and hooks its
 * lifecycle. At init it requests diagnostic info for DidomiDiagnostic, and on each start it
 * forwards to the shared Didomi instance.
 */
package games.my.mrgs.didomi.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSDidomiModule extends MRGSLifecycleModule {
	@Override
	public String getName() {
		return MRGSModules.DIDOMI.moduleName;
	}

	@Override
	public String getVersion() {
		return "6.25.0";
	}

	@Override
	public String getBuild() {
		return String.valueOf(11419);
	}

	@Override
	public String getVersionString() {
		// Joins the two values with a colon, giving "6.25.0:11419".
		return getVersion() + ":" + getBuild();
	}

	@Override
	public boolean init(MRGService mrgService, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modules, Map<String, JSONObject> moduleRawParams) {
		// The result of this call is ignored, and init reports success every time.
		MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic.class);
		return true;
	}

	/**
	 * MRGSDidomi.getInstance() must return an MRGSDidomiImpl or the cast throws
	 * ClassCastException, and the activity is not passed on.
	 */
	@Override
	public void onStart(Activity activity) {
		((MRGSDidomiImpl)MRGSDidomi.getInstance()).onStart();
	}
}
