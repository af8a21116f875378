// Stand-in for net.minecraft.client.gui.components.AbstractSliderButton (value in [0,1]; m_93611_ sets it and applies).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected void m_5695_() { }
    protected void m_5697_() { }

    public void m_93611_(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    private void setFromMouse(double mouseX) {
        m_93611_((mouseX - (m_252754_() + 4)) / (double) (m_5711_() - 8));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { setFromMouse(mouseX); }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) { setFromMouse(mouseX); }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Arrows always move the value here; the game moves it only after Enter or Space has
        // switched the slider into editing.
        boolean left = keyCode == 263;
        if (left || keyCode == 262) {
            float step = left ? -1.0F : 1.0F;
            m_93611_(f_93577_ + step / (float) (m_5711_() - 8));
            return true;
        }
        return false;
    }
}
