// Stand-in for net.minecraft.client.gui.components.EditBox (text value with max length, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_257771_(Component hint) { }
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) m_94144_(value.substring(0, maxLength));
    }
    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        String next = text == null ? "" : text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        boolean changed = !next.equals(value);
        value = next;
        // The responder runs only on a change here; the game calls it on every accepted set.
        if (changed && responder != null) responder.accept(next);
    }

    public void m_94164_(String text) {
        m_94144_(value + text);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Appends at the end with no cursor or character filter, unlike the game, which inserts at
        // the cursor and drops disallowed characters.
        if (!m_93696_() || !f_93623_) return false;
        m_94164_(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_) return false;
        if (keyCode == 259 && !value.isEmpty()) {
            m_94144_(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    public boolean m_94204_() { return f_93624_ && m_93696_() && f_93623_; }

    @Override
    public void m_5716_(double mouseX, double mouseY) { m_93692_(true); }
}
