/*
 * Builds the assembly screen for the Molniya-1 menu with a fixed definition, model, render scale
 * and vertical offset. It reports two optional slots, a payload at index 0 and a camera upgrade at
 * index 1. Its stats and status are driven by the menu's hasPayload and getPayloadType.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyDefinition;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblySlotView;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStat;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStatus;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.UniversalDroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1AssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1PayloadType;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class Molniya1AssemblyScreen extends UniversalDroneAssemblyScreen<Molniya1AssemblyMenu> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/molniya_1.geo.json");

    public Molniya1AssemblyScreen(Molniya1AssemblyMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, new DroneAssemblyDefinition(
                Component.m_237115_("entity.mhwarfare.molniya_1"),
                Component.m_237115_("screen.mhwarfare.assembly.class.strike_aircraft"),
                0xFFFFB347,
                205.0F,
                14.0F,
                30.0F,
                18.0F,
                48.0F,
                18
        ));
    }

    @Override
    protected Entity createPreviewEntity() {
        // Returns null when f_96541_ or its f_91073_ is missing, because creating the MOLNIYA_1
        // entity takes that f_91073_ value.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }
        return ModEntities.MOLNIYA_1.get().m_20615_(this.f_96541_.f_91073_);
    }

    @Override
    protected ResourceLocation getPreviewModelResource() {
        return MODEL;
    }

    @Override
    protected float getPreviewModelRenderScale() {
        return 0.92F;
    }

    @Override
    protected float getPreviewModelYOffsetBlocks() {
        return 0.16F;
    }

    @Override
    protected void updatePreviewEntity(Entity preview) {
        // Only a Molniya1Entity preview receives the frame snapshot; any other value, null
        // included, is left unchanged.
        if (preview instanceof Molniya1Entity drone) {
            drone.setFrameStack(this.f_97732_.createFrameSnapshot());
        }
    }

    @Override
    protected List<DroneAssemblySlotView> getComponentSlotViews() {
        // Both slots pass false in the argument where the Mavic screen passes requiredForFlight,
        // and true where it passes isPayloadSlotEnabled. That makes neither slot required and both
        // always enabled. The camera slot's installed state comes from hasNightVisionUpgrade.
        return List.of(
                new DroneAssemblySlotView(
                        0,
                        Component.m_237115_("screen.mhwarfare.assembly.short.payload"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.payload"),
                        false,
                        this.f_97732_.hasPayload(),
                        true,
                        "warhead|payload|body",
                        0.50F,
                        0.72F
                ),
                new DroneAssemblySlotView(
                        1,
                        Component.m_237115_("screen.mhwarfare.assembly.short.camera_upgrade"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.camera_upgrade"),
                        false,
                        this.f_97732_.hasNightVisionUpgrade(),
                        true,
                        "fpv_camera|fpv_camera_origin|camera_lens",
                        0.50F,
                        0.44F
                )
        );
    }

    @Override
    protected List<DroneAssemblyStat> getEngineeringStats() {
        // The payload row follows getPayloadType, while the configuration row and
        // getAssemblyStatus follow hasPayload.
        Molniya1PayloadType payloadType = this.f_97732_.getPayloadType();
        // Mass is shown in kilograms with two decimals under Locale.ROOT, so 1.5 displays as 1.50.
        // A NONE payload type shows a literal em dash rather than a translation key, and any other
        // type shows its own translationKey.
        return List.of(
                new DroneAssemblyStat(Component.m_237115_("screen.mhwarfare.assembly.stat.mass"),
                        Component.m_237110_("screen.mhwarfare.assembly.value.mass_kg", String.format(Locale.ROOT, "%.2f", this.f_97732_.getTotalMassKg()))),
                new DroneAssemblyStat(Component.m_237115_("screen.mhwarfare.assembly.stat.payload"),
                        payloadType == Molniya1PayloadType.NONE
                                ? Component.m_237113_("\u2014")
                                : Component.m_237115_(payloadType.translationKey())),
                new DroneAssemblyStat(Component.m_237115_("screen.mhwarfare.assembly.stat.configuration"),
                        Component.m_237115_(this.f_97732_.hasPayload() ? "screen.mhwarfare.assembly.loaded" : "screen.mhwarfare.assembly.clean"))
        );
    }

    @Override
    protected DroneAssemblyStatus getAssemblyStatus() {
        // Without a payload the status asks for one and uses a different colour value from the
        // mission-ready state.
        return this.f_97732_.hasPayload()
                ? new DroneAssemblyStatus(Component.m_237115_("screen.mhwarfare.assembly.mission_ready"), 0xFF58E68A)
                : new DroneAssemblyStatus(Component.m_237115_("screen.mhwarfare.assembly.payload_required"), 0xFFFFC857);
    }
}
