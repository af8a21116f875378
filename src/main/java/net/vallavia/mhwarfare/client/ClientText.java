/*
 * Client-only static helper that forwards a translation key and its format arguments to I18n and
 * returns the string it gives.
 */
package net.vallavia.mhwarfare.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientText {
    private ClientText() {}

    public static String get(String key, Object... arguments) {
        return I18n.m_118938_(key, arguments);
    }
}
