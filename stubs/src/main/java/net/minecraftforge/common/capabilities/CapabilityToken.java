// Stand-in for net.minecraftforge.common.capabilities.CapabilityToken: captures a capability type through an anonymous subclass.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected CapabilityToken() {
    }

    String getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType parameterized)) {
            throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument");
        }
        Type argument = parameterized.getActualTypeArguments()[0];
        if (argument instanceof ParameterizedType inner) {
            argument = inner.getRawType();
        }
        if (argument instanceof Class<?> clazz) {
            return clazz.getName();
        }
        return argument.getTypeName();
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + getType() + "]";
    }
}
