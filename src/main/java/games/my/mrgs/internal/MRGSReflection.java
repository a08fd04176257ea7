package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;

public final class MRGSReflection {
    /**
     * Debuggable builds throw reflection failures instead of logging them.
     */
    public static volatile boolean THROW_EXCEPTIONS = false;

    private MRGSReflection() {
    }

    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * A new instance through the class's no-argument constructor, private or package-private too;
     * null when the class is absent.
     */
    public static Object newInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            if (THROW_EXCEPTIONS) {
                throw new IllegalStateException("Couldn't create " + className, e);
            }
            MRGSLog.error("MRGSReflection couldn't create " + className, e);
            return null;
        }
    }
}
