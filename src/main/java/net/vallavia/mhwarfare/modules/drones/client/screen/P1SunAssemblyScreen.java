/*
 * Sets up the shared drone assembly screen for the P1 Sun by overriding the hooks of
 * UniversalDroneAssemblyScreen. The constructor passes one fixed DroneAssemblyDefinition, and the
 * preview hooks give a model path, scale, vertical offset and a client-side P1 Sun entity. The
 * slot, stat and status hooks all read the menu's warhead state, so they change together when a
 * warhead is added or removed.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyDefinition;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblySlotView;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStat;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStatus;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.UniversalDroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadTier;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;

public final class P1SunAssemblyScreen extends UniversalDroneAssemblyScreen<P1SunAssemblyMenu> {
    /**
     * Built once as a static constant and returned by every getPreviewModelResource call.
     */
    private static final ResourceLocation PREVIEW_MODEL =
            new ResourceLocation("mhwarfare", "geo/p1_sun.geo.json");

    public P1SunAssemblyScreen(P1SunAssemblyMenu menu, Inventory inventory, Component title) {
        // The colour, floats and trailing int are passed by position, so their meaning comes from
        // the order of DroneAssemblyDefinition's constructor parameters; reordering them changes
        // what they configure.
        super(menu, inventory, title, new DroneAssemblyDefinition(
                Component.m_237115_("entity.mhwarfare.p1_sun"),
                Component.m_237115_("screen.mhwarfare.assembly.class.interceptor"),
                0xFFFF6268, 205.0F, 14.0F, 30.0F, 18.0F, 46.0F, 18
        ));
    }

    @Override
    protected Entity createPreviewEntity() {
        // Returns null while the client or its level is missing, so callers must handle a null
        // preview; otherwise it spawns a fresh P1 Sun entity bound to the client level.
        return this.f_96541_ == null || this.f_96541_.f_91073_ == null
                ? null : ((EntityType<?>)ModEntities.P1_SUN.get()).m_20615_(this.f_96541_.f_91073_);
    }

    @Override
    protected net.minecraft.resources.ResourceLocation getPreviewModelResource() { return PREVIEW_MODEL; }

    /**
     * Scale and offset are fixed values for this model only; other drones override them
     * separately.
     */
    @Override
    protected float getPreviewModelRenderScale() { return 1.38F; }

    @Override
    protected float getPreviewModelYOffsetBlocks() { return 0.62F; }

    @Override
    protected void updatePreviewEntity(Entity preview) {
        // The pattern check leaves any preview that is not a P1SunEntity untouched, and only a P1
        // Sun receives the menu's current frame snapshot.
        if (preview instanceof P1SunEntity p1Sun) {
            p1Sun.setFrameStack(this.f_97732_.createFrameSnapshot());
        }
    }

    @Override
    protected List<DroneAssemblySlotView> getComponentSlotViews() {
        // There is exactly one component slot, index 0, and its filled flag follows hasWarhead
        // directly.
        return List.of(
                new DroneAssemblySlotView(
                        0, Component.m_237115_("screen.mhwarfare.assembly.short.warhead"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.warhead"),
                        false, this.f_97732_.hasWarhead(), true,
                        "warhead|payload|body", 0.5F, 0.72F
                )
        );
    }

    @Override
    protected List<DroneAssemblyStat> getEngineeringStats() {
        // The tier is read once so the payload and configuration rows always agree; null means no
        // warhead is loaded.
        P1SunWarheadTier tier = this.f_97732_.getWarheadTier();
        return List.of(
                new DroneAssemblyStat(
                        Component.m_237115_("screen.mhwarfare.assembly.stat.mass"),
                        Component.m_237110_("screen.mhwarfare.assembly.value.mass_g", Math.round(this.f_97732_.getTotalMassGrams()))
                ),
                new DroneAssemblyStat(
                        Component.m_237115_("screen.mhwarfare.assembly.stat.payload"),
                        tier == null ? Component.m_237113_("—") : Component.m_237110_("screen.mhwarfare.assembly.value.tier", tier.tier())
                ),
                new DroneAssemblyStat(
                        Component.m_237115_("screen.mhwarfare.assembly.stat.configuration"),
                        Component.m_237115_(tier == null ? "screen.mhwarfare.assembly.clean" : "screen.mhwarfare.assembly.loaded")
                )
        );
    }

    @Override
    protected DroneAssemblyStatus getAssemblyStatus() {
        // With a warhead the status is mission-ready, and without one it is flight-ready; each
        // state has its own colour.
        return this.f_97732_.hasWarhead()
                ? new DroneAssemblyStatus(Component.m_237115_("screen.mhwarfare.assembly.mission_ready"), 0xFF58E68A)
                : new DroneAssemblyStatus(Component.m_237115_("screen.mhwarfare.assembly.flight_ready"), 0xFFFFCE62);
    }
}
