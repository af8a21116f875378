/*
 * Carries a client's request to fire the Stinger in a given hand and runs the launch on the
 * server. The server re-checks the player, the held launcher's tube state and the current target
 * lock. It then spawns a missile beside the firing arm, aimed along the player's view at the
 * centre of the locked target. Only after the world accepts the missile does it spend the tube,
 * clear the lock, start a cooldown and play the launch sound.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.network;

import java.util.Locale;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceEntities;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceSounds;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerTubeState;
import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetLockManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record StingerLaunchC2SPacket(InteractionHand hand) {
    public static void encode(StingerLaunchC2SPacket packet, FriendlyByteBuf buffer) {
        // A null hand is written as MAIN_HAND, so decode always yields a non-null value.
        buffer.m_130068_(packet.hand == null ? InteractionHand.MAIN_HAND : packet.hand);
    }

    public static StingerLaunchC2SPacket decode(FriendlyByteBuf buffer) {
        return new StingerLaunchC2SPacket(buffer.m_130066_(InteractionHand.class));
    }

    public static void handle(StingerLaunchC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The launch is deferred to the server main thread, because it touches entities and
        // inventories.
        context.enqueueWork(() -> launch(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void launch(StingerLaunchC2SPacket packet, ServerPlayer player) {
        // Removed, dead or spectating players, or a player outside a server level, cannot fire.
        if (player == null
                || player.m_213877_()
                || !player.m_6084_()
                || player.m_5833_()
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        InteractionHand hand = packet.hand == null ? InteractionHand.MAIN_HAND : packet.hand;
        ItemStack launcherStack = player.m_21120_(hand);
        // Only a launcher whose tube is READY can fire, so a spent tube must be reloaded first.
        if (!(launcherStack.m_41720_() instanceof StingerLauncherItem)
                || StingerLauncherItem.getTubeState(launcherStack) != StingerTubeState.READY) {
            return;
        }

        // Firing needs a target already locked for this player and hand; without one the request
        // is silently dropped.
        Entity target = StingerTargetLockManager.lockedTarget(player, hand);
        if (target == null) {
            return;
        }

        Vec3 direction = player.m_20252_(1.0F);
        // Crossing the view direction with world up gives a horizontal right vector. Looking along
        // +X, (1,0,0) × (0,1,0) = (0,0,1).
        Vec3 right = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // Looking straight up or down makes the cross product near zero; it is left unnormalised,
        // so the sideways offset practically vanishes.
        if (right.m_82556_() > 1.0E-8D) {
            right = right.m_82541_();
        }
        // The off hand fires from the arm opposite the player's main arm.
        HumanoidArm firingArm = hand == InteractionHand.MAIN_HAND
                ? player.m_5737_()
                : player.m_5737_() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        double side = firingArm == HumanoidArm.RIGHT ? 0.16D : -0.16D;
        // Spawn point is the eye position moved 0.64 forward, 0.16 toward the firing side and 0.24
        // down. A right-armed player looking along +X gets eye + (0.64, -0.24, 0.16).
        Vec3 origin = player.m_146892_()
                .m_82549_(direction.m_82490_(0.64D))
                .m_82549_(right.m_82490_(side))
                .m_82520_(0.0D, -0.24D, 0.0D);

        StingerMissileEntity missile = new StingerMissileEntity((EntityType) OrdnanceEntities.STINGER_MISSILE.get(), level);
        missile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        missile.initializeLaunch(player.m_20148_(), target.m_20148_(), target.m_20191_().m_82399_(), direction);
        // If the world rejects the missile, nothing else changes and the tube stays READY.
        if (!level.m_7967_(missile)) {
            return;
        }

        MHWarfare.LOGGER.info("Stinger missile launched: missile={}, owner={}, target={}, targetType={}, distance={}",
                missile.m_20148_(), player.m_20148_(), target.m_20148_(), target.m_6095_(),
                String.format(Locale.ROOT, "%.1f", player.m_20270_(target)));
        // Spending the tube, clearing the lock and an 8-tick item cooldown happen only after a
        // successful spawn.
        StingerLauncherItem.setTubeState(launcherStack, StingerTubeState.SPENT);
        StingerTargetLockManager.clearAfterLaunch(player);
        player.m_36335_().m_41524_(launcherStack.m_41720_(), 8);
        // A null player argument makes the sound audible to everyone nearby, including the
        // shooter.
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                OrdnanceSounds.STINGER_COLD_LAUNCH.get(), SoundSource.PLAYERS, 1.15F, 1.0F);
    }
}
