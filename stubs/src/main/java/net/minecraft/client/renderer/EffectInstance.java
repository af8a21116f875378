// Stand-in for net.minecraft.client.renderer.EffectInstance (uniforms by name).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

public class EffectInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public Uniform m_108952_(String uniformName) {
        // Creates unknown uniforms; the game returns null.
        return uniforms.computeIfAbsent(uniformName, Uniform::new);
    }
}
