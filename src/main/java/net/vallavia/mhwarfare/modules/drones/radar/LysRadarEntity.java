/*
 * A placeable radar entity that keeps the authoritative RadarPowerState on the server and mirrors
 * its health, active flag, phase and epoch into synced entity data. Clients rebuild the same
 * values from that data. Placement calls initialize and then restoreItem. serverStep advances the
 * power state, and damage, loading and the menu each call sync after they change it.
 * Right-clicking opens LysRadarMenu through a screen packet that carries this entity's id.
 * Remote-view snapshots carry the same four values so a distant client can apply them directly.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDamageTarget;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Placed Lys-M radar entity; its power state is synced to clients through entity data. */
public final class LysRadarEntity extends Entity implements GeoEntity, MenuProvider, OrdnanceDamageTarget, RemoteViewSnapshotProvider {
  /**
   * PHASE is the antenna angle fixed at game time EPOCH, so a client can extrapolate the bearing
   * with RadarMath.angle instead of receiving it every tick.
   */
  private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.m_135353_(LysRadarEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Boolean> ACTIVE = SynchedEntityData.m_135353_(LysRadarEntity.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Float> PHASE = SynchedEntityData.m_135353_(LysRadarEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Long> EPOCH = SynchedEntityData.m_135353_(LysRadarEntity.class, EntityDataSerializers.f_244073_);
  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
  private final RadarPowerState power = new RadarPowerState();
  /**
   * A null owner makes canAccess admit every player, and ownerName is the key for the team lookup.
   */
  private UUID owner;
  private String ownerName = "";

  public LysRadarEntity(EntityType<? extends LysRadarEntity> type, Level level) { super(type, level); m_20242_(true); }
  /**
   * These defaults match a fresh RadarPowerState: full health, inactive, zero phase and zero
   * epoch.
   */
  @Override protected void m_8097_() { f_19804_.m_135372_(HEALTH, RadarMath.MAX_HEALTH); f_19804_.m_135372_(ACTIVE, false); f_19804_.m_135372_(PHASE, 0F); f_19804_.m_135372_(EPOCH, 0L); }
  public RadarPowerState power() { return power; }
  /**
   * Where the level flag marks the client, these getters read synced data; elsewhere they read the
   * live power state, so server-side callers never see a value waiting for the next sync.
   */
  public boolean active() { return m_9236_().f_46443_ ? f_19804_.m_135370_(ACTIVE) : power.active(); }
  public float health() { return m_9236_().f_46443_ ? f_19804_.m_135370_(HEALTH) : power.health(); }
  /**
   * On the client with PHASE 90, EPOCH 1000, now 1010 and active, the result is 90 + 10 × 1 = 100
   * degrees; when inactive it stays 90.
   */
  public double bearing(double now) { return m_9236_().f_46443_ ? RadarMath.angle(f_19804_.m_135370_(PHASE), f_19804_.m_135370_(EPOCH), now, active()) : power.angle(now); }
  /**
   * Offsets 1/16 block along the yaw's facing and 1.725 up; at yaw 0 the offset is (0, 1.725,
   * -0.0625).
   */
  public Vec3 antennaOrigin() { double r = Math.toRadians(m_146908_()); return m_20182_().m_82520_(Math.sin(r) / 16.0, 1.725, -Math.cos(r) / 16.0); }
  /**
   * Starts the power state at full health with no fuel and disabled, and uses the yaw as the phase
   * so the antenna begins aligned with the body.
   */
  public void initialize(Player placer, float yaw) { owner = placer.m_20148_(); ownerName = placer.m_6302_(); m_146922_(yaw); f_19859_ = yaw; power.restore(RadarMath.MAX_HEALTH, 0, false, yaw, m_9236_().m_46467_()); sync(); }
  public boolean canAccess(Player player) {
    if (owner == null || player.m_20148_().equals(owner)) return true;
    // Otherwise access depends on a scoreboard team looked up by the stored owner name; a missing
    // team denies access.
    PlayerTeam team = m_9236_().m_6188_().m_83500_(ownerName);
    return team != null && team.m_83536_(player.m_5647_());
  }
  /**
   * Syncs when the active flag flips, for example when fuel runs out mid-step, and also whenever
   * now is a multiple of 20, so clients get periodic corrections.
   */
  public void serverStep(long now) { boolean before = active(); power.tick(now); if (before != active() || now % 20L == 0) sync(); }
  public void sync() { f_19804_.m_135381_(HEALTH, power.health()); f_19804_.m_135381_(ACTIVE, power.active()); f_19804_.m_135381_(PHASE, (float) power.phase()); f_19804_.m_135381_(EPOCH, power.epoch()); }
  @Override public boolean m_6094_() { return false; }
  @Override public void m_8119_() {
    super.m_8119_(); m_20256_(Vec3.f_82478_);
    // On the client, a wrecked radar emits one particle every 30 ticks.
    if (m_9236_().f_46443_ && health() <= 0 && f_19797_ % 30 == 0) m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 1.0, m_20189_(), 0, 0.025, 0);
  }
  @Override public boolean m_6469_(DamageSource source, float amount) {
    // Rejects invulnerable sources, NaN, infinite or non-positive amounts, and hits on an already
    // wrecked radar.
    if (m_6673_(source) || !Float.isFinite(amount) || amount <= 0 || health() <= 0) return false;
    // The client reports the hit but leaves state alone; only the server applies damage.
    if (!(m_9236_() instanceof ServerLevel level)) return true;
    // power.damage ticks first, so fuel and phase are settled up to the hit before health drops.
    if (!power.damage(amount, level.m_46467_())) return false;
    // Any radar left inactive is released from RadarService, including one this hit just
    // destroyed.
    sync(); if (!active()) RadarService.deactivate(this);
    // A killing hit produces a 16-particle burst and a different sound; a non-lethal hit produces
    // 4 particles.
    level.m_8767_(health() <= 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123797_, m_20185_(), m_20186_() + 1.0, m_20189_(), health() <= 0 ? 16 : 4, 0.25, 0.4, 0.25, 0.015);
    level.m_5594_(null, m_20183_(), health() <= 0 ? SoundEvents.f_11665_ : SoundEvents.f_11667_, SoundSource.BLOCKS, 0.7F, 0.9F);
    return true;
  }
  /**
   * The server writes this entity's id into the open-screen buffer, and the LysRadarMenu buffer
   * constructor reads it back to find the radar on the client.
   */
  @Override public InteractionResult m_6096_(Player player, InteractionHand hand) { if (player instanceof ServerPlayer server) NetworkHooks.openScreen(server, this, b -> b.m_130130_(m_19879_())); return InteractionResult.m_19078_(m_9236_().f_46443_); }
  @Override public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) { return m_6096_(player, hand); }
  @Override public Component m_5446_() { return Component.m_237115_("entity.mhwarfare.radar_lys_m"); }
  @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) { return new LysRadarMenu(id, inv, this); }
  @Override public boolean m_6087_() { return !m_213877_(); }
  @Override public boolean m_5829_() { return !m_213877_(); }
  @Override public ItemStack m_142340_() { return new ItemStack(ModItems.RADAR_LYS_M.get()); }
  /**
   * Only health and fuel survive packing, so a radar placed from this item always starts disabled
   * with a fresh bearing.
   */
  public ItemStack packedItem() { ItemStack stack = m_142340_(); CompoundTag tag = new CompoundTag(); tag.m_128350_("Health", power.health()); tag.m_128405_("Fuel", power.fuel()); stack.m_41784_().m_128365_("LysRadar", tag); return stack; }
  // 10 is the compound tag type id
  public void restoreItem(ItemStack stack) { if (stack.m_41782_() && stack.m_41783_().m_128425_("LysRadar", 10)) { CompoundTag tag = stack.m_41783_().m_128469_("LysRadar"); power.restore(tag.m_128457_("Health"), tag.m_128451_("Fuel"), false, m_146908_(), m_9236_().m_46467_()); sync(); } }
  /**
   * Bearing is evaluated at the current game time, so a reload resumes at the same angle.
   */
  @Override protected void m_7380_(CompoundTag tag) { if (owner != null) tag.m_128362_("Owner", owner); tag.m_128359_("OwnerName", ownerName); tag.m_128350_("Health", power.health()); tag.m_128405_("Fuel", power.fuel()); tag.m_128379_("Enabled", active()); tag.m_128347_("Bearing", bearing(m_9236_().m_46467_())); }
  /**
   * A missing Health tag means full health, and restore clamps the values and drops Enabled if
   * health or fuel is zero. The epoch restarts at load time, so time spent unloaded consumes no
   * fuel.
   */
  @Override protected void m_7378_(CompoundTag tag) { owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null; ownerName = tag.m_128461_("OwnerName"); power.restore(tag.m_128441_("Health") ? tag.m_128457_("Health") : RadarMath.MAX_HEALTH, tag.m_128451_("Fuel"), tag.m_128471_("Enabled"), tag.m_128459_("Bearing"), m_9236_().m_46467_()); sync(); }
  @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
  /**
   * The bearing is taken at the current time and stored with that time as the epoch, so the
   * receiver can extrapolate from there.
   */
  @Override public CompoundTag createRemoteViewSnapshot() {
    CompoundTag tag = new CompoundTag();
    tag.m_128350_("Health", health());
    tag.m_128379_("Active", active());
    tag.m_128347_("Bearing", bearing(m_9236_().m_46467_()));
    tag.m_128356_("Epoch", m_9236_().m_46467_());
    return tag;
  }
  @Override public void applyRemoteViewSnapshot(CompoundTag tag) {
    // Only a client applies a snapshot, since the server's power state stays authoritative.
    if (!m_9236_().f_46443_) return;
    f_19804_.m_135381_(HEALTH, tag.m_128457_("Health"));
    f_19804_.m_135381_(ACTIVE, tag.m_128471_("Active"));
    f_19804_.m_135381_(PHASE, (float) tag.m_128459_("Bearing"));
    f_19804_.m_135381_(EPOCH, tag.m_128454_("Epoch"));
  }
  @Override public boolean usesVanillaRemoteTrackingSupplement() { return false; }
  @Override public boolean forceStableRemoteViewFrustumVisibility() { return true; }
  @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
  @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
