/*
 * Wraps a reflected Field to give its name and read its value from an object; for a static field
 * the object is ignored.
 */
package net.evsavo.env.reflect;

import java.lang.reflect.Field;

public class FieldInfo {
    Field field;

    protected FieldInfo(Field field) {
        this.field = field;
    }

    public String getName() {
        return field.getName();
    }

    public Object getValue(Object obj) throws IllegalAccessException {
        return field.get(obj);
    }
}
