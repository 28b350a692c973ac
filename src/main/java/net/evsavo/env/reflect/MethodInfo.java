/*
 * Wraps a reflected Method to report its name and parameter types and to call it on a target
 * object.
 */
package net.evsavo.env.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInfo {
    Method method;

    protected MethodInfo(Method method) {
        this.method = method;
    }

    public Class[] getParameterTypes() {
        return method.getParameterTypes();
    }

    public String getName() {
        return method.getName();
    }

    public Object invoke(Object obj, Object... args) throws InvocationTargetException, IllegalAccessException {
        // An exception thrown by the called method arrives wrapped in InvocationTargetException.
        return method.invoke(obj, args);
    }
}
