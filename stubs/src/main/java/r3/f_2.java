// Bridge: the app's second name for com.google.gson.Gson (final, so wrapped, not extended):
// n = toJson(Object), g = fromJson(String, Type), on a default new Gson().
package r3;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class f_2 {

    private final Gson gson = new Gson();

    public String n(Object src) {
        return gson.toJson(src);
    }

    public <T> T g(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
