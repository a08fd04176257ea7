package games.my.mrgs;

/**
 * Start options of one module, handed to the modules by their class.
 */
public abstract class MRGSModuleParams {
}
