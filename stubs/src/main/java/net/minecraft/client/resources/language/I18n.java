// Stand-in for net.minecraft.client.resources.language.I18n (no language files: the key, with its arguments).
package net.minecraft.client.resources.language;

public class I18n {
    public static String m_118938_(String key, Object... args) {
        if (args == null || args.length == 0) return key;
        StringBuilder out = new StringBuilder(key);
        for (Object arg : args) out.append(' ').append(arg);
        return out.toString();
    }

}
