// Stand-in for net.minecraft.client.Options (the vanilla key mappings and the few options the mod reads).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public boolean f_92062_;
    public boolean f_92063_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final OptionInstance<Boolean> showSubtitles = new OptionInstance<>("showSubtitles", false);
    private int saves;

    public CameraType m_92176_() { return cameraType; }
    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<Boolean> m_231825_() { return showSubtitles; }
    /**
     * Only counts calls; the game writes the options file.
     */
    public void m_92169_() { saves++; }
    /**
     * Fixed at 12 here; the game takes it from the render distance option and the server.
     */
    public int m_193772_() { return 12; }
}
