// Stand-in for net.minecraft.client.gui.screens.Screen (holds its widgets; input goes to children; drawing is a no-op).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() { return f_96539_; }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    protected void m_232761_() {
        m_169413_();
        this.focused = null;
        m_7856_();
    }

    protected void m_7856_() { }
    public void m_86600_() { }
    public void m_7861_() { }
    public boolean m_7043_() { return true; }
    public boolean m_6913_() { return true; }

    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_169413_() {
        children.clear();
        renderables.clear();
    }

    public List<? extends GuiEventListener> m_6702_() { return children; }

    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override public void m_93692_(boolean focused) { }
    @Override public boolean m_93696_() { return true; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing here; the game's renderBackground shades the screen behind the widgets.
     */
    public void m_280273_(GuiGraphics graphics) { }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Before passing a key to the focused child, the game's Screen also moves focus on Tab and
        // the arrow keys; this stub checks only Escape.
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /**
     * The game reads the live GLFW key state here; this stub counts a key as held when a bound
     * mapping reports it down or HELD_KEYS contains it.
     */
    private static boolean held(int left, int right) {
        for (KeyMapping mapping : KeyMapping.all()) {
            int key = mapping.getKey().m_84873_();
            if ((key == left || key == right) && mapping.m_90857_()) return true;
        }
        return HELD_KEYS.contains(left) || HELD_KEYS.contains(right);
    }

    /** GLFW key codes the host holds down (read by hasShiftDown / hasControlDown / hasAltDown). */
    public static final java.util.Set<Integer> HELD_KEYS = new java.util.HashSet<>();

    public static boolean m_96638_() { return held(340, 344); }
    /**
     * On macOS the game tests the Command keys here; this stub always tests Control.
     */
    public static boolean m_96637_() { return held(341, 345); }
    public static boolean m_96639_() { return held(342, 346); }
}
