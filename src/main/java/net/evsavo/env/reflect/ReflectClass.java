/*
 * Wraps a Class, taken from an object or passed in directly, and lists its fields and methods as
 * FieldInfo and MethodInfo wrappers.
 */
package net.evsavo.env.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectClass {
    Class type;

    private ReflectClass(Object obj) {
        this.type = obj.getClass();
    }

    protected ReflectClass(Class cls) {
        this.type = cls;
    }

    public static ReflectClass wrap (Object obj) {
        return new ReflectClass(obj);
    }

    public FieldInfo[] getFields() {
        // Class.getFields returns only public fields, including inherited ones.
        Field[] fields = type.getFields();
        FieldInfo[] customFunctionFields = new FieldInfo[fields.length];
        for(int i=0; i< fields.length; i++)
            customFunctionFields[i] = new FieldInfo(fields[i]);
        return customFunctionFields;
    }

    public MethodInfo[] getMethods() {
        // Unlike getFields, this lists every method the class itself declares, whatever its
        // access, but no inherited methods.
        Method[] methods = type.getDeclaredMethods();
        MethodInfo[] customFunctionMethods = new MethodInfo[methods.length];
        for (int i = 0; i < methods.length; i++)
            customFunctionMethods[i] = new MethodInfo(methods[i]);
        return customFunctionMethods;
    }
}
