package com.apptimize;

import java.lang.reflect.Method;

class MethodLookup {
    /**
     * The method declared in clazz, or else in the nearest superclass that declares it.
     */
    static Method find(Class<?> clazz, String name, Class<?>... params) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                // Declared methods include private ones but not inherited ones, hence the walk
                // upward.
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // Reached past Object with no match.
        throw new NoSuchMethodException(name);
    }
}
