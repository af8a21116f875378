// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener: the client side of the game protocol; one
// no-op handle overload per packet (the client stand-in overrides what it mirrors).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Every handler here is a default that does nothing, so an implementer may skip any packet, while
 * in vanilla these handlers are abstract and cover many more packet types.
 */
public interface ClientGamePacketListener extends PacketListener {
    default void handle(ClientboundAddEntityPacket packet) {
    }

    default void handle(ClientboundAddPlayerPacket packet) {
    }

    default void handle(ClientboundAnimatePacket packet) {
    }

    default void handle(ClientboundBlockEntityDataPacket packet) {
    }

    default void handle(ClientboundBlockUpdatePacket packet) {
    }

    default void handle(ClientboundBundlePacket packet) {
    }

    default void handle(ClientboundCustomPayloadPacket packet) {
    }

    default void handle(ClientboundDamageEventPacket packet) {
    }

    default void handle(ClientboundEntityEventPacket packet) {
    }

    default void handle(ClientboundForgetLevelChunkPacket packet) {
    }

    default void handle(ClientboundHurtAnimationPacket packet) {
    }

    default void handle(ClientboundLevelChunkWithLightPacket packet) {
    }

    default void handle(ClientboundLightUpdatePacket packet) {
    }

    default void handle(ClientboundMoveEntityPacket packet) {
    }

    default void handle(ClientboundRemoveEntitiesPacket packet) {
    }

    default void handle(ClientboundRemoveMobEffectPacket packet) {
    }

    default void handle(ClientboundRotateHeadPacket packet) {
    }

    default void handle(ClientboundSectionBlocksUpdatePacket packet) {
    }

    default void handle(ClientboundSetEntityDataPacket packet) {
    }

    default void handle(ClientboundSetEntityLinkPacket packet) {
    }

    default void handle(ClientboundSetEntityMotionPacket packet) {
    }

    default void handle(ClientboundSetEquipmentPacket packet) {
    }

    default void handle(ClientboundSetPassengersPacket packet) {
    }

    default void handle(ClientboundTakeItemEntityPacket packet) {
    }

    default void handle(ClientboundTeleportEntityPacket packet) {
    }

    default void handle(ClientboundUpdateAttributesPacket packet) {
    }

    default void handle(ClientboundUpdateMobEffectPacket packet) {
    }

}
