/*
 * Reads assets/MRGService.xml into MRGServiceParams and a per-module map of attributes, holds the
 * modules' param objects keyed by class, and saves the options to shared preferences. One shared
 * default instance is used, and every method holds its lock. readXmlConfig parses into locals and
 * changes options and xmlParams only once every check has passed, so a failed read leaves the
 * earlier settings as they were. The getters return copies, and saveSettings writes the current
 * options together with the module attributes.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The start settings: MRGServiceParams, the modules' params, and the modules' raw params from
 * assets/MRGService.xml. The XML holds one element "options" (attributes: platform, debug,
 * testDevice, crashReports, automaticPaymentTracking, userAnonymization, utmSource) and one element
 * per module, named after the module, whose attributes are its params.
 */
public final class MRGSSettings {
    public static final String XML_CONFIG = "MRGService.xml";
    private static final String OPTIONS = "options";
    private static final MRGSSettings DEFAULT = new MRGSSettings();

    private MRGServiceParams options;
    /**
     * Keyed by the runtime class, so a second params object of the same class replaces the first.
     */
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extSdkOptions = new HashMap<>();
    private final Map<String, JSONObject> xmlParams = new HashMap<>();

    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    /**
     * False when the file is missing or unreadable, or has no "options" with a known platform.
     */
    public synchronized boolean readXmlConfig(Context context, String appId, String appSecret) {
        // Filled locally so that a parse error or a failed check leaves xmlParams untouched.
        Map<String, JSONObject> elements = new HashMap<>();
        try (InputStream in = context.getAssets().open(XML_CONFIG)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            // depth counts open tags: 1 is the root, 2 its direct children. In
            // <root><options/><ads><x/></ads></root>, options and ads are kept and x is ignored.
            int depth = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                    if (depth == 2) {
                        JSONObject attributes = new JSONObject();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            // Values are stored as strings; optBoolean later reads the strings
                            // "true" and "false" as booleans.
                            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        // Two children with the same name keep only the later one's attributes.
                        elements.put(parser.getName(), attributes);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, returns false with no state changed.
            MRGSLog.error("MRGSSettings couldn't read " + XML_CONFIG, e);
            return false;
        }

        // Removed so options does not end up among the module params.
        JSONObject xmlOptions = elements.remove(OPTIONS);
        if (xmlOptions == null) {
            MRGSLog.error("MRGSSettings: " + XML_CONFIG + " has no <" + OPTIONS + ">");
            return false;
        }
        MRGSPlatform platform;
        try {
            // A missing platform means ANDROID; valueOf needs the exact constant name, so a case
            // mismatch counts as unknown.
            platform = MRGSPlatform.valueOf(xmlOptions.optString("platform", MRGSPlatform.ANDROID.name()));
        } catch (IllegalArgumentException e) {
            MRGSLog.error("MRGSSettings: unknown platform " + xmlOptions.optString("platform"));
            return false;
        }
        MRGServiceParams params = MRGServiceParams.init(appId, appSecret, platform);
        params.setDebuggable(xmlOptions.optBoolean("debug", false));
        params.setTestDevice(xmlOptions.optBoolean("testDevice", false));
        params.setCrashReportEnabled(xmlOptions.optBoolean("crashReports", false));
        // Only this flag defaults to true when the attribute is absent.
        params.setAutomaticPaymentTracking(xmlOptions.optBoolean("automaticPaymentTracking", true));
        params.setUserAnonymizationEnabled(xmlOptions.optBoolean("userAnonymization", false));
        String utmSource = xmlOptions.optString("utmSource", "");
        // An absent or empty utmSource is stored as null.
        params.setUtmSource(utmSource.isEmpty() ? null : utmSource);

        options = params;
        // Replaces rather than merges, so modules missing from the new file are dropped.
        xmlParams.clear();
        xmlParams.putAll(elements);
        return true;
    }

    public synchronized MRGServiceParams getOptions() {
        return options;
    }

    public synchronized void setOptions(MRGServiceParams options) {
        this.options = options;
    }

    public synchronized void setExtSdkOptions(List<MRGSModuleParams> moduleParams) {
        extSdkOptions.clear();
        if (moduleParams != null) {
            for (MRGSModuleParams params : moduleParams) {
                extSdkOptions.put(params.getClass(), params);
            }
        }
    }

    public synchronized Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        // A snapshot copy: later setExtSdkOptions calls do not change it, and callers cannot
        // modify it.
        return Collections.unmodifiableMap(new HashMap<>(extSdkOptions));
    }

    public synchronized Map<String, JSONObject> getXmlParams() {
        return Collections.unmodifiableMap(new HashMap<>(xmlParams));
    }

    /**
     * Keeps the options of this start in preferences ("MRGSSettings").
     */
    public synchronized void saveSettings(Context context) {
        // Nothing is saved before options were read or set.
        if (options == null) {
            return;
        }
        try {
            // putOpt leaves utmSource out when it is null; modules holds a copy of the per-module
            // attributes.
            JSONObject json = new JSONObject()
                    .put("appId", options.getAppId())
                    .put("platform", options.getPlatform().name())
                    .put("debug", options.isDebuggable())
                    .put("testDevice", options.isTestDevice())
                    .put("crashReports", options.isCrashReportEnabled())
                    .put("automaticPaymentTracking", options.isAutomaticPaymentTracking())
                    .put("userAnonymization", options.isUserAnonymizationEnabled())
                    .putOpt("utmSource", options.getUtmSource())
                    .put("modules", new JSONObject(new HashMap<>(xmlParams)));
            // Overwrites the previous saved string; apply writes in the background.
            context.getSharedPreferences("MRGSSettings", Context.MODE_PRIVATE)
                    .edit().putString("options", json.toString()).apply();
        } catch (JSONException e) {
            MRGSLog.error("MRGSSettings couldn't save", e);
        }
    }
}
