/*
 * Extends the hornet drone with a fiber-optic cable link kept in per-world saved data. Link,
 * break, remaining length, tension and quality are synced entity data, updated from the cable by
 * synchronizeFiber after connectFiber. Each authoritative server tick advances the cable, first
 * severing it on a crash, a battery fire or antenna loss. Arming, flight readiness and control
 * input all need an intact link, and a break while airborne with a live contact fuse primes a
 * one-shot surface-impact detonation.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableEvents;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableSavedData;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberMountGeometry;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolItem;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Khizhak13Entity extends WildHornetsEntity
{
    /**
     * Synced so clients see the link state; in the shown code only loading ever sets BROKEN back
     * to false.
     */
    private static final EntityDataAccessor<Boolean> LINKED = SynchedEntityData.m_135353_(Khizhak13Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> BROKEN = SynchedEntityData.m_135353_(Khizhak13Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> REMAINING = SynchedEntityData.m_135353_(Khizhak13Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> TENSION = SynchedEntityData.m_135353_(Khizhak13Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> QUALITY = SynchedEntityData.m_135353_(Khizhak13Entity.class, EntityDataSerializers.f_135029_);
    private static final String FIBER_BREAK_IMPACT_FUSE_TAG = "FiberBreakImpactFuse";
    /**
     * Set when the fiber breaks in the air with a live contact fuse, used up by the next
     * qualifying contact in tryContactDetonation, and saved under FIBER_BREAK_IMPACT_FUSE_TAG.
     */
    private boolean fiberBreakImpactFuse;
    public Khizhak13Entity(final EntityType<? extends Khizhak13Entity> type, final Level level) { super(type, level); }
    /**
     * Registers the five fiber fields after the parent's fields, starting off and at zero.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(LINKED,false); f_19804_.m_135372_(BROKEN,false); f_19804_.m_135372_(REMAINING,0F); f_19804_.m_135372_(TENSION,0F); f_19804_.m_135372_(QUALITY,0F); }
    public boolean isFiberLinked(){return f_19804_.m_135370_(LINKED);}
    public boolean isFiberBroken(){return f_19804_.m_135370_(BROKEN);}
    /**
     * While linked, the synced cable value is returned; when unlinked, the value is read from the
     * spool on the frame stack.
     */
    public float fiberRemaining(){return isFiberLinked()?f_19804_.m_135370_(REMAINING):(float)FiberSpoolData.remaining(getFrameStack());}
    /**
     * Quality is computed rather than read from the synced value: 100 only while linked, unbroken,
     * not removed, not crashed, battery not burning and above zero, otherwise 0.
     */
    public float fiberTension(){return f_19804_.m_135370_(TENSION);} public float fiberQuality(){return isFiberLinked()&&!isFiberBroken()&&!m_213877_()&&!isCrashed()&&!isBatteryBurning()&&!(getBatteryFraction()<=0F)?100F:0F;}
    /**
     * Server only, and only for the owner in the same level with an unbroken fiber. A linked drone
     * reuses its stored cable, otherwise a new one is connected, and a null cable means no
     * connection. The gesture fires only on the first link, and success is reported as quality
     * above zero.
     */
    public boolean connectFiber(final ServerPlayer player){if(!(m_9236_() instanceof ServerLevel server)||!isOwnedBy(player)||player.m_284548_()!=server||isFiberBroken())return false; var data=FiberCableSavedData.get(server); var cable=isFiberLinked()?data.get(m_20148_()):data.connect(this,player); if(cable==null){player.m_5661_(Component.m_237115_("message.mhwarfare.fiber.connect_near").m_130940_(ChatFormatting.RED),true);return false;} if(!isFiberLinked()){FiberCableEvents.connectionGesture(player);} f_19804_.m_135381_(LINKED,true); synchronizeFiber(cable); return fiberQuality()>0;
    }
    public void synchronizeFiber(final FiberCableSavedData.Cable cable){
        // breakingNow is computed before BROKEN is written, so it is true only on the first sync
        // that sees a non-intact path.
        boolean breakingNow=!cable.path.intact()&&!isFiberBroken();
        // The impact fuse is primed only if the break happens off the ground while the parent's
        // contact fuse is live.
        if(breakingNow&&!m_20096_()&&super.isContactFuseLive())fiberBreakImpactFuse=true;
        // Tension is capped at 1 before syncing.
        f_19804_.m_135381_(REMAINING,(float)cable.path.remaining); f_19804_.m_135381_(TENSION,(float)Math.min(1,cable.path.tension));
        // A broken path zeroes control inputs and motor spools and disarms through the parent
        // setter directly.
        if(!cable.path.intact()){f_19804_.m_135381_(BROKEN,true);f_19804_.m_135381_(QUALITY,0F);setControlInputs(0,0,0,0);setMotorSpools(0,0,0,0); super.setArmed(false);}else f_19804_.m_135381_(QUALITY,100F);
    }
    @Override public boolean tryContactDetonation(double impactSpeed,AABB before,AABB after){
        // The parent's fuse takes precedence; the fiber-break fuse is only a fallback.
        if(super.tryContactDetonation(impactSpeed,before,after))return true;
        // The fallback needs the primed flag, a broken fiber, the server side, an impact speed of
        // at least 0.16 and an explosive warhead.
        if(!fiberBreakImpactFuse||!isFiberBroken()||m_9236_().f_46443_||impactSpeed<0.16||!getWarheadType().isExplosive())return false;
        // It also needs a horizontal collision, a vertical collision or ground contact.
        if(!f_19862_&&!f_19863_&&!m_20096_())return false;
        // The flag is cleared before detonating, so this path fires once.
        fiberBreakImpactFuse=false; detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT); return true;
    }
    /**
     * All three gates depend on the fiber: flight needs it unbroken, arming is forced false unless
     * linked, unbroken and above zero quality, and at quality 0 every input is replaced by zero.
     */
    @Override public boolean isFlightReady(){return super.isFlightReady()&&!isFiberBroken();} @Override public void setArmed(boolean armed){super.setArmed(armed&&isFiberLinked()&&!isFiberBroken()&&fiberQuality()>0);} @Override public void acceptControlInputs(float throttle,float pitch,float roll,float yaw,int sequence){if(fiberQuality()<=0){setControlInputs(0,0,0,0);return;}super.acceptControlInputs(throttle,pitch,roll,yaw,sequence);}
    /**
     * Runs only for linked drones on a server. An intact cable is severed at its second-to-last
     * node if the drone has crashed, its battery burns or its antenna is detached, and is then
     * advanced; a missing cable forces the broken state as synchronizeFiber does. Released mass is
     * the spool's full mass minus 380, times the share paid out: with mass 1380, capacity 10, 10
     * on the item and 4 remaining, (1380 - 380) * 6 / 10 = 600.
     */
    @Override protected void afterAuthoritativeServerTick(){if(!(m_9236_() instanceof ServerLevel server)||!isFiberLinked())return;var data=FiberCableSavedData.get(server); var cable=data.get(m_20148_()); if(cable!=null&&cable.path.intact()&&(isCrashed()||isBatteryBurning()||DronePhysicalDamageSystem.isDetached(this,DronePhysicalPart.ANTENNA)))data.sever(server,cable,cable.path.nodes.size()-2); if(cable==null){f_19804_.m_135381_(BROKEN,true);f_19804_.m_135381_(QUALITY,0F);setControlInputs(0,0,0,0);setMotorSpools(0,0,0,0); super.setArmed(false);}else data.advance(server,this);}    public double releasedFiberMassGrams(){var stack=FiberSpoolData.get(getFrameStack());return stack.m_41720_() instanceof FiberSpoolItem item&&isFiberLinked()?(item.fullMassGrams()-380D)*Math.max(0,item.remaining(stack)-fiberRemaining())/item.capacity():0;}    public Vec3 fiberExitPosition(){return FiberMountGeometry.world(this,FiberSpoolData.kilometers(getFrameStack()),false);} public Vec3 fiberCameraPosition(){return FiberMountGeometry.world(this,0,true);}
    /**
     * When the owner sneaks on a grounded, disarmed drone, the remaining fiber is written into a
     * copy of the frame stack before the parent handles the click. Saving writes all five fiber
     * values, with quality taken from fiberQuality, plus the fuse flag.
     */
    @Override public InteractionResult m_6096_(Player player,InteractionHand hand){if(!m_9236_().f_46443_&&isOwnedBy(player)&&player.m_6144_()&&!isArmed()&&m_20096_()){var recovered=getFrameStack().m_41777_(); FiberSpoolData.remaining(recovered,fiberRemaining()); setFrameStack(recovered);} return super.m_6096_(player,hand);}    @Override protected void m_7380_(CompoundTag tag){super.m_7380_(tag);tag.m_128379_("FiberLinked",isFiberLinked());tag.m_128379_("FiberBroken",isFiberBroken());tag.m_128350_("FiberRemaining",fiberRemaining());tag.m_128350_("FiberTension",fiberTension());tag.m_128350_("FiberQuality",fiberQuality());tag.m_128379_(FIBER_BREAK_IMPACT_FUSE_TAG,fiberBreakImpactFuse);}
    /**
     * Fiber values are restored and clamped before the parent data is read. The impact fuse
     * survives only if the fiber is broken, and a broken fiber is disarmed with its inputs zeroed
     * after the parent load.
     */
    @Override protected void m_7378_(CompoundTag tag){f_19804_.m_135381_(LINKED,tag.m_128471_("FiberLinked")); f_19804_.m_135381_(BROKEN,tag.m_128471_("FiberBroken")); f_19804_.m_135381_(REMAINING,bounded(tag.m_128457_("FiberRemaining"),20000)); f_19804_.m_135381_(TENSION,bounded(tag.m_128457_("FiberTension"),1)); f_19804_.m_135381_(QUALITY,bounded(tag.m_128457_("FiberQuality"),100)); super.m_7378_(tag); fiberBreakImpactFuse=isFiberBroken()&&tag.m_128471_(FIBER_BREAK_IMPACT_FUSE_TAG); if(isFiberBroken()){super.setArmed(false);setControlInputs(0,0,0,0);}}
    /**
     * Non-finite values become 0, and others are clamped to 0..max: bounded(1.7, 1) = 1 and
     * bounded(-3, 100) = 0.
     */
    private static float bounded(float v,float max){return Float.isFinite(v)?Math.max(0,Math.min(max,v)):0;}
}
