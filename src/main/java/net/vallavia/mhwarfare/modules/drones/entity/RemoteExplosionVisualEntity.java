/*
 * A non-colliding entity that carries the settings of one explosion visual: radius, seed, airburst
 * flag and an age measured against a lifetime of 180 by default. configure sets the settings,
 * clientVisualTick advances the age, and visualProgress and isVisualExpired report how far along
 * it is. Every value is saved to tags and clamped again when read back.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class RemoteExplosionVisualEntity extends Entity {
    public static final double MAX_RENDER_DISTANCE_BLOCKS = 1024.0D;

    private int visualAge;
    private int visualLifetime = 180;
    private float visualRadius = 4.0F;
    private long visualSeed;
    private boolean airburstLike;

    public RemoteExplosionVisualEntity(EntityType<? extends RemoteExplosionVisualEntity> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
    }

    public void configure(float radius, long seed) {
        this.configure(radius, seed, false);
    }

    public void configure(float radius, long seed, boolean airburstLike) {
        // The radius is clamped to 1..12, so 0.5 becomes 1 and 20 becomes 12; each call restarts
        // the age at 0.
        this.visualRadius = Math.max(1.0F, Math.min(12.0F, radius));
        this.visualSeed = seed;
        this.airburstLike = airburstLike;
        this.visualAge = 0;
    }

    /**
     * The age changes only here, so progress and expiry advance exactly as often as this is
     * called.
     */
    public void clientVisualTick() {
        this.visualAge++;
    }

    public boolean isVisualExpired() {
        return this.visualAge >= this.visualLifetime;
    }

    public int getVisualAge() {
        return this.visualAge;
    }

    public int getVisualLifetime() {
        return this.visualLifetime;
    }

    public float getVisualRadius() {
        return this.visualRadius;
    }

    public long getVisualSeed() {
        return this.visualSeed;
    }

    public boolean isAirburstLike() {
        return this.airburstLike;
    }

    public float visualProgress(float partialTick) {
        // Adds the partial tick so progress moves smoothly between updates, and caps the result at
        // 1. With age 90, partial 0.5 and lifetime 180 this gives 90.5 / 180 ≈ 0.503; the divisor
        // is kept at least 1.
        return Math.min(1.0F, (this.visualAge + partialTick) / Math.max(1.0F, this.visualLifetime));
    }

    @Override
    public boolean m_6783_(double distance) {
        // Compares against 1024 squared (1048576), so the argument is treated as a squared
        // distance.
        return distance <= MAX_RENDER_DISTANCE_BLOCKS * MAX_RENDER_DISTANCE_BLOCKS;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Loading applies the same clamps: age no lower than 0, lifetime at least 1 and 180 when
        // absent, radius 1..12 and 4 when absent.
        this.visualAge = Math.max(0, tag.m_128451_("VisualAge"));
        this.visualLifetime = Math.max(1, tag.m_128441_("VisualLifetime") ? tag.m_128451_("VisualLifetime") : 180);
        this.visualRadius = tag.m_128441_("VisualRadius") ? Math.max(1.0F, Math.min(12.0F, tag.m_128457_("VisualRadius"))) : 4.0F;
        this.visualSeed = tag.m_128454_("VisualSeed");
        this.airburstLike = tag.m_128471_("AirburstLike");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("VisualAge", this.visualAge);
        tag.m_128405_("VisualLifetime", this.visualLifetime);
        tag.m_128350_("VisualRadius", this.visualRadius);
        tag.m_128356_("VisualSeed", this.visualSeed);
        tag.m_128379_("AirburstLike", this.airburstLike);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
