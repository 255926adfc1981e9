/*
 * Reflection helpers that find a method by name and parameter types on a class or its superclasses
 * and invoke it, even when it is not public.
 */
package com.fentedex.netmaster.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {



    /**
     * Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
     */
    public static Object callMethod(Class<?> targetClass, String methodName, Object target, Class<?>[] parameterClasses, Object[] parameters) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        // Get the method
        Method method = findMethod(targetClass, methodName,parameterClasses);

        // Call the method
        method.setAccessible(true);
        Object result = method.invoke(target, parameters);
        return result;
    }

    /**
     * Looks only at methods declared directly on each class while walking up the superclass chain.
     * The walk stops before Object, so Object's own methods are not found, and the
     * NoSuchMethodException from the last class tried is rethrown.
     */
    public static Method findMethod(Class<?> targetClass, String methodName, Class<?>... parameters) throws NoSuchMethodException {
        try {
            return targetClass.getDeclaredMethod(methodName, parameters);
        } catch (NoSuchMethodException e) {
            Class<?> superClass = targetClass.getSuperclass();
            if (superClass != Object.class && superClass != null) {
                return findMethod(superClass, methodName, parameters);
            }
            throw e;
        }
    }

}
