package com.sf.flat.support.utils;

import java.lang.reflect.Field;

public class ReflectUtils {
    /**
     * The named field declared on the object's class or one of its superclasses, or null when
     * there is none or it cannot be read.
     */
    public static Object getObjectField(Object obj, String name) {
        // obj must not be null. The search walks up the superclasses until a class declares the
        // name.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
            } catch (Exception e) {
                // Any other failure, such as denied access, ends the search with null.
                return null;
            }
        }
        return null;
    }
}
