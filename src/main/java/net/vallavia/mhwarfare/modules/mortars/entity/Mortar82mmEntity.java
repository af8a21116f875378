/*
 * Models a placed 82 mm mortar as a world entity whose state lives in six synced data slots:
 * platform, loaded ammo, elevation, cooldown, fire mode and mortar health. Using an ammo item on
 * it loads a round, and m_8119_ counts the cooldown down; in AUTO_DROP_FIRE mode it launches a
 * loaded round once the cooldown is zero, while fire works only in MANUAL_COMMAND.
 * launchLoadedRound turns yaw and elevation into a randomly dispersed range, gets a launch speed
 * from MortarBallistics, spawns a shell at the muzzle and then clears the ammo and sets the
 * cooldown. Damage, the menu, NBT save and load, and remote-view snapshots all read and write
 * those same slots.
 */
package net.vallavia.mhwarfare.modules.mortars.entity;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.mortars.ammo.MortarAmmoItemResolver;
import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarBallistics;
import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarModelKinematics;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoCatalog;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoDefinition;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarFireMode;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformCatalog;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformDefinition;
import net.vallavia.mhwarfare.modules.mortars.menu.Mortar82mmMenu;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarEntities;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarItems;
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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class Mortar82mmEntity extends Entity implements GeoEntity, MenuProvider, OrdnanceDamageTarget, RemoteViewSnapshotProvider {
    /**
     * Platform and ammo are kept as catalog network ids rather than objects. Every path that
     * empties the mortar writes 0 to the ammo slot, and isLoaded is true only when
     * MortarAmmoCatalog.byNetworkId finds a definition for the stored id.
     */
    private static final EntityDataAccessor<Integer> DATA_PLATFORM_ID = SynchedEntityData.m_135353_(Mortar82mmEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LOADED_AMMO_ID = SynchedEntityData.m_135353_(Mortar82mmEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Elevation in degrees; setElevationDegrees clamps it and rounds it to one decimal before
     * storing.
     */
    private static final EntityDataAccessor<Float> DATA_ELEVATION = SynchedEntityData.m_135353_(Mortar82mmEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Ticks left before another round may launch; launchLoadedRound refuses while this is above 0.
     */
    private static final EntityDataAccessor<Integer> DATA_COOLDOWN = SynchedEntityData.m_135353_(Mortar82mmEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_FIRE_MODE = SynchedEntityData.m_135353_(Mortar82mmEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Kept apart from any built-in health and ranges from 0 to MAX_HEALTH; m_6469_ removes the
     * mortar when it reaches 0.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.m_135353_(Mortar82mmEntity.class, EntityDataSerializers.f_135029_);
    public static final float MAX_HEALTH = 40.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Not synced, only saved to NBT; it names the shell owner when a round is launched with no
     * operator, as auto fire from m_8119_ is.
     */
    @Nullable private UUID ownerUUID;

    public Mortar82mmEntity(EntityType<? extends Mortar82mmEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        // These defaults match the fallbacks in m_7378_: 59.5 degrees elevation, ammo id 0 for
        // unloaded, AUTO_DROP_FIRE and full health.
        this.f_19804_.m_135372_(DATA_PLATFORM_ID, MortarPlatformCatalog.defaultPlatform().networkId());
        this.f_19804_.m_135372_(DATA_LOADED_AMMO_ID, 0);
        this.f_19804_.m_135372_(DATA_ELEVATION, 59.5F);
        this.f_19804_.m_135372_(DATA_COOLDOWN, 0);
        this.f_19804_.m_135372_(DATA_FIRE_MODE, MortarFireMode.AUTO_DROP_FIRE.networkId());
        this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Cooldown and auto fire run only when the level's f_46443_ flag is false, the same guard
        // the setters use.
        if (this.m_9236_().f_46443_) {
            return;
        }

        // The cooldown is decremented first and then read again, so a round that is already loaded
        // fires in the same tick the count reaches 0, for example going from 1 to 0 and launching
        // at once.
        int cooldown = this.getCooldownTicks();
        if (cooldown > 0) {
            this.f_19804_.m_135381_(DATA_COOLDOWN, cooldown - 1);
        }
        if (this.getFireMode() == MortarFireMode.AUTO_DROP_FIRE && this.getCooldownTicks() == 0 && this.isLoaded()) {
            this.launchLoadedRound(null);
        }
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public MortarPlatformDefinition getPlatformDefinition() {
        // Resolved from the synced id on every call, so a platform change takes effect without any
        // cached copy.
        return MortarPlatformCatalog.byNetworkId(this.f_19804_.m_135370_(DATA_PLATFORM_ID));
    }

    public void setPlatformId(String platformId) {
        var platform = MortarPlatformCatalog.byId(platformId);
        this.f_19804_.m_135381_(DATA_PLATFORM_ID, platform.networkId());
        // Forcing AUTO_DROP_FIRE here keeps the stored mode valid for platforms whose
        // supportsManualFire is false.
        if (!platform.supportsManualFire()) {
            this.f_19804_.m_135381_(DATA_FIRE_MODE, MortarFireMode.AUTO_DROP_FIRE.networkId());
        }
    }

    public Optional<MortarAmmoDefinition> getLoadedAmmoDefinition() {
        return MortarAmmoCatalog.byNetworkId(this.f_19804_.m_135370_(DATA_LOADED_AMMO_ID));
    }

    public boolean isLoaded() {
        return this.getLoadedAmmoDefinition().isPresent();
    }

    public float getElevationDegrees() {
        return this.f_19804_.m_135370_(DATA_ELEVATION);
    }

    public int getCooldownTicks() {
        return this.f_19804_.m_135370_(DATA_COOLDOWN);
    }

    public MortarFireMode getFireMode() {
        var mode = MortarFireMode.byNetworkId(this.f_19804_.m_135370_(DATA_FIRE_MODE));
        // Even if the slot holds MANUAL_COMMAND, a platform without manual fire reports
        // AUTO_DROP_FIRE, so fire and the auto-fire checks never see an unsupported mode.
        if (mode == MortarFireMode.MANUAL_COMMAND && !this.getPlatformDefinition().supportsManualFire()) {
            return MortarFireMode.AUTO_DROP_FIRE;
        }
        return mode;
    }

    public float getMortarHealth() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    public void adjustAzimuth(float deltaDegrees) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        // The yaw is wrapped by Mth.m_14177_ and written to both the current rotation and
        // f_19859_, so the two values agree after the turn.
        float nextYaw = Mth.m_14177_(this.m_146908_() + deltaDegrees);
        this.m_146922_(nextYaw);
        this.f_19859_ = nextYaw;
        this.f_19812_ = true;
    }

    public void adjustElevation(float deltaDegrees) {
        this.setElevationDegrees(this.getElevationDegrees() + deltaDegrees);
    }

    public void setElevationDegrees(float elevationDegrees) {
        // Non-finite input such as NaN is dropped before clamping, because it would otherwise pass
        // into MortarBallistics.clampElevation and the synced slot.
        if (this.m_9236_().f_46443_ || !Float.isFinite(elevationDegrees)) {
            return;
        }
        var clamped = (float) MortarBallistics.clampElevation(elevationDegrees);
        // Rounds to a tenth of a degree: 45.26 becomes 452.6, rounds to 453 and is stored as 45.3.
        this.f_19804_.m_135381_(DATA_ELEVATION, Math.round(clamped * 10.0F) / 10.0F);
    }

    public boolean fire(@Nullable Player operator) {
        // Only MANUAL_COMMAND allows an explicit shot; in auto mode the round launches by itself,
        // so this returns false.
        if (this.getFireMode() != MortarFireMode.MANUAL_COMMAND) {
            return false;
        }
        return this.launchLoadedRound(operator);
    }

    public boolean toggleFireMode(@Nullable Player operator) {
        // Platforms without manual fire cannot leave AUTO_DROP_FIRE, so toggling is refused and
        // returns false.
        if (this.m_9236_().f_46443_ || !this.getPlatformDefinition().supportsManualFire()) {
            return false;
        }
        var next = this.getFireMode() == MortarFireMode.AUTO_DROP_FIRE
                ? MortarFireMode.MANUAL_COMMAND
                : MortarFireMode.AUTO_DROP_FIRE;
        this.f_19804_.m_135381_(DATA_FIRE_MODE, next.networkId());
        // A higher pitch, 1.2, marks the switch into auto mode and a lower one, 0.9, the switch
        // into manual.
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12088_, SoundSource.BLOCKS, 0.65F,
                next == MortarFireMode.AUTO_DROP_FIRE ? 1.2F : 0.9F);
        // Switching to auto with a round loaded and no cooldown fires at once, credited to the
        // operator, instead of waiting for the next tick.
        if (next == MortarFireMode.AUTO_DROP_FIRE && this.getCooldownTicks() == 0 && this.isLoaded()) {
            this.launchLoadedRound(operator);
        }
        return true;
    }

    /**
     * Returns false unless the level is a ServerLevel, the cooldown is 0 and a round is loaded; in
     * every such case nothing about the mortar changes.
     */
    private boolean launchLoadedRound(@Nullable Player operator) {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.getCooldownTicks() > 0) {
            return false;
        }
        var ammo = this.getLoadedAmmoDefinition().orElse(null);
        if (ammo == null) {
            return false;
        }

        var platform = this.getPlatformDefinition();
        double elevation = this.getElevationDegrees();
        double yawRadians = Math.toRadians(this.m_146908_());
        // Two horizontal unit vectors perpendicular to each other built from the yaw; at yaw 0
        // flatLook is (0, 0, 1) and rightFlat is (1, 0, 0).
        var flatLook = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        var rightFlat = new Vec3(Math.cos(yawRadians), 0.0D, Math.sin(yawRadians));
        // Three samples from the level's random source give a forward and a sideways offset, so
        // repeated shots at the same aim land in a spread.
        var dispersion = MortarBallistics.dispersionFromSamples(
                level.f_46441_.m_188500_(),
                level.f_46441_.m_188500_(),
                level.f_46441_.m_188500_());
        // The elevation picks a nominal range within the platform's bounds; the dispersion is
        // added along both axes, and the length of the resulting vector is clamped back into those
        // bounds. For example, at yaw 0 a nominal 100 with +2 forward and 3 sideways gives (3, 0,
        // 102), whose length is about 102.04.
        double nominalRange = MortarBallistics.targetRangeForElevation(
                elevation,
                platform.minimumRangeBlocks(),
                platform.maximumRangeBlocks());
        var horizontalTarget = flatLook.m_82490_(nominalRange + dispersion.forwardBlocks())
                .m_82549_(rightFlat.m_82490_(dispersion.rightBlocks()));
        double effectiveRange = MortarBallistics.clampRange(
                horizontalTarget.m_82553_(),
                platform.minimumRangeBlocks(),
                platform.maximumRangeBlocks());
        // Normalizing a near-zero vector would divide by almost nothing, so when its squared
        // length is at most 1e-9 the shell flies straight along flatLook.
        var horizontalDirection = horizontalTarget.m_82556_() > 0.000000001D
                ? horizontalTarget.m_82541_()
                : flatLook;
        // The speed is solved for the clamped range and then scaled by the ammo's
        // launchVelocityMultiplier, so that multiplier changes the speed without the range being
        // solved again.
        double launchSpeed = MortarBallistics.launchSpeedForRange(
                effectiveRange,
                elevation,
                platform.minimumRangeBlocks(),
                platform.maximumRangeBlocks()) * ammo.launchVelocityMultiplier();
        double horizontalSpeed = MortarBallistics.horizontalSpeed(launchSpeed, elevation);
        double verticalSpeed = MortarBallistics.verticalSpeed(launchSpeed, elevation);
        // The horizontal speed goes along the dispersed direction and the vertical speed is added
        // on the y axis, giving the shell's starting velocity.
        var velocity = horizontalDirection.m_82490_(horizontalSpeed).m_82520_(0.0D, verticalSpeed, 0.0D);

        // The offset depends on both yaw and elevation, so the shell and its particles start at
        // the barrel mouth of the tilted model rather than at the entity's position.
        var muzzleOffset = MortarModelKinematics.muzzleOffset(this.m_146908_(), elevation);
        var origin = this.m_20182_().m_82520_(muzzleOffset.x(), muzzleOffset.y(), muzzleOffset.z());
        MortarShell82mmO832duEntity shell = MortarEntities.MORTAR_SHELL_82MM_O832DU.get().m_20615_(level);
        // If the shell cannot be created, the method returns before the ammo slot or cooldown
        // change, so the round stays loaded.
        if (shell == null) {
            return false;
        }

        shell.setAmmoDefinition(ammo);
        shell.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // An explicit operator takes credit for the shot; otherwise, as with auto fire from
        // m_8119_, the stored owner is used, which may be null.
        shell.setOwnerUUID(operator == null ? this.ownerUUID : operator.m_20148_());
        shell.launch(velocity);
        level.m_7967_(shell);
        // The round is cleared and the platform cooldown set only after the shell is added to the
        // level, which blocks any further launch until m_8119_ has counted back down to 0.
        this.f_19804_.m_135381_(DATA_LOADED_AMMO_ID, 0);
        this.f_19804_.m_135381_(DATA_COOLDOWN, platform.fireCooldownTicks());

        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11913_,
                SoundSource.BLOCKS, 2.8F, 0.72F);
        level.m_8767_(ParticleTypes.f_123777_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                10, 0.12D, 0.16D, 0.12D, 0.035D);
        level.m_8767_(ParticleTypes.f_123759_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                12, 0.18D, 0.18D, 0.18D, 0.08D);
        return true;
    }

    public boolean unloadToPlayer(Player player) {
        // Players for whom m_20280_ is above 64.0 are refused, as is a null player and the side
        // where f_46443_ is set.
        if (this.m_9236_().f_46443_ || player == null || this.m_20280_(player) > 64.0D) {
            return false;
        }
        MortarAmmoDefinition ammo = this.getLoadedAmmoDefinition().orElse(null);
        if (ammo == null) {
            return false;
        }

        // The round is handed over before the slot is cleared; if the player's inventory is full,
        // giveOrDrop drops it as an item instead, so the round is not lost.
        this.giveOrDrop(player, MortarAmmoItemResolver.createStack(ammo));
        this.f_19804_.m_135381_(DATA_LOADED_AMMO_ID, 0);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12012_, SoundSource.BLOCKS, 0.75F, 1.1F);
        return true;
    }

    public boolean packToPlayer(Player player) {
        if (this.m_9236_().f_46443_ || player == null || this.m_20280_(player) > 64.0D) {
            return false;
        }

        // The platform item and any loaded round both go to the player, and then m_146870_ is
        // called, the same call the destroying branch of m_6469_ ends with.
        this.giveOrDrop(player, MortarItems.createPlatformStack(this.getPlatformDefinition()));
        this.getLoadedAmmoDefinition().ifPresent(ammo -> this.giveOrDrop(player, MortarAmmoItemResolver.createStack(ammo)));
        this.m_146870_();
        return true;
    }

    private void giveOrDrop(Player player, ItemStack stack) {
        // Empty stacks are skipped so that no empty item entity is spawned.
        if (stack.m_41619_()) {
            return;
        }
        // When the inventory cannot take the stack, it is dropped as an ItemEntity 0.25 blocks
        // above the mortar's position, with m_32060_ applied to it.
        if (!player.m_150109_().m_36054_(stack)) {
            var item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20186_() + 0.25D, this.m_20189_(), stack);
            item.m_32060_();
            this.m_9236_().m_7967_(item);
        }
    }

    @Override
    public InteractionResult m_7111_(Player player, Vec3 hitLocation, InteractionHand hand) {
        // Checks run in order: an ammo item loads, an empty hand with m_6144_ true packs the
        // mortar, any other empty hand opens the menu for a ServerPlayer, and anything else goes
        // to the superclass.
        ItemStack handStack = player.m_21120_(hand);
        Optional<MortarAmmoDefinition> handAmmo = MortarAmmoItemResolver.fromStack(handStack);
        if (handAmmo.isPresent()) {
            // A second round is refused while one is loaded; CONSUME is returned without taking
            // the item, so the loaded round is never replaced.
            if (this.isLoaded()) {
                return InteractionResult.CONSUME;
            }
            if (!this.m_9236_().f_46443_) {
                this.f_19804_.m_135381_(DATA_LOADED_AMMO_ID, handAmmo.get().networkId());
                // One item is taken unless the player's ability flag f_35937_ is set.
                if (!player.m_150110_().f_35937_) {
                    handStack.m_41774_(1);
                }
                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12011_,
                        SoundSource.BLOCKS, 0.8F, 1.15F);
                // In auto mode a fresh round launches at once when the cooldown is 0; otherwise
                // m_8119_ fires it as soon as the cooldown runs out.
                if (this.getFireMode() == MortarFireMode.AUTO_DROP_FIRE && this.getCooldownTicks() == 0) {
                    this.launchLoadedRound(player);
                }
            }
            // The result depends on f_46443_, so both sides report the interaction as handled,
            // while only the side where it is false changes state.
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        if (player.m_6144_() && handStack.m_41619_()) {
            if (!this.m_9236_().f_46443_) {
                this.packToPlayer(player);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        if (handStack.m_41619_() && player instanceof ServerPlayer serverPlayer) {
            // The entity's m_19879_ value is written to the buffer so that the receiving side can
            // locate this mortar for Mortar82mmMenu.
            NetworkHooks.openScreen(serverPlayer, this, buffer -> buffer.m_130130_(this.m_19879_()));
            return InteractionResult.CONSUME;
        }
        return super.m_7111_(player, hitLocation, hand);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Hits that m_6673_ rejects, as well as zero or negative amounts, return false and leave
        // health unchanged.
        if (this.m_6673_(source) || amount <= 0.0F) {
            return false;
        }
        if (!this.m_9236_().f_46443_) {
            // Health is floored at 0; for example, 40 minus 15 leaves 25 and takes the non-lethal
            // branch, while 30 more from 25 clamps to 0 and destroys the mortar.
            float nextHealth = Math.max(0.0F, this.getMortarHealth() - amount);
            this.f_19804_.m_135381_(DATA_HEALTH, nextHealth);
            if (nextHealth <= 0.0F) {
                // A loaded round is dropped as an item through m_19983_ before removal, so the
                // ammo survives the mortar.
                this.getLoadedAmmoDefinition().ifPresent(ammo -> this.m_19983_(MortarAmmoItemResolver.createStack(ammo)));
                if (this.m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 0.55D, this.m_20189_(),
                            18, 0.35D, 0.32D, 0.35D, 0.04D);
                    level.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + 0.35D, this.m_20189_(),
                            14, 0.42D, 0.25D, 0.42D, 0.08D);
                    level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11665_,
                            SoundSource.BLOCKS, 1.25F, 0.8F);
                }
                this.m_146870_();
            } else if (this.m_9236_() instanceof ServerLevel level) {
                // Non-lethal hit: particles and a sound so the damage is visible.
                level.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20186_() + 0.55D, this.m_20189_(),
                        5, 0.22D, 0.2D, 0.22D, 0.05D);
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11668_,
                        SoundSource.BLOCKS, 0.45F, 1.35F);
            }
        }
        // Returns true for every accepted hit, including on the side where f_46443_ is set and
        // health is not changed.
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public PushReaction m_7752_() {
        // Reports BLOCK as its push reaction.
        return PushReaction.BLOCK;
    }

    @Override
    public Component m_5446_() {
        // The display name comes from the platform's translation key, so it follows the platform
        // id.
        return Component.m_237115_(this.getPlatformDefinition().translationKey());
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // The menu is bound to this entity instance, which it uses to read and change the mortar.
        return new Mortar82mmMenu(containerId, inventory, this);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Owner is optional, and a missing tag leaves it null.
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        String platformId = tag.m_128441_("PlatformId")
                ? tag.m_128461_("PlatformId")
                : "mhwarfare:2b14_podnos";
        // setPlatformId runs before the fire mode is read, because the manual-fire check below
        // depends on the platform it sets.
        this.setPlatformId(platformId);

        // LoadedAmmoId takes priority, and an id the catalog does not know leaves the mortar
        // empty. A tag that has only the boolean Loaded key loads O_832DU.
        if (tag.m_128441_("LoadedAmmoId")) {
            MortarAmmoCatalog.byId(tag.m_128461_("LoadedAmmoId")).ifPresentOrElse(
                    ammo -> this.f_19804_.m_135381_(DATA_LOADED_AMMO_ID, ammo.networkId()),
                    () -> this.f_19804_.m_135381_(DATA_LOADED_AMMO_ID, 0));
        } else if (tag.m_128471_("Loaded")) {
            this.f_19804_.m_135381_(DATA_LOADED_AMMO_ID, MortarAmmoCatalog.O_832DU.networkId());
        } else {
            this.f_19804_.m_135381_(DATA_LOADED_AMMO_ID, 0);
        }

        this.f_19804_.m_135381_(DATA_ELEVATION, (float) MortarBallistics.clampElevation(
                tag.m_128441_("Elevation") ? tag.m_128457_("Elevation") : 59.5));
        // Negative saved cooldowns are raised to 0, so a loaded round in auto mode can fire on the
        // first tick.
        this.f_19804_.m_135381_(DATA_COOLDOWN, Math.max(0, tag.m_128451_("Cooldown")));
        var savedMode = tag.m_128441_("FireMode")
                ? MortarFireMode.bySerializedId(tag.m_128461_("FireMode"))
                : MortarFireMode.AUTO_DROP_FIRE;
        // The saved mode is checked against the platform again, which replaces any mode
        // setPlatformId may have written just above.
        if (savedMode == MortarFireMode.MANUAL_COMMAND && !this.getPlatformDefinition().supportsManualFire()) {
            savedMode = MortarFireMode.AUTO_DROP_FIRE;
        }
        this.f_19804_.m_135381_(DATA_FIRE_MODE, savedMode.networkId());
        // Saved health is clamped into the range 0 to MAX_HEALTH, and when the key is missing the
        // mortar loads at full health.
        this.f_19804_.m_135381_(DATA_HEALTH,
                Mth.m_14036_(tag.m_128441_("MortarHealth") ? tag.m_128457_("MortarHealth") : MAX_HEALTH, 0.0F, MAX_HEALTH));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        tag.m_128359_("PlatformId", this.getPlatformDefinition().id());
        this.getLoadedAmmoDefinition().ifPresent(ammo -> tag.m_128359_("LoadedAmmoId", ammo.id()));
        // Both LoadedAmmoId and the boolean Loaded key are written, so m_7378_ finds the round
        // under either key.
        tag.m_128379_("Loaded", this.isLoaded());
        tag.m_128350_("Elevation", this.getElevationDegrees());
        tag.m_128405_("Cooldown", this.getCooldownTicks());
        tag.m_128359_("FireMode", this.getFireMode().serializedId());
        tag.m_128350_("MortarHealth", this.getMortarHealth());
    }

    /**
     * The snapshot is exactly the saved NBT from m_7380_, so it carries owner, platform, ammo,
     * aim, cooldown, mode and health together.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag tag = new CompoundTag();
        this.m_7380_(tag);
        return tag;
    }

    @Override
    public void applyRemoteViewSnapshot(CompoundTag tag) {
        // A null tag or one for which m_128456_ is true is ignored; any other tag is applied
        // through the full load path in m_7378_, including its clamps and defaults.
        if (tag != null && !tag.m_128456_()) {
            this.m_7378_(tag);
        }
    }

    /**
     * No animation controllers are registered, so the GeckoLib cache holds no animation state.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The spawn packet comes from NetworkHooks, matching the NetworkHooks.openScreen call used
        // for the menu.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
