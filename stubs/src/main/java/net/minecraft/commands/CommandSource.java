// Stand-in for net.minecraft.commands.CommandSource: where command feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /**
     * This silent source answers true to both checks below, unlike the game's, which answers false
     * to every check.
     */
    CommandSource f_80164_ = message -> { };

    void m_213846_(Component message);

    default boolean m_6999_() {
        return true;
    }

    default boolean m_7028_() {
        return true;
    }
}
