/*
 * Builds the assembly screen for four variants of one drone menu, choosing the variant from three
 * menu flags. UJ25 is tested first, then Geran3, then Geran2, and FP-1 is the fallback, so when
 * several flags are set the earliest in that order wins. Every chain below uses that same order,
 * so the title, preview entity, model, scale, offset and text keys always describe the same
 * variant. The screen reports one booster slot, and its stats and readiness status both turn on
 * hasBooster.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyDefinition;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblySlotView;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStat;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStatus;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.UniversalDroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.FP1AssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class FP1AssemblyScreen extends UniversalDroneAssemblyScreen<FP1AssemblyMenu> {
    /**
     * Default model, returned by getPreviewModelResource only when none of the three variant flags
     * is set.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/fp_1.geo.json");
    private static final ResourceLocation GERAN_2_MODEL = new ResourceLocation("mhwarfare", "geo/geran_2.geo.json");
    private static final ResourceLocation GERAN_3_MODEL = new ResourceLocation("mhwarfare", "geo/geran_3.geo.json");
    private static final ResourceLocation UJ_25_MODEL = new ResourceLocation("mhwarfare", "geo/uj_25.geo.json");

    public FP1AssemblyScreen(FP1AssemblyMenu menu, Inventory playerInventory, Component title) {
        // definition must be static because it runs as an argument to super(...), before this
        // instance exists, so it reads the flags from the menu parameter rather than from
        // f_97732_.
        super(menu, playerInventory, title, definition(menu));
    }

    private static DroneAssemblyDefinition definition(FP1AssemblyMenu menu) {
        boolean geran2 = menu.isGeran2();
        boolean geran3 = menu.isGeran3();
        boolean uj25 = menu.isUJ25();
        // Only the title key and the five floats vary by variant. Geran2 and Geran3 share 190, 15,
        // 29, 24, 50. UJ25 matches FP-1 in the first two (205, 18) but uses 31, 24, 50 where FP-1
        // uses 34, 28, 54. The class key, the colour value and the final 16 are the same for all
        // four.
        return new DroneAssemblyDefinition(
                Component.m_237115_(uj25 ? "entity.mhwarfare.uj_25" : geran3 ? "entity.mhwarfare.geran_3" : geran2 ? "entity.mhwarfare.geran_2" : "entity.mhwarfare.fp_1"),
                Component.m_237115_("screen.mhwarfare.assembly.class.heavy_strike_aircraft"),
                0xFFFF9F43,
                uj25 ? 205.0F : geran3 ? 190.0F : geran2 ? 190.0F : 205.0F,
                uj25 ? 18.0F : geran3 ? 15.0F : geran2 ? 15.0F : 18.0F,
                uj25 ? 31.0F : geran3 ? 29.0F : geran2 ? 29.0F : 34.0F,
                uj25 ? 24.0F : geran3 ? 24.0F : geran2 ? 24.0F : 28.0F,
                uj25 ? 50.0F : geran3 ? 50.0F : geran2 ? 50.0F : 54.0F,
                16
        );
    }

    @Override
    protected Entity createPreviewEntity() {
        // Returns null instead of an entity when f_96541_ or its f_91073_ is missing, because each
        // factory call below takes that f_91073_ value.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }

        // Uses the same precedence as definition: a menu reporting both isUJ25 and isGeran2 gets
        // the UJ_25 entity type.
        return this.f_97732_.isUJ25() ? ModEntities.UJ_25.get().m_20615_(this.f_96541_.f_91073_)
                : this.f_97732_.isGeran3() ? ModEntities.GERAN_3.get().m_20615_(this.f_96541_.f_91073_)
                : this.f_97732_.isGeran2() ? ModEntities.GERAN_2.get().m_20615_(this.f_96541_.f_91073_)
                : ModEntities.FP_1.get().m_20615_(this.f_96541_.f_91073_);
    }

    @Override
    protected ResourceLocation getPreviewModelResource() {
        return this.f_97732_.isUJ25() ? UJ_25_MODEL : this.f_97732_.isGeran3() ? GERAN_3_MODEL : this.f_97732_.isGeran2() ? GERAN_2_MODEL : MODEL;
    }

    @Override
    protected float getPreviewModelRenderScale() {
        // Geran2 and Geran3 render at 0.58, FP-1 at 0.86 and UJ25 at 1.0. Each scale pairs with
        // the variant's own offset in getPreviewModelYOffsetBlocks.
        return this.f_97732_.isUJ25() ? 1.0F : this.f_97732_.isGeran3() ? 0.58F : this.f_97732_.isGeran2() ? 0.58F : 0.86F;
    }

    @Override
    protected float getPreviewModelYOffsetBlocks() {
        return this.f_97732_.isUJ25() ? 0.12F : this.f_97732_.isGeran3() ? 0.20F : this.f_97732_.isGeran2() ? 0.20F : 0.22F;
    }

    @Override
    protected void updatePreviewEntity(Entity preview) {
        // The pattern test leaves any preview that is not an FP1Entity untouched, null included. A
        // matching preview gets a new frame snapshot from the menu on each call.
        if (preview instanceof FP1Entity drone) {
            drone.setFrameStack(this.f_97732_.createFrameSnapshot());
        }
    }

    @Override
    protected List<DroneAssemblySlotView> getComponentSlotViews() {
        // Reports one slot at index 0, marked required and enabled, whose installed state follows
        // hasBooster. Its pipe-separated bone name list differs only for UJ25.
        return List.of(
                new DroneAssemblySlotView(
                        0,
                        Component.m_237115_("screen.mhwarfare.assembly.short.booster"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.booster"),
                        true,
                        this.f_97732_.hasBooster(),
                        true,
                        this.f_97732_.isUJ25() ? "booster|accelerator_nozzle" : "booster_mount|root2|accelerator nozzle",
                        0.50F,
                        0.72F
                )
        );
    }

    @Override
    protected List<DroneAssemblyStat> getEngineeringStats() {
        // Builds three rows in fixed order: fuel percent, booster installed or not, and a
        // configuration key. That key is chosen first by hasBooster and then by variant
        // precedence, so a Geran3 without a booster shows the geran_3 airframe_only key.
        return List.of(
                new DroneAssemblyStat(Component.m_237115_("screen.mhwarfare.assembly.stat.fuel"),
                        Component.m_237110_("screen.mhwarfare.assembly.value.percent", this.f_97732_.getFuelPercent())),
                new DroneAssemblyStat(Component.m_237115_("screen.mhwarfare.assembly.stat.booster"),
                        Component.m_237115_(this.f_97732_.hasBooster()
                                ? "screen.mhwarfare.assembly.installed"
                                : "screen.mhwarfare.assembly.not_installed")),
                new DroneAssemblyStat(Component.m_237115_("screen.mhwarfare.assembly.stat.configuration"),
                        Component.m_237115_(this.f_97732_.hasBooster()
                                ? (this.f_97732_.isUJ25()
                                    ? "screen.mhwarfare.uj_25.assembly.launch_ready"
                                    : this.f_97732_.isGeran3()
                                    ? "screen.mhwarfare.geran_3.assembly.launch_ready"
                                    : this.f_97732_.isGeran2()
                                    ? "screen.mhwarfare.geran_2.assembly.launch_ready"
                                    : "screen.mhwarfare.fp_1.assembly.launch_ready")
                                : (this.f_97732_.isUJ25()
                                    ? "screen.mhwarfare.uj_25.assembly.airframe_only"
                                    : this.f_97732_.isGeran3()
                                    ? "screen.mhwarfare.geran_3.assembly.airframe_only"
                                    : this.f_97732_.isGeran2()
                                    ? "screen.mhwarfare.geran_2.assembly.airframe_only"
                                    : "screen.mhwarfare.fp_1.assembly.airframe_only")))
        );
    }

    @Override
    protected DroneAssemblyStatus getAssemblyStatus() {
        // Readiness depends only on hasBooster. Each branch then picks its variant-specific key,
        // and the two branches pass different colour values.
        if (this.f_97732_.hasBooster()) {
            return new DroneAssemblyStatus(Component.m_237115_(this.f_97732_.isUJ25()
                    ? "screen.mhwarfare.uj_25.assembly.booster_ready"
                    : this.f_97732_.isGeran3()
                    ? "screen.mhwarfare.geran_3.assembly.booster_ready"
                    : this.f_97732_.isGeran2() ? "screen.mhwarfare.geran_2.assembly.booster_ready" : "screen.mhwarfare.fp_1.assembly.booster_ready"), 0xFF58E68A);
        }

        return new DroneAssemblyStatus(Component.m_237115_(this.f_97732_.isUJ25()
                ? "screen.mhwarfare.uj_25.assembly.booster_required"
                : this.f_97732_.isGeran3()
                ? "screen.mhwarfare.geran_3.assembly.booster_required"
                : this.f_97732_.isGeran2() ? "screen.mhwarfare.geran_2.assembly.booster_required" : "screen.mhwarfare.fp_1.assembly.booster_required"), 0xFFFFC857);
    }
}
