package net.vallavia.mhwarfare.modules.drones.remoteview.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;

/** Clientbound packets allowed in remote-view traffic, each with its route and decoder. */
public enum RemotePacketKind {
    LEVEL_CHUNK(ClientboundLevelChunkWithLightPacket.class, Route.TERRAIN, ClientboundLevelChunkWithLightPacket::new),
    FORGET_CHUNK(ClientboundForgetLevelChunkPacket.class, Route.TERRAIN, ClientboundForgetLevelChunkPacket::new),
    BLOCK_UPDATE(ClientboundBlockUpdatePacket.class, Route.TERRAIN, ClientboundBlockUpdatePacket::new),
    SECTION_BLOCKS_UPDATE(ClientboundSectionBlocksUpdatePacket.class, Route.TERRAIN, ClientboundSectionBlocksUpdatePacket::new),
    BLOCK_ENTITY_DATA(ClientboundBlockEntityDataPacket.class, Route.TERRAIN, ClientboundBlockEntityDataPacket::new),
    LIGHT_UPDATE(ClientboundLightUpdatePacket.class, Route.TERRAIN, ClientboundLightUpdatePacket::new),

    ADD_ENTITY(ClientboundAddEntityPacket.class, Route.ENTITY, ClientboundAddEntityPacket::new),
    ADD_PLAYER(ClientboundAddPlayerPacket.class, Route.ENTITY, ClientboundAddPlayerPacket::new),
    REMOVE_ENTITIES(ClientboundRemoveEntitiesPacket.class, Route.ENTITY, ClientboundRemoveEntitiesPacket::new),
    MOVE_ENTITY_POS(ClientboundMoveEntityPacket.Pos.class, Route.ENTITY, RemotePacketKind::decodeMoveEntityPos),
    MOVE_ENTITY_POS_ROT(ClientboundMoveEntityPacket.PosRot.class, Route.ENTITY, RemotePacketKind::decodeMoveEntityPosRot),
    MOVE_ENTITY_ROT(ClientboundMoveEntityPacket.Rot.class, Route.ENTITY, RemotePacketKind::decodeMoveEntityRot),
    TELEPORT_ENTITY(ClientboundTeleportEntityPacket.class, Route.ENTITY, ClientboundTeleportEntityPacket::new),
    ENTITY_DATA(ClientboundSetEntityDataPacket.class, Route.ENTITY, ClientboundSetEntityDataPacket::new),
    ENTITY_MOTION(ClientboundSetEntityMotionPacket.class, Route.ENTITY, ClientboundSetEntityMotionPacket::new),
    ROTATE_HEAD(ClientboundRotateHeadPacket.class, Route.ENTITY, ClientboundRotateHeadPacket::new),
    ENTITY_EVENT(ClientboundEntityEventPacket.class, Route.ENTITY, ClientboundEntityEventPacket::new),
    ANIMATE(ClientboundAnimatePacket.class, Route.ENTITY, ClientboundAnimatePacket::new),
    HURT_ANIMATION(ClientboundHurtAnimationPacket.class, Route.ENTITY, ClientboundHurtAnimationPacket::new),
    ENTITY_LINK(ClientboundSetEntityLinkPacket.class, Route.ENTITY, ClientboundSetEntityLinkPacket::new),
    EQUIPMENT(ClientboundSetEquipmentPacket.class, Route.ENTITY, ClientboundSetEquipmentPacket::new),
    PASSENGERS(ClientboundSetPassengersPacket.class, Route.ENTITY, ClientboundSetPassengersPacket::new),
    ATTRIBUTES(ClientboundUpdateAttributesPacket.class, Route.ENTITY, ClientboundUpdateAttributesPacket::new),
    UPDATE_MOB_EFFECT(ClientboundUpdateMobEffectPacket.class, Route.ENTITY, ClientboundUpdateMobEffectPacket::new),
    REMOVE_MOB_EFFECT(ClientboundRemoveMobEffectPacket.class, Route.ENTITY, ClientboundRemoveMobEffectPacket::new),
    DAMAGE_EVENT(ClientboundDamageEventPacket.class, Route.ENTITY, ClientboundDamageEventPacket::new),
    TAKE_ITEM(ClientboundTakeItemEntityPacket.class, Route.ENTITY, ClientboundTakeItemEntityPacket::new);

    /**
     * Each kind belongs to exactly one route, either terrain or entity.
     */
    public enum Route {
        TERRAIN,
        ENTITY
    }

    /**
     * Lookup is by exact runtime class, so a subclass of a listed packet is not found. That is why
     * the three move-entity variants each have their own constant; the base move-entity class
     * itself has none.
     */
    private static final Map<Class<?>, RemotePacketKind> BY_CLASS;

    static {
        // Every constant must name a distinct class. A duplicate would silently replace the
        // earlier entry, leaving that constant unreachable through find.
        Map<Class<?>, RemotePacketKind> kinds = new HashMap<>();
        for (RemotePacketKind kind : values()) {
            kinds.put(kind.packetClass, kind);
        }
        // Map.copyOf yields an unmodifiable map and throws on null keys or values, so a constant
        // with a null class fails class initialisation.
        BY_CLASS = Map.copyOf(kinds);
    }

    private final Class<?> packetClass;
    private final Route route;
    private final Function<FriendlyByteBuf, ? extends Packet<?>> decoder;

    RemotePacketKind(Class<?> packetClass, Route route,
                     Function<FriendlyByteBuf, ? extends Packet<?>> decoder) {
        this.packetClass = packetClass;
        this.route = route;
        this.decoder = decoder;
    }

    public Route route() {
        return route;
    }

    /**
     * The decoder consumes bytes from the buffer, so the buffer must hold exactly this kind's
     * packet body at its read position.
     */
    public Packet<?> decode(FriendlyByteBuf buffer) {
        return decoder.apply(buffer);
    }

    public static RemotePacketKind find(Packet<?> packet) {
        // Returns null both for a null packet and for any packet class not listed here; callers
        // must treat null as "not allowed".
        return packet == null ? null : BY_CLASS.get(packet.getClass());
    }

    // Move-entity packets are read field by field in their wire order.
    private static Packet<?> decodeMoveEntityPos(FriendlyByteBuf buffer) {
        return new ClientboundMoveEntityPacket.Pos(
                buffer.m_130242_(), buffer.readShort(), buffer.readShort(),
                buffer.readShort(), buffer.readBoolean());
    }

    private static Packet<?> decodeMoveEntityPosRot(FriendlyByteBuf buffer) {
        return new ClientboundMoveEntityPacket.PosRot(
                buffer.m_130242_(), buffer.readShort(), buffer.readShort(), buffer.readShort(),
                buffer.readByte(), buffer.readByte(), buffer.readBoolean());
    }

    private static Packet<?> decodeMoveEntityRot(FriendlyByteBuf buffer) {
        return new ClientboundMoveEntityPacket.Rot(
                buffer.m_130242_(), buffer.readByte(), buffer.readByte(), buffer.readBoolean());
    }
}
