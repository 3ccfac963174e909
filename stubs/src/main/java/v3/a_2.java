// Bridge: the app's name for com.google.gson.reflect.TypeToken. Not a TypeToken subclass: an
// anonymous subclass captures its type argument and e() (= getType()) reads it back.
package v3;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class a_2<T> {

    public Type e() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
