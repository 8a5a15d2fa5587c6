package com.dalsatix.android.gaiagps.lite.util.apachecommon;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective calls by method name, handed on to Apache Commons Lang's MethodUtils: a null argument
 * array means no arguments, and wrapper arguments match primitive parameters.
 */
public class MethodUtils {

    private MethodUtils() { }

    public static Object invokeExactMethod(Object object, String methodName, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return org.apache.commons.lang3.reflect.MethodUtils.invokeExactMethod(object, methodName, args);
    }

    public static Object invokeMethod(Object object, String methodName, Object arg)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return org.apache.commons.lang3.reflect.MethodUtils.invokeMethod(object, methodName, arg);
    }

    public static Object invokeMethod(Object object, String methodName, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return org.apache.commons.lang3.reflect.MethodUtils.invokeMethod(object, methodName, args);
    }
}
