package net.vallavia.mhwarfare.modules.voice.radio.capability;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Attaches the radio kit to every player, carries it over to the new player entity on respawn and
 * return from the End, and sends it to the client whenever a new client-side player appears.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RadioEquipmentCapabilityEvents {
    public static final ResourceLocation KEY = new ResourceLocation("mhwarfare", "radio_equipment");

    private RadioEquipmentCapabilityEvents() {
    }

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            Provider provider = new Provider();
            // No invalidation listener: the kit of a removed player stays readable once Clone revives its capabilities.
            event.addCapability(KEY, provider);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The old entity's capabilities are already invalidated at this point; they are revived
        // just long enough to copy the kit across.
        Player original = event.getOriginal();
        original.reviveCaps();
        RadioEquipmentApi.get(original).ifPresent(oldKit ->
                RadioEquipmentApi.get(event.getEntity()).ifPresent(newKit -> newKit.deserializeNBT(oldKit.serializeNBT())));
        original.invalidateCaps();
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        syncIfServer(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        syncIfServer(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        syncIfServer(event.getEntity());
    }

    private static void syncIfServer(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            RadioEquipmentApi.syncTo(serverPlayer);
        }
    }

    private static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final RadioEquipmentHandler handler = new RadioEquipmentHandler();
        private final LazyOptional<IRadioEquipment> optional = LazyOptional.of(() -> handler);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return RadioEquipmentCapabilities.RADIO_EQUIPMENT.orEmpty(cap, optional);
        }

        @Override
        public CompoundTag serializeNBT() {
            return handler.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            handler.deserializeNBT(nbt);
        }
    }
}
