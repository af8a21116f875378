/*
 * Maps drone entities to the per-class operations the drone server code needs: roll angle, owner
 * lookup and claiming, a string type id, dimension id, and finding a live drone by UUID across all
 * server levels. Each query is a chain of instanceof checks, so adding a drone class means adding
 * a branch to every chain that should know it. The controllable set is the ten classes in
 * isControllableDrone, while typeId also knows four further classes.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Dispatches common drone queries (roll, ownership, type id, lookup) to the
 * concrete drone entity classes. It holds no state.
 */
public final class DroneEntityResolver {
    /**
     * These are the type id strings typeId returns; the khizhak_13_reboff id is returned there as
     * a literal instead of a constant.
     */
    public static final String TYPE_SYCH_1 = "sych_1";
    public static final String TYPE_WILD_HORNETS = "wild_hornets";
    public static final String TYPE_MAVIC = "mavic";
    public static final String TYPE_P1_SUN = "p1_sun";
    public static final String TYPE_BABA_YAGA = "baba_yaga";
    public static final String TYPE_MOLNIYA_1 = "molniya_1";
    public static final String TYPE_HORNET = "hornet";
    public static final String TYPE_LANCET = "lancet";
    public static final String TYPE_FP_1 = "fp_1";
    public static final String TYPE_GERAN_2 = "geran_2";
    public static final String TYPE_GERAN_3 = "geran_3";
    public static final String TYPE_UJ_25 = "uj_25";
    public static final String TYPE_ALEXA_SPATIUM = "alexa_spatium";

    private DroneEntityResolver() {}

    /**
     * Sych1 roll comes from Sych1FlightPhysics rather than from the entity itself. Any entity
     * outside the ten controllable classes, including null, yields 0.
     */
    public static float rollDegrees(Entity entity) {
        if (entity instanceof Sych1Entity sych1) return Sych1FlightPhysics.getRollDegrees(sych1);
        if (entity instanceof WildHornetsEntity drone) return drone.getRollDegrees();
        if (entity instanceof MavicEntity drone) return drone.getRollDegrees();
        if (entity instanceof P1SunEntity drone) return drone.getRollDegrees();
        if (entity instanceof Molniya1Entity drone) return drone.getRollDegrees();
        if (entity instanceof HornetEntity drone) return drone.getRollDegrees();
        if (entity instanceof LancetEntity drone) return drone.getRollDegrees();
        if (entity instanceof BabaYagaEntity drone) return drone.getRollDegrees();
        if (entity instanceof FP1Entity drone) return drone.getRollDegrees();
        if (entity instanceof AlexaSpatiumEntity drone) return drone.getRollDegrees();
        return 0.0F;
    }

