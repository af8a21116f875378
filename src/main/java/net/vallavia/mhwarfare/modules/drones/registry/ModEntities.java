/*
 * Declares the drones module's entity types and queues them in a Forge DeferredRegister under the
 * mhwarfare namespace. Each public field holds a RegistryObject whose supplier builds an
 * EntityType from a constructor reference and a fixed chain of builder calls. Forge runs that
 * supplier when it fires the entity-type registry event, not when this class loads. Nothing
 * reaches the game registry until register is called with the mod event bus, and a RegistryObject
 * can only be resolved after that event. Other code reaches each type through these static fields.
 */
package net.vallavia.mhwarfare.modules.drones.registry;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumVisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaPayloadEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1BoosterEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2BoosterEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicMiniPayloadEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.RemoteExplosionVisualEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25BoosterEntity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.radar.LysRadarEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    /**
     * Every field below adds its entry through this one register, so each id becomes
     * mhwarfare:<name>. Names must be unique within this register and must be valid resource-path
     * text (lowercase letters, digits, underscores and similar). Forge refuses a duplicate name or
     * invalid text.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
        DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhwarfare");

    /**
     * Each entry follows the same pattern. m_20704_ takes the constructor reference and
     * MobCategory.MISC, m_20699_ takes two floats, m_20702_ and m_20717_ take one int each, and
     * m_20712_ takes a string equal to the registration name. That name is written twice, so a
     * rename has to change both literals. This entry is the only one passing 20 to m_20717_.
     */
    public static final RegistryObject<EntityType<LysRadarEntity>> RADAR_LYS_M =
        ENTITY_TYPES.register("radar_lys_m", () -> EntityType.Builder.m_20704_(LysRadarEntity::new, MobCategory.MISC)
            .m_20699_(1.10F, 2.15F)
            .m_20702_(16)
            .m_20717_(20)
            .m_20712_("radar_lys_m"));

    /**
     * All the entries use MobCategory.MISC, so none of these types fall into the categories used
     * for natural mob spawning.
     */
    public static final RegistryObject<EntityType<Sych1Entity>> SYCH_1 =
        ENTITY_TYPES.register("sych_1", () -> EntityType.Builder.m_20704_(Sych1Entity::new, MobCategory.MISC)
            .m_20699_(2.70F, 0.65F)
            .m_20702_(24)
            .m_20717_(1)
            .m_20712_("sych_1"));

    public static final RegistryObject<EntityType<WildHornetsEntity>> WILD_HORNETS =
        ENTITY_TYPES.register("wild_hornets", () -> EntityType.Builder.m_20704_(WildHornetsEntity::new, MobCategory.MISC)
            .m_20699_(0.95F, 0.32F)
            .m_20702_(20)
            .m_20717_(1)
            .m_20712_("wild_hornets"));

    public static final RegistryObject<EntityType<Khizhak13Entity>> KHIZHAK_13_REBOFF =
        ENTITY_TYPES.register("khizhak_13_reboff", () -> EntityType.Builder.m_20704_(Khizhak13Entity::new, MobCategory.MISC)
            .m_20699_(1.05F, 0.42F)
            .m_20702_(20)
            .m_20717_(1)
            .m_20712_("khizhak_13_reboff"));

    public static final RegistryObject<EntityType<MavicEntity>> MAVIC =
        ENTITY_TYPES.register("mavic", () -> EntityType.Builder.m_20704_(MavicEntity::new, MobCategory.MISC)
            .m_20699_(1.05F, 0.42F)
            .m_20702_(16)
            .m_20717_(1)
            .m_20712_("mavic"));

    public static final RegistryObject<EntityType<P1SunEntity>> P1_SUN =
        ENTITY_TYPES.register("p1_sun", () -> EntityType.Builder.m_20704_(P1SunEntity::new, MobCategory.MISC)
            .m_20699_(1.28F, 1.28F)
            .m_20702_(24)
            .m_20717_(1)
            .m_20712_("p1_sun"));

    public static final RegistryObject<EntityType<Molniya1Entity>> MOLNIYA_1 =
        ENTITY_TYPES.register("molniya_1", () -> EntityType.Builder.m_20704_(Molniya1Entity::new, MobCategory.MISC)
            .m_20699_(2.85F, 0.72F)
            .m_20702_(32)
            .m_20717_(1)
            .m_20712_("molniya_1"));

    /**
     * HORNET passes 40 to m_20702_, between the 32 of MOLNIYA_1 and the 48 of LANCET. Its first
     * float, 2.5874999F, is the only value in the file not written to two decimals.
     */
    public static final RegistryObject<EntityType<HornetEntity>> HORNET =
        ENTITY_TYPES.register("hornet", () -> EntityType.Builder.m_20704_(HornetEntity::new, MobCategory.MISC)
            .m_20699_(2.5874999F, 0.713F)
            .m_20702_(40)
            .m_20717_(1)
            .m_20712_("hornet"));

    public static final RegistryObject<EntityType<LancetEntity>> LANCET =
        ENTITY_TYPES.register("lancet", () -> EntityType.Builder.m_20704_(LancetEntity::new, MobCategory.MISC)
            .m_20699_(2.10F, 0.72F)
            .m_20702_(48)
            .m_20717_(1)
            .m_20712_("lancet"));

    /**
     * FP_1 has the largest float pair in the file, 5.80 and 1.35. Its booster and visual debris
     * are separate entries declared right after it, each with a much smaller pair of its own.
     */
    public static final RegistryObject<EntityType<FP1Entity>> FP_1 =
        ENTITY_TYPES.register("fp_1", () -> EntityType.Builder.m_20704_(FP1Entity::new, MobCategory.MISC)
            .m_20699_(5.80F, 1.35F)
            .m_20702_(48)
            .m_20717_(1)
            .m_20712_("fp_1"));

    public static final RegistryObject<EntityType<FP1BoosterEntity>> FP_1_BOOSTER =
        ENTITY_TYPES.register("fp_1_booster", () -> EntityType.Builder.m_20704_(FP1BoosterEntity::new, MobCategory.MISC)
            .m_20699_(0.45F, 0.45F)
            .m_20702_(48)
            .m_20717_(1)
            .m_20712_("fp_1_booster"));

    /**
     * The five visual debris entries (FP_1, GERAN_2, GERAN_3, ALEXA_SPATIUM, UJ_25) are the only
     * ones passing 2 to m_20717_. Every other entry except the radar passes 1, so a new debris
     * type copied from one of these carries the 2 along.
     */
    public static final RegistryObject<EntityType<FP1VisualDebrisEntity>> FP_1_VISUAL_DEBRIS =
        ENTITY_TYPES.register("fp_1_visual_debris", () -> EntityType.Builder.m_20704_(FP1VisualDebrisEntity::new, MobCategory.MISC)
            .m_20699_(1.20F, 0.55F)
            .m_20702_(32)
            .m_20717_(2)
            .m_20712_("fp_1_visual_debris"));

    /**
     * Other code reaches each type through its field and name, so declaring this debris entry
     * ahead of GERAN_2 does not change how either is found.
     */
    public static final RegistryObject<EntityType<Geran2VisualDebrisEntity>> GERAN_2_VISUAL_DEBRIS =
        ENTITY_TYPES.register("geran_2_visual_debris", () -> EntityType.Builder.m_20704_(Geran2VisualDebrisEntity::new, MobCategory.MISC)
            .m_20699_(1.05F, 0.45F)
            .m_20702_(32)
            .m_20717_(2)
            .m_20712_("geran_2_visual_debris"));

    public static final RegistryObject<EntityType<Geran2Entity>> GERAN_2 =
        ENTITY_TYPES.register("geran_2", () -> EntityType.Builder.m_20704_(Geran2Entity::new, MobCategory.MISC)
            .m_20699_(3.65F, 0.92F)
            .m_20702_(48)
            .m_20717_(1)
            .m_20712_("geran_2"));

    /**
     * GERAN_3 reuses GERAN_2's float pair (3.65, 0.92) but passes 64 to m_20702_ instead of 48.
     * Unlike GERAN_2, it has no booster entry in this class.
     */
    public static final RegistryObject<EntityType<Geran3Entity>> GERAN_3 =
        ENTITY_TYPES.register("geran_3", () -> EntityType.Builder.m_20704_(Geran3Entity::new, MobCategory.MISC)
            .m_20699_(3.65F, 0.92F)
            .m_20702_(64)
            .m_20717_(1)
            .m_20712_("geran_3"));

    public static final RegistryObject<EntityType<Geran3VisualDebrisEntity>> GERAN_3_VISUAL_DEBRIS =
        ENTITY_TYPES.register("geran_3_visual_debris", () -> EntityType.Builder.m_20704_(Geran3VisualDebrisEntity::new, MobCategory.MISC)
            .m_20699_(1.05F, 0.45F)
            .m_20702_(40)
            .m_20717_(2)
            .m_20712_("geran_3_visual_debris"));

    /**
     * The three boosters pass the same ints as their parent entries (48, 1 for GERAN_2 and FP_1;
     * 64, 1 for UJ_25) but far smaller floats. The one exception is UJ_25_BOOSTER, whose first
     * float, 0.28, is smaller than its second, 0.70.
     */
    public static final RegistryObject<EntityType<Geran2BoosterEntity>> GERAN_2_BOOSTER =
        ENTITY_TYPES.register("geran_2_booster", () -> EntityType.Builder.m_20704_(Geran2BoosterEntity::new, MobCategory.MISC)
            .m_20699_(0.38F, 0.38F)
            .m_20702_(48)
            .m_20717_(1)
            .m_20712_("geran_2_booster"));

    public static final RegistryObject<EntityType<UJ25Entity>> UJ_25 =
        ENTITY_TYPES.register("uj_25", () -> EntityType.Builder.m_20704_(UJ25Entity::new, MobCategory.MISC)
            .m_20699_(3.20F, 1.10F)
            .m_20702_(64)
            .m_20717_(1)
            .m_20712_("uj_25"));

    public static final RegistryObject<EntityType<AlexaSpatiumEntity>> ALEXA_SPATIUM =
        ENTITY_TYPES.register("alexa_spatium", () -> EntityType.Builder.m_20704_(AlexaSpatiumEntity::new, MobCategory.MISC)
            .m_20699_(1.90F, 0.55F)
            .m_20702_(64)
            .m_20717_(1)
            .m_20712_("alexa_spatium"));

    public static final RegistryObject<EntityType<AlexaSpatiumVisualDebrisEntity>> ALEXA_SPATIUM_VISUAL_DEBRIS =
        ENTITY_TYPES.register("alexa_spatium_visual_debris", () -> EntityType.Builder.m_20704_(AlexaSpatiumVisualDebrisEntity::new, MobCategory.MISC)
            .m_20699_(0.82F, 0.38F)
            .m_20702_(40)
            .m_20717_(2)
            .m_20712_("alexa_spatium_visual_debris"));

    public static final RegistryObject<EntityType<UJ25BoosterEntity>> UJ_25_BOOSTER =
        ENTITY_TYPES.register("uj_25_booster", () -> EntityType.Builder.m_20704_(UJ25BoosterEntity::new, MobCategory.MISC)
            .m_20699_(0.28F, 0.70F)
            .m_20702_(64)
            .m_20717_(1)
            .m_20712_("uj_25_booster"));

    public static final RegistryObject<EntityType<UJ25VisualDebrisEntity>> UJ_25_VISUAL_DEBRIS =
        ENTITY_TYPES.register("uj_25_visual_debris", () -> EntityType.Builder.m_20704_(UJ25VisualDebrisEntity::new, MobCategory.MISC)
            .m_20699_(1.05F, 0.48F)
            .m_20702_(40)
            .m_20717_(2)
            .m_20712_("uj_25_visual_debris"));

    /**
     * BABA_YAGA and BABA_YAGA_PAYLOAD pass the same ints (32, 1), so the two differ only in their
     * constructor, their floats and their name.
     */
    public static final RegistryObject<EntityType<BabaYagaEntity>> BABA_YAGA =
        ENTITY_TYPES.register("baba_yaga", () -> EntityType.Builder.m_20704_(BabaYagaEntity::new, MobCategory.MISC)
            .m_20699_(2.35F, 1.05F)
            .m_20702_(32)
            .m_20717_(1)
            .m_20712_("baba_yaga"));

    public static final RegistryObject<EntityType<BabaYagaPayloadEntity>> BABA_YAGA_PAYLOAD =
        ENTITY_TYPES.register("baba_yaga_payload", () -> EntityType.Builder.m_20704_(BabaYagaPayloadEntity::new, MobCategory.MISC)
            .m_20699_(0.48F, 0.24F)
            .m_20702_(32)
            .m_20717_(1)
            .m_20712_("baba_yaga_payload"));

    /**
     * MAVIC_MINI_PAYLOAD passes 10 to m_20702_, the smallest value in the file. Every other entry
     * passes between 16 and 64.
     */
    public static final RegistryObject<EntityType<MavicMiniPayloadEntity>> MAVIC_MINI_PAYLOAD =
        ENTITY_TYPES.register("mavic_mini_payload", () -> EntityType.Builder.m_20704_(MavicMiniPayloadEntity::new, MobCategory.MISC)
            .m_20699_(0.22F, 0.30F)
            .m_20702_(10)
            .m_20717_(1)
            .m_20712_("mavic_mini_payload"));

    /**
     * REMOTE_EXPLOSION_VISUAL has the smallest float pair in the file, 0.1 by 0.1, and passes the
     * maximum 64 to m_20702_.
     */
    public static final RegistryObject<EntityType<RemoteExplosionVisualEntity>> REMOTE_EXPLOSION_VISUAL =
        ENTITY_TYPES.register("remote_explosion_visual", () -> EntityType.Builder.m_20704_(RemoteExplosionVisualEntity::new, MobCategory.MISC)
            .m_20699_(0.1F, 0.1F)
            .m_20702_(64)
            .m_20717_(1)
            .m_20712_("remote_explosion_visual"));

    /**
     * The class only holds static registry fields, so nothing constructs it.
     */
    private ModEntities() {
    }

    /**
     * Calling this method loads the class first, so every static field above has already queued
     * its entry before the bus listener is added. Call it once during mod construction, because
     * Forge refuses to attach one DeferredRegister to a second bus. Forge also refuses entries
     * added after the registry event has fired.
     */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }
}
