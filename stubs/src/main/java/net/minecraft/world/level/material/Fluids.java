// Stand-in for net.minecraft.world.level.material.Fluids: empty, and the water and lava sources, registered by id.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/**
 * Lacks Minecraft's flowing water and flowing lava; only these three fluids exist.
 */
public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid(0));
    public static final Fluid f_76193_ = register("water", new Fluid(8));
    public static final Fluid f_76195_ = register("lava", new Fluid(8));

    private static Fluid register(String id, Fluid fluid) {
        BuiltInRegistries.registry(Registries.f_256808_).register(new ResourceLocation(id), fluid);
        return fluid;
    }
}