    /**
     * Levels are walked in the order m_129785_ yields them, and the first hit that is a
     * controllable drone with m_213877_() false is returned. An entity with that UUID that fails
     * either test is skipped and the search moves to the next level, so null means no live
     * controllable drone was found.
     */
    @Nullable
    public static Entity find(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (isControllableDrone(entity) && !entity.m_213877_()) return entity;
        }
        return null;
    }

    /**
     * Geran2, Geran3, UJ25 and Khizhak13 entities are not in this set, so find never returns them;
     * null gives false because instanceof rejects it.
     */
    public static boolean isControllableDrone(@Nullable Entity entity) {
        return entity instanceof Sych1Entity
            || entity instanceof WildHornetsEntity
            || entity instanceof MavicEntity
            || entity instanceof P1SunEntity
            || entity instanceof Molniya1Entity
            || entity instanceof HornetEntity
            || entity instanceof LancetEntity
            || entity instanceof BabaYagaEntity
            || entity instanceof FP1Entity
            || entity instanceof AlexaSpatiumEntity;
    }

    /**
     * The result is null for a null or non-drone entity as well as for an unowned drone, so
     * callers cannot tell these cases apart from the result alone.
     */
    @Nullable
    public static UUID ownerUuid(@Nullable Entity entity) {
        if (entity instanceof Sych1Entity sych1) return sych1.getOwnerUUID();
        if (entity instanceof WildHornetsEntity drone) return drone.getOwnerUUID();
        if (entity instanceof MavicEntity drone) return drone.getOwnerUUID();
        if (entity instanceof P1SunEntity drone) return drone.getOwnerUUID();
        if (entity instanceof Molniya1Entity drone) return drone.getOwnerUUID();
        if (entity instanceof HornetEntity drone) return drone.getOwnerUUID();
        if (entity instanceof LancetEntity drone) return drone.getOwnerUUID();
        if (entity instanceof BabaYagaEntity drone) return drone.getOwnerUUID();
        if (entity instanceof FP1Entity drone) return drone.getOwnerUUID();
        if (entity instanceof AlexaSpatiumEntity drone) return drone.getOwnerUUID();
        return null;
    }

    /**
     * Delegates to the drone's own check; the result is false for anything outside the
     * controllable set, including null.
     */
    public static boolean isOwnedBy(Entity entity, Player player) {
        if (entity instanceof Sych1Entity sych1) return sych1.isOwnedBy(player);
        if (entity instanceof WildHornetsEntity drone) return drone.isOwnedBy(player);
        if (entity instanceof MavicEntity drone) return drone.isOwnedBy(player);
        if (entity instanceof P1SunEntity drone) return drone.isOwnedBy(player);
        if (entity instanceof Molniya1Entity drone) return drone.isOwnedBy(player);
        if (entity instanceof HornetEntity drone) return drone.isOwnedBy(player);
        if (entity instanceof LancetEntity drone) return drone.isOwnedBy(player);
        if (entity instanceof BabaYagaEntity drone) return drone.isOwnedBy(player);
        if (entity instanceof FP1Entity drone) return drone.isOwnedBy(player);
        if (entity instanceof AlexaSpatiumEntity drone) return drone.isOwnedBy(player);
        return false;
    }

    /**
     * Sets the player as owner only when the drone has none, so an existing owner is never
     * replaced and non-drones are ignored. Sych1 tests ownership through hasOwner, the others
     * through a null owner UUID. The player must be non-null whenever a branch matches, since its
     * UUID is read there.
     */
    public static void claimIfUnowned(Entity entity, Player player) {
        if (entity instanceof Sych1Entity sych1 && !sych1.hasOwner()) {
            sych1.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof WildHornetsEntity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof MavicEntity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof P1SunEntity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof Molniya1Entity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof HornetEntity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof LancetEntity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof BabaYagaEntity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof FP1Entity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        } else if (entity instanceof AlexaSpatiumEntity drone && drone.getOwnerUUID() == null) {
            drone.setOwnerUUID(player.m_20148_());
        }
    }

    /**
     * Order matters because the first matching instanceof wins: Khizhak13 is tested before all
     * others, and FP1 after Geran2, Geran3 and UJ25. Anything unmatched, including Sych1Entity, a
     * non-drone or null, falls through to TYPE_SYCH_1.
     */
    public static String typeId(Entity entity) {
        if (entity instanceof Khizhak13Entity) return "khizhak_13_reboff";
        if (entity instanceof WildHornetsEntity) return TYPE_WILD_HORNETS;
        if (entity instanceof MavicEntity) return TYPE_MAVIC;
        if (entity instanceof P1SunEntity) return TYPE_P1_SUN;
        if (entity instanceof Molniya1Entity) return TYPE_MOLNIYA_1;
        if (entity instanceof HornetEntity) return TYPE_HORNET;
        if (entity instanceof LancetEntity) return TYPE_LANCET;
        if (entity instanceof BabaYagaEntity) return TYPE_BABA_YAGA;
        if (entity instanceof Geran2Entity) return TYPE_GERAN_2;
        if (entity instanceof Geran3Entity) return TYPE_GERAN_3;
        if (entity instanceof UJ25Entity) return TYPE_UJ_25;
        if (entity instanceof FP1Entity) return TYPE_FP_1;
        if (entity instanceof AlexaSpatiumEntity) return TYPE_ALEXA_SPATIUM;
        return TYPE_SYCH_1;
    }

    /**
     * Chains m_9236_, m_46472_ and m_135782_ on the entity to get a ResourceLocation; a null
     * entity throws NullPointerException.
     */
    public static ResourceLocation dimension(Entity entity) {
        return entity.m_9236_().m_46472_().m_135782_();
    }
}
