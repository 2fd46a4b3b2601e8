/*
 * Reflection lookups that also reach private and inherited members and return them already made
 * accessible.
 */
package com.sysavan.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * 沿父类链查找字段并设为可访问
     */
    public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
        // Starts at cls and climbs the superclasses, so a subclass member shadows one of the same
        // name further up; interfaces are never searched. A null cls skips the loop and throws.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name + " not found in " + cls);
    }

    /**
     * 沿父类链查找方法并设为可访问
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Parameter types must match the declaration exactly; a method declared with a supertype
        // of the given type is not found.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(name + " not found in " + cls);
    }
}
