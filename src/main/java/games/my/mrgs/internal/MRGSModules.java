/*
 * Lists the optional modules by display name and class name. MRGSModulesManager walks values() in
 * declaration order, so this order is also the order in which the modules are initialized and
 * receive events.
 */
package games.my.mrgs.internal;

/**
 * The modules the core looks for, by module name and class.
 */
public enum MRGSModules {
    FIREBASE("MRGSFirebase", "games.my.mrgs.firebase.internal.MRGSFirebaseModule"),
    UMP("MRGSUmp", "games.my.mrgs.ump.internal.MRGSUmpModule"),
    WELDEDOR("MRGSX3MAds", "games.my.mrgs.weldedor.internal.MRGSX3MAdsModule"),
    DIDOMI("MRGSDidomi", "games.my.mrgs.didomi.internal.MRGSDidomiModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
