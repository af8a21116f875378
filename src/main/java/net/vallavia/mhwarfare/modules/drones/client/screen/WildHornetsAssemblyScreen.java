/*
 * Supplies the Wild Hornets details that UniversalDroneAssemblyScreen asks for. These are the
 * definition passed to the super constructor, the preview entity and model, the component slot
 * zones, the engineering stat rows and the readiness line. Several answers branch on the menu's
 * isFiberFrame(), which changes the platform name, the preview entity and model, the overload
 * check, and adds a fifth spool slot. The slot, stat and status methods query f_97732_ afresh and
 * build new lists on each call. Besides the two constant model locations, the class keeps no
 * fields of its own.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyDefinition;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblySlotView;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStat;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStatus;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.UniversalDroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameMaterial;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPayloads;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Интерактивная сборка дрона-камикадзе.
 */
public final class WildHornetsAssemblyScreen extends UniversalDroneAssemblyScreen<WildHornetsAssemblyMenu> {

    /**
     * Geometry for frames that are not fiber frames. The carbon model is chosen only for CARBON
     * material; the aluminum one is used for every other value, including null, because the
     * comparison below is a plain equality test.
     */
    private static final ResourceLocation ALUMINUM_MODEL =
            new ResourceLocation("mhwarfare",
                    "geo/wild_hornets_aluminum_frame.geo.json");
    private static final ResourceLocation CARBON_MODEL =
            new ResourceLocation("mhwarfare",
                    "geo/wild_hornets_carbon_frame.geo.json");

    public WildHornetsAssemblyScreen(
            WildHornetsAssemblyMenu menu,
            Inventory playerInventory,
            Component title
    ) {
        // The definition arguments follow the record order: accent color, default yaw 225, default
        // pitch 22, default scale 36 inside the 22 to 54 scale range, and preview Y offset 14.
        // Only the platform name depends on the frame, and it is fixed by menu.isFiberFrame() at
        // construction time.
        super(
                menu,
                playerInventory,
                title,
                new DroneAssemblyDefinition(
                        Component.m_237115_(menu.isFiberFrame()
                                ? "entity.mhwarfare.khizhak_13_reboff"
                                : "entity.mhwarfare.wild_hornets"),
                        Component.m_237115_("screen.mhwarfare.assembly.class.fpv"),
                        0xFFFFA84F,
                        225.0F,
                        22.0F,
                        36.0F,
                        22.0F,
                        54.0F,
                        14
                )
        );
    }

    @Override
    protected Entity createPreviewEntity() {
        // m_20615_ needs f_91073_, so when f_96541_ or its f_91073_ is missing the method returns
        // null instead of creating a preview entity.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }

        // Fiber frames preview the KHIZHAK_13_REBOFF entity type, and every other frame uses
        // WILD_HORNETS.
        if (this.f_97732_.isFiberFrame()) {
            return ((EntityType<?>) ModEntities.KHIZHAK_13_REBOFF.get()).m_20615_(this.f_96541_.f_91073_);
        }

        return ((EntityType<?>) ModEntities.WILD_HORNETS.get()).m_20615_(this.f_96541_.f_91073_);
    }

    @Override
    protected ResourceLocation getPreviewModelResource() {
        // The fiber model is returned before the material is read, so a fiber frame shows the same
        // model whatever its frame material.
        if (this.f_97732_.isFiberFrame()) {
            return new ResourceLocation(
                    "mhwarfare",
                    "geo/khizhak_13_reboff.geo.json"
            );
        }

        WildHornetsFrameMaterial material = this.f_97732_.getFrameMaterial();
        return material == WildHornetsFrameMaterial.CARBON
                ? CARBON_MODEL
                : ALUMINUM_MODEL;
    }

    @Override
    protected float getPreviewModelRenderScale() {
        return 0.82F;
    }

    @Override
    protected void updatePreviewEntity(Entity previewEntity) {
        // Only a WildHornetsEntity receives the current frame snapshot from the menu; any other
        // entity passed in is left unchanged.
        if (previewEntity instanceof WildHornetsEntity hornets) {
            hornets.setFrameStack(this.f_97732_.createFrameSnapshot());
        }
    }

