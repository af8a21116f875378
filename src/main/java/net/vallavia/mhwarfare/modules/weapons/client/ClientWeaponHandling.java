/*
 * Keeps a client-side record of the weapon handling actions (fire, reload, eject, cancel) that the
 * server announces per entity and hand, and feeds it to rendering code for animation progress,
 * magazine display and muzzle smoke. accept checks each packet against the loaded level, entity,
 * owner and held item before storing a State keyed by owner UUID and hand. get, forStack and the
 * magazine helpers read those states and report nothing once an action's progress reaches one.
 * Pending smoke puffs are emitted either by muzzle, from the rendered weapon pose, or by tick,
 * from a point estimated off the actor's view, and tick drops states that turn invalid or finish.
 * bind discards every state whenever the client's level changes.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.vallavia.mhwarfare.modules.weapons.network.WeaponHandlingS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponParticles;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT)
public final class ClientWeaponHandling {
    /**
     * Snapshot of one action. The Item captured here lets valid() detect a swapped weapon, and
     * smoke counts puffs not yet emitted, which only emitSmoke decrements.
     */
    public static final class State {
        public final LivingEntity actor;
        public final InteractionHand hand;
        public final Item item;
        public final WeaponHandling.Kind kind;
        public final int oldRounds;
        public final int duration;
        private final long started;
        private int smoke;

        State(LivingEntity actor, WeaponHandlingS2CPacket packet, long started, int smoke) {
            this.actor = actor;
            this.hand = packet.hand();
            // Takes the Item now in the hand rather than the packet's item id; accept has already
            // checked that the two match.
            this.item = actor.m_21120_(this.hand).m_41720_();
            this.kind = packet.kind();
            this.oldRounds = packet.oldRounds();
            this.duration = packet.ticks();
            this.started = started;
            this.smoke = smoke;
        }

        /**
         * Fraction of duration elapsed since started, counted in level time plus the partial tick
         * and clamped to [0, 1]. For example, with started 100, duration 20, time 110 and partial
         * 0.5 this gives 10.5 / 20 = 0.525. duration is at least 1 because accept rejects shorter
         * tick counts.
         */
        public float progress(float partial) {
            return Mth.m_14036_((actor.m_9236_().m_46467_() - started + partial) / (float) duration, 0F, 1F);
        }

        /**
         * Reload and eject are the kinds that animate the magazine; supportNeeded and the magazine
         * helpers key off this.
         */
        public boolean magazineAction() {
            return kind == WeaponHandling.Kind.RELOAD || kind == WeaponHandling.Kind.EJECT;
        }
    }

    /**
     * One state per owner and hand, so a new packet for the same hand replaces the previous
     * action.
     */
    private record Key(UUID owner, InteractionHand hand) {
    }

    /**
     * Insertion-ordered, so the eviction loop in accept removes the oldest key; putting an
     * existing key again keeps its original position.
     */
    private static final LinkedHashMap<Key, State> STATES = new LinkedHashMap<>();
    /**
     * Last level seen by bind, held only for an identity comparison.
     */
    private static Object world;

    private ClientWeaponHandling() {
    }

    /**
     * Compares the current level by identity; on any change, including to or from null, it clears
     * all states and the arm pose render state.
     */
    private static void bind() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            STATES.clear();
            WeaponArmPose.clearRenderState();
            world = current;
        }
    }

    public static void accept(WeaponHandlingS2CPacket packet) {
        bind();
        Minecraft client = Minecraft.m_91087_();
        // Drops the packet when no level is loaded, when its dimension is not the loaded one, or
        // when its duration lies outside 1 to 80 ticks.
        if (client.f_91073_ == null
                || !client.f_91073_.m_46472_().m_135782_().equals(packet.dimension())
                || packet.ticks() < 1
                || packet.ticks() > 80) {
            return;
        }
        // The entity id must resolve to a living entity whose UUID matches the packet's owner, so
        // an id now held by another entity is ignored.
        if (!(client.f_91073_.m_6815_(packet.entityId()) instanceof LivingEntity actor)
                || !actor.m_20148_().equals(packet.owner())) {
            return;
        }
        // The registry id of the item in that hand must equal the packet's item, so a packet for a
        // weapon that has since been swapped out is ignored.
        if (!BuiltInRegistries.f_257033_.m_7981_(actor.m_21120_(packet.hand()).m_41720_()).equals(packet.item())) {
            return;
        }
        Key key = new Key(packet.owner(), packet.hand());
        State old = STATES.get(key);
        // Each FIRE adds one pending puff, capped at four.
        int smoke = Math.min(4, (old == null ? 0 : old.smoke) + (packet.kind() == WeaponHandling.Kind.FIRE ? 1 : 0));
        // Cancel removes the state, and any pending smoke goes with it.
        if (packet.kind() == WeaponHandling.Kind.CANCEL) {
            STATES.remove(key);
            return;
        }
        // Evict the oldest entries once the map holds 256.
        while (STATES.size() >= 256 && !STATES.containsKey(key)) {
            STATES.remove(STATES.keySet().iterator().next());
        }
        // The new state restarts timing from the current level time but keeps the pending smoke
        // count; for example, an old state with 2 unemitted puffs plus a FIRE packet gives 3.
        STATES.put(key, new State(actor, packet, client.f_91073_.m_46467_(), smoke));
    }

    /**
     * Returns null for null arguments, a missing state, one that fails valid, or one whose
     * progress at partial 0 has reached 1. Such entries are not removed here; tick does that.
     */
    public static State get(LivingEntity actor, InteractionHand hand) {
        bind();
        if (actor == null || hand == null) return null;
        State state = STATES.get(new Key(actor.m_20148_(), hand));
        return state == null || !valid(state) || state.progress(0F) >= 1F ? null : state;
    }

    /**
     * A state stays valid only while its actor is in the level bound by bind, passes the entity's
     * two liveness checks, and still holds the same Item instance in the recorded hand.
     */
    private static boolean valid(State state) {
        return state.actor.m_9236_() == world
                && !state.actor.m_213877_()
                && state.actor.m_6084_()
                && state.actor.m_21120_(state.hand).m_41720_() == state.item;
    }

    /**
     * Given a local hand, this looks up the local player's state for that hand. Otherwise it scans
     * the states in insertion order for the first one that is valid and unfinished and whose actor
     * holds this exact ItemStack instance, compared by reference.
     */
    public static State forStack(ItemStack stack, InteractionHand localHand) {
        Minecraft client = Minecraft.m_91087_();
        if (localHand != null) return get(client.f_91074_, localHand);
        for (State state : STATES.values()) {
            if (valid(state) && state.actor.m_21120_(state.hand) == stack && state.progress(0F) < 1F) {
                return state;
            }
        }
        return null;
    }

    public static boolean supportNeeded(LivingEntity actor, InteractionHand hand) {
        State state = get(actor, hand);
        return state != null && state.magazineAction();
    }

    /**
     * Outside a magazine action this returns the caller's inserted flag. During an eject the
     * magazine shows until 0.78 progress. During a reload the old magazine shows before 0.35 only
     * when oldRounds is non-negative, is hidden from 0.35 to 0.52, and shows again from 0.52; for
     * example, a reload at 0.4 returns false.
     */
    public static boolean magazineVisible(State state, boolean inserted, float partial) {
        if (state == null || !state.magazineAction()) return inserted;
        float progress = state.progress(partial);
        if (state.kind == WeaponHandling.Kind.EJECT) return progress < 0.78F;
        return (progress < 0.35F && state.oldRounds >= 0) || progress >= 0.52F;
    }

    /**
     * During an eject, or during a reload before 0.52 progress, this shows the old round count
     * with negatives clamped to 0; otherwise it returns actual.
     */
    public static int magazineRounds(State state, int actual, float partial) {
        return state != null && state.magazineAction()
                && (state.kind == WeaponHandling.Kind.EJECT || state.progress(partial) < 0.52F)
                ? Math.max(0, state.oldRounds) : actual;
    }

    public static void muzzle(ItemStack stack, InteractionHand localHand, PoseStack pose) {
        State state = forStack(stack, localHand);
        if (state == null || state.smoke == 0) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91288_() == null) return;

        // Transforms the origin of the current pose by the camera's transform and adds the camera
        // position, giving a world point for the muzzle.
        Vector3f local = pose.m_85850_().m_252922_().transformPosition(new Vector3f());
        client.f_91063_.m_109153_().m_253121_().transform(local);
        Vec3 world = client.f_91063_.m_109153_().m_90583_()
                .m_82520_(local.x, local.y, local.z);
        // Stops when x is not finite or the point lies more than 4 blocks (squared distance 16)
        // from the actor's eye point, so a stray pose cannot place smoke far away.
        if (!Double.isFinite(world.f_82479_) || world.m_82557_(state.actor.m_146892_()) > 16) return;
        emitSmoke(state, world);
    }

    /**
     * Spawns one particle per pending puff, all at the same origin with a slight upward velocity,
     * and leaves the counter at zero so muzzle and tick never emit the same puffs twice.
     */
    private static void emitSmoke(State state, Vec3 origin) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        while (state.smoke > 0) {
            state.smoke--;
            client.f_91073_.m_7106_(
                    WeaponParticles.PM_SMOKE.get(),
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    0D,
                    0.0018D,
                    0D
            );
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END; it is skipped when no level is loaded or the client is
        // paused.
        if (event.phase != TickEvent.Phase.END) return;
        bind();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91104_()) return;
        Iterator<State> iterator = STATES.values().iterator();
        while (iterator.hasNext()) {
            State state = iterator.next();
            if (!valid(state)) {
                iterator.remove();
                continue;
            }
            // Smoke still pending 2 or more ticks after the action started, for example because
            // the muzzle was never rendered, falls back to a point estimated from the actor's
            // view.
            if (state.smoke > 0 && client.f_91073_.m_46467_() - state.started >= 2) {
                Vec3 forward = state.actor.m_20252_(1F);
                // Horizontal perpendicular to forward, normalised; for example, forward (0, 0, 1)
                // gives side (-1, 0, 0).
                Vec3 side = new Vec3(-forward.f_82481_, 0D, forward.f_82479_).m_82541_();
                HumanoidArm arm = state.hand == InteractionHand.MAIN_HAND
                        ? state.actor.m_5737_() : state.actor.m_5737_().m_20828_();
                // Aiming means the actor is using the item in this state's hand. The AK74 muzzle
                // sits 1.15 ahead and other items 0.55. Aiming keeps the point near centre (0.04
                // sideways, 0.08 down), against 0.27 sideways and 0.30 down otherwise.
                boolean aiming = state.actor.m_6117_() && state.actor.m_7655_() == state.hand;
                double muzzle = state.item instanceof AK74Item ? 1.15D : 0.55D;
                double lateral = aiming ? 0.04D * (arm == HumanoidArm.RIGHT ? 1D : -1D)
                        : 0.27D * (arm == HumanoidArm.RIGHT ? 1D : -1D);
                double drop = aiming ? -0.08D : -0.30D;
                Vec3 origin = state.actor.m_146892_()
                        .m_82549_(forward.m_82490_(muzzle))
                        .m_82549_(side.m_82490_(lateral))
                        .m_82520_(0D, drop, 0D);
                emitSmoke(state, origin);
            }
            // A finished state is kept until its smoke has been emitted, so removal waits for both
            // conditions.
            if (state.progress(0F) >= 1F && state.smoke == 0) {
                iterator.remove();
            }
        }
    }
}
