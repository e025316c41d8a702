// Stands in for the phone maker's framework reflection helper: fields and methods of a named class on a real object.
package zui.util;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches the hidden members of the class named in the constructor (and of its superclasses) on
 * the object given to {@link #setRealObject}, which may be a subclass. Failures are swallowed: a
 * missing member reads as absent or null and is not written.
 */
public class ReflectClass {
    protected Object mRealObject;
    private final Class<?> mClass;

    public ReflectClass(String className) {
        Class<?> found = null;
        try {
            found = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // stays null: every member then reads as absent
        }
        mClass = found;
    }

    public void setRealObject(Object realObject) {
        mRealObject = realObject;
    }

    public boolean hasHiddenField(String name) {
        return findField(mClass, name) != null;
    }

    public Object getHiddenConstObject(String name) {
        Field field = findField(mClass, name);
        try {
            return field == null || mRealObject == null ? null : field.get(mRealObject);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public void setHiddenConstValue(String name, Object value) {
        setField(findField(mClass, name), value);
    }

    /** Sets a field declared above the named class, such as a View field under a widget class. */
    public void setSupperClassConstValue(String name, int value) {
        setField(mClass == null ? null : findField(mClass.getSuperclass(), name), value);
    }

    /**
     * Calls the named class's own implementation of the method on the real object, not an
     * override in the object's class, so a subclass may reach the code it overrides. Returns null
     * when the call cannot be made.
     */
    @SuppressWarnings("unchecked")
    public <T> T invokeInstanceMethod(String name, Class<?>[] parameterTypes, Class<T> returnType) {
        if (mClass == null || mRealObject == null) {
            return null;
        }
        for (Class<?> c = mClass; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(mClass, MethodHandles.lookup());
                return (T) lookup.unreflectSpecial(method, mClass).bindTo(mRealObject)
                        .invokeWithArguments();
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    private static Field findField(Class<?> start, String name) {
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private void setField(Field field, Object value) {
        if (field == null || mRealObject == null) {
            return;
        }
        try {
            if (field.getType() == int.class && value instanceof Number) {
                field.setInt(mRealObject, ((Number) value).intValue());
            } else {
                field.set(mRealObject, value);
            }
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // not written
        }
    }
}
