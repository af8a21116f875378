// Stand-in for net.minecraft.util.GsonHelper: typed JSON member access that throws JsonSyntaxException when missing/wrong.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    /**
     * A missing member gives the bare message "Missing" plus the key, and wrong types omit what
     * was found, unlike the game, which names both.
     */
    private static JsonElement member(JsonObject o, String key) {
        if (!o.has(key)) {
            throw new JsonSyntaxException("Missing " + key);
        }
        return o.get(key);
    }

    public static String m_13906_(JsonObject o, String key) {
        JsonElement e = member(o, key);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a string");
        return e.getAsString();
    }

    public static JsonObject m_13930_(JsonObject o, String key) {
        JsonElement e = member(o, key);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject");
        return e.getAsJsonObject();
    }

    public static JsonArray m_13933_(JsonObject o, String key) {
        JsonElement e = member(o, key);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray");
        return e.getAsJsonArray();
    }

    public static double m_144784_(JsonObject o, String key) {
        JsonElement e = member(o, key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + key + " to be a number");
        return e.getAsDouble();
    }
}
