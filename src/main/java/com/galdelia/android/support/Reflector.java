/*
 * Wraps Java reflection so that lookups of optional classes and calls to their public methods
 * yield null rather than throwing on the usual reflective failures. Callers probe a class with
 * forName and then call instance or static methods by name with explicit parameter types.
 */
package com.galdelia.android.support;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflector {
    
    /**
     * Catches Throwable, so a missing class and a linkage error both give null, letting callers
     * treat a non-null result as a presence test.
     */
    public static Class forName(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invokeInstanceMethod(Object instance,
            String methodName,
            Class[] types,
            Object... args)
            throws Exception {
        if (instance == null || methodName == null) {
            return null;
        }
        // Checked reflective failures return null silently, including an exception thrown by the
        // target method itself; any other exception is logged before null is returned.
        try {
            Class clazz = instance.getClass();
            if (clazz == null) {
                return null;
            }
            return invokeMethod(clazz, methodName, instance, types, args);
        } catch (InvocationTargetException | ClassNotFoundException | NoSuchMethodException |
                IllegalAccessException ignored) {

        } catch (Exception e) {
            Log.e("GaldeliaReflection", "Error running instance method " + methodName +
                    " on " + instance.toString() + " : " + e.getLocalizedMessage());
        }
        return null;
    }

    private static Object invokeMethod(Class clazz,
            String methodName,
            Object instance,
            Class[] types,
            Object... args)
            throws Exception {
        if (clazz == null || methodName == null) {
            return null;
        }
        // getMethod finds only public methods, inherited ones included, and throws
        // NoSuchMethodException rather than returning null when no signature matches types.
        Method method = clazz.getMethod(methodName, types);
        if (method == null) {
            return null;
        }
        return method.invoke(instance, args);
    }

    public static Object invokeStaticMethod(String name,
            String methodName,
            Class[] types,
            Object... args)
            throws Exception {
        try {
            Class clazz = Class.forName(name);
            if (clazz == null) {
                return null;
            }
            // A null instance is passed, which Method.invoke accepts for static methods; unlike
            // the instance variant, every failure here is logged.
            return invokeMethod(clazz, methodName, null, types, args);
        } catch (InvocationTargetException | ClassNotFoundException | NoSuchMethodException |
                IllegalAccessException e) {
            Log.e("GaldeliaReflection", "Error running static method " + methodName +
                    " on " + name + " : " + e.getMessage());
        } catch (Exception e) {
            Log.e("GaldeliaReflection", "Error running static method " + methodName +
                    " on " + name + " : " + e.getLocalizedMessage());
        }
        return null;
    }
}