    @Override
    protected List<DroneAssemblySlotView> getComponentSlotViews() {
        // Slots 0 to 3 always appear. The three booleans are required, installed and enabled in
        // record order, so motors and propellers are required, warhead and camera are optional,
        // and all four are enabled. Each bone string is a pipe-separated alias list in the form
        // DroneModelBoneAnchors.resolve splits, where the first name present in the model wins;
        // for example, camera is tried before camera_day.
        ArrayList<DroneAssemblySlotView> views = new ArrayList<>(List.of(
                new DroneAssemblySlotView(
                        0,
                        Component.m_237115_("screen.mhwarfare.assembly.short.motor_set"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.motor_set"),
                        true,
                        this.f_97732_.isVisibleSlotInstalled(0),
                        true,
                        "motor_front_left|motor_front_right|motor_rear_left|motor_rear_right",
                        0.28F,
                        0.42F
                ),
                new DroneAssemblySlotView(
                        1,
                        Component.m_237115_("screen.mhwarfare.assembly.short.propeller_set"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.propeller_set"),
                        true,
                        this.f_97732_.isVisibleSlotInstalled(1),
                        true,
                        "propeller_front_left|propeller_front_right|propeller_rear_left|propeller_rear_right",
                        0.72F,
                        0.42F
                ),
                new DroneAssemblySlotView(
                        2,
                        Component.m_237115_("screen.mhwarfare.assembly.short.warhead"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.warhead"),
                        false,
                        this.f_97732_.isVisibleSlotInstalled(2),
                        true,
                        "warhead",
                        0.50F,
                        0.78F
                ),
                new DroneAssemblySlotView(
                        3,
                        Component.m_237115_("screen.mhwarfare.assembly.short.camera_upgrade"),
                        Component.m_237115_("screen.mhwarfare.assembly.slot.camera_upgrade"),
                        false,
                        this.f_97732_.isVisibleSlotInstalled(3),
                        true,
                        "camera|camera_day|camera_night_vision",
                        0.50F,
                        0.58F
                )
        ));

        // The spool zone at menu index 4 is added only for fiber frames and is marked required, so
        // other frames show exactly four zones.
        if (this.f_97732_.isFiberFrame()) {
            views.add(new DroneAssemblySlotView(
                    4,
                    Component.m_237115_("screen.mhwarfare.fiber.spool"),
                    Component.m_237115_("screen.mhwarfare.fiber.spool"),
                    true,
                    this.f_97732_.isVisibleSlotInstalled(4),
                    true,
                    "spool_mount",
                    0.50F,
                    0.60F
            ));
        }

        return views;
    }

    @Override
    protected List<DroneAssemblyStat> getEngineeringStats() {
        // Mass, thrust, ratio and battery go through fmt for one decimal place. Signal range is
        // instead rounded to a whole number by Math.round, so 127.5 becomes 128. The ratio row has
        // no unit key and shows the bare number.
        return List.of(
                stat("mass", Component.m_237110_(
                                "screen.mhwarfare.assembly.value.mass_g",
                                fmt(this.f_97732_.getTotalMassGrams())
                        )
                ),
                stat("thrust", Component.m_237110_(
                                "screen.mhwarfare.assembly.value.thrust_gf",
                                fmt(this.f_97732_.getTotalMaximumThrustGrams())
                        )
                ),
                stat("twr", Component.m_237113_(
                        fmt(this.f_97732_.getThrustToWeightRatio())
                )),
                stat("battery", Component.m_237110_(
                                "screen.mhwarfare.assembly.value.energy_wh",
                                fmt(this.f_97732_.getBatteryCapacityWh())
                        )
                ),
                stat("signal", Component.m_237110_(
                                "screen.mhwarfare.assembly.value.signal_blocks",
                                Math.round(this.f_97732_.getControlRangeBlocks())
                        )
                )
        );
    }

    @Override
    protected DroneAssemblyStatus getAssemblyStatus() {
        // The overload check runs before the readiness checks, so an overloaded fiber build
        // reports overload even when isMissionReady() is true.
        if (this.f_97732_.isFiberFrame()) {
            ItemStack frame = this.f_97732_.createFrameSnapshot();
            // Both numbers come from one frame snapshot: the spool's payload limit, and the mass
            // of whatever sits in the WARHEAD slot.
            double capacity = FiberSpoolData.payloadLimitGrams(frame);
            double payload = WildHornetsPayloads.massGrams(
                    WildHornetsData.getComponent(
                            frame,
                            WildHornetsComponentSlot.WARHEAD
                    )
            );
            // Equal values do not count as overload. The int casts truncate for display, so a
            // 612.9 g payload against a 600.4 g limit is shown as 612 and 600.
            if (payload > capacity) {
                return new DroneAssemblyStatus(
                        Component.m_237110_(
                                "screen.mhwarfare.fiber.overload",
                                (int) payload,
                                (int) capacity
                        ),
                        0xFFFFAE58
                );
            }
        }

        // Mission readiness is tested before flight readiness, so the mission message wins when
        // both hold. Failing both checks yields the incomplete line.
        if (this.f_97732_.isMissionReady()) {
            return new DroneAssemblyStatus(
                    Component.m_237115_("screen.mhwarfare.assembly.mission_ready"),
                    0xFF58E68A
            );
        }
        if (this.f_97732_.isFlightReady()) {
            return new DroneAssemblyStatus(
                    Component.m_237115_("screen.mhwarfare.assembly.flight_ready"),
                    0xFFFFCE62
            );
        }
        return new DroneAssemblyStatus(
                Component.m_237115_("screen.mhwarfare.assembly.incomplete"),
                0xFFFF6E74
        );
    }

    /**
     * The label key is the shared prefix plus the short name, so "twr" gives
     * screen.mhwarfare.assembly.stat.twr. The row uses the default stat color from the
     * two-argument constructor.
     */
    private static DroneAssemblyStat stat(String key, Component value) {
        return new DroneAssemblyStat(
                Component.m_237115_("screen.mhwarfare.assembly.stat." + key),
                value
        );
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the player's locale, and %.1f
     * rounds to one place, so 1234.56 becomes "1234.6".
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
