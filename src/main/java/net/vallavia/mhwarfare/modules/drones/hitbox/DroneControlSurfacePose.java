/*
 * Turns each supported drone's pitch, roll and yaw inputs, or its per-surface commands, into
 * target angles in radians for named bones, passing each to a Sink with an axis index. The public
 * apply picks one private overload per entity type. Each overload scales commands by maximum
 * travel angles from Math.toRadians and often mixes them as a shared pitch term plus or minus a
 * differential roll or yaw term.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Drives the named control-surface bones of each drone from its control inputs,
 * producing target rotation angles per bone and axis.
 */
public final class DroneControlSurfacePose
{
    private DroneControlSurfacePose()
    {
    }

    /**
     * The else-if chain stops at the first matching type, so check order decides the overload for
     * an entity matching several types; an entity matching none gets no angles.
     */
    public static void apply(Entity entity, float partialTicks, Sink sink)
    {
        if (entity instanceof Geran2Entity g2) {
            apply(g2, partialTicks, sink);
        } else if (entity instanceof Geran3Entity g3) {
            apply(g3, partialTicks, sink);
        } else if (entity instanceof UJ25Entity uj25) {
            apply(uj25, partialTicks, sink);
        } else if (entity instanceof FP1Entity fp1) {
            apply(fp1, partialTicks, sink);
        } else if (entity instanceof AlexaSpatiumEntity alexa) {
            apply(alexa, partialTicks, sink);
        } else if (entity instanceof LancetEntity lancet) {
            apply(lancet, partialTicks, sink);
        } else if (entity instanceof Molniya1Entity molniya) {
            apply(molniya, partialTicks, sink);
        } else if (entity instanceof HornetEntity hornet) {
            apply(hornet, partialTicks, sink);
        } else if (entity instanceof Sych1Entity sych) {
            apply(sych, partialTicks, sink);
        }
    }

    private static void apply(Geran2Entity entity, float partialTicks, Sink sink)
    {
        final float MAX_ELEVON_PITCH = (float)Math.toRadians(14.0D);
        final float MAX_ELEVON_ROLL = (float)Math.toRadians(17.0D);

        float pitch = Mth.m_14036_(entity.getPitchCommand(), -1.0F, 1.0F);
        float roll = Mth.m_14036_(entity.getRollCommand(), -1.0F, 1.0F);
        // Pitch moves all four elevons together and roll splits them: pitch 1 with roll 0.5 gives
        // common −14° and differential 8.5°, so the first pair targets −22.5° and the second
        // −5.5°.
        float common = -pitch * MAX_ELEVON_PITCH;
        float differential = roll * MAX_ELEVON_ROLL;

        sink.set("elevon_left_inner", 0, common - differential);
        sink.set("elevon_left_outer", 0, common - differential);
        sink.set("elevon_left_inner2", 0, common + differential);
        sink.set("elevon_left_outer2", 0, common + differential);
    }

    private static void apply(Geran3Entity entity, float partialTicks, Sink sink)
    {
        final float MAX_ELEVON_PITCH = (float)Math.toRadians(14.0D);
        final float MAX_ELEVON_ROLL = (float)Math.toRadians(17.0D);

        float pitch = Mth.m_14036_(entity.getPitchCommand(), -1.0F, 1.0F);
        float roll = Mth.m_14036_(entity.getRollCommand(), -1.0F, 1.0F);
        // Same mixing as the Geran2Entity overload, with the differential subtracted on the left
        // pair and added on the right pair.
        float common = -pitch * MAX_ELEVON_PITCH;
        float differential = roll * MAX_ELEVON_ROLL;

        sink.set("elevon_left_inner", 0, common - differential);
        sink.set("elevon_left_outer", 0, common - differential);
        sink.set("elevon_right_inner", 0, common + differential);
        sink.set("elevon_right_outer", 0, common + differential);
    }

    private static void apply(UJ25Entity entity, float partialTicks, Sink sink)
    {
        // UJ-25
        //
        // The V-tail pair sits at an authored base angle of -12 degrees; the
        // command travel is added to that base to give the target angle.
        final float AUTHORED_V_TAIL_X = (float)Math.toRadians(-12.0D);
        final float MAXIMUM_V_TAIL_TRAVEL = (float)Math.toRadians(16.0D);
        final float MAXIMUM_INTERCEPTOR_TRAVEL = (float)Math.toRadians(28.0D);

        // The commands are used without Mth.m_14036_, so a command of 1 gives −12° + 16° = 4° and
        // −1 gives −28°.
        sink.set("left_v_tail", 0, AUTHORED_V_TAIL_X + entity.getLeftVTailCommand() * MAXIMUM_V_TAIL_TRAVEL);
        sink.set("right_v_tail", 0, AUTHORED_V_TAIL_X + entity.getRightVTailCommand() * MAXIMUM_V_TAIL_TRAVEL);
        // Interceptor commands are negated and have no base angle: 0.5 targets −14°, and 0 targets
        // 0.
        sink.set("left_interceptors", 0, -entity.getLeftInterceptorCommand() * MAXIMUM_INTERCEPTOR_TRAVEL);
        sink.set("right_interceptors", 0, -entity.getRightInterceptorCommand() * MAXIMUM_INTERCEPTOR_TRAVEL);
    }

    private static void apply(FP1Entity entity, float partialTicks, Sink sink)
    {
        // FP-1
        //
        // Both ailerons move on the X axis.
        final float MAX_AILERON_ANGLE = (float)Math.toRadians(17.0D);

        // Both ruddervators move on the X axis; pitch and yaw are kept as
        // separate commands and mixed into the final target angles here.
        final float MAX_RUDDERVATOR_PITCH = (float)Math.toRadians(15.0D);
        final float MAX_RUDDERVATOR_YAW = (float)Math.toRadians(11.0D);

        float pitch = Mth.m_14036_(entity.getPitchCommand(), -1.0F, 1.0F);
        float roll = Mth.m_14036_(entity.getRollCommand(), -1.0F, 1.0F);
        float yaw = Mth.m_14036_(entity.getYawCommand(), -1.0F, 1.0F);

        // Roll counter-deflects the mirrored ailerons.
        sink.set("aileron_left", 0, -roll * MAX_AILERON_ANGLE);
        sink.set("aileron_right", 0, roll * MAX_AILERON_ANGLE);

        // Pitch 0.5 with yaw 1 gives common −7.5° and differential 11°, so the left ruddervator
        // targets 3.5° and the right −18.5°.
        float commonPitch = -pitch * MAX_RUDDERVATOR_PITCH;
        float differentialYaw = yaw * MAX_RUDDERVATOR_YAW;
        sink.set("ruddervator_left", 0, commonPitch + differentialYaw);
        sink.set("ruddervator_right", 0, commonPitch - differentialYaw);
    }

    private static void apply(AlexaSpatiumEntity entity, float partialTicks, Sink sink)
    {
        // alexa_spatium
        //
        // The aileron pair moves on X while the V-tail pair moves on Y.
        final float MAXIMUM_AILERON_TRAVEL = (float)Math.toRadians(22.0D);
        final float MAXIMUM_V_TAIL_TRAVEL = (float)Math.toRadians(18.0D);

        // Commands are scaled with no Mth.m_14036_ step, so 0.5 on the left aileron targets 11°.
        sink.set("left_eleron", 0, entity.getLeftAileronCommand() * MAXIMUM_AILERON_TRAVEL);
        sink.set("right_eleron", 0, entity.getRightAileronCommand() * MAXIMUM_AILERON_TRAVEL);
        sink.set("left_v_tail_eleron", 1, entity.getLeftVTailCommand() * MAXIMUM_V_TAIL_TRAVEL);
        sink.set("right_v_tail_eleron", 1, entity.getRightVTailCommand() * MAXIMUM_V_TAIL_TRAVEL);
    }

    private static void apply(LancetEntity entity, float partialTicks, Sink sink)
    {
        final float MAX_ALL_MOVING_ANGLE = (float)Math.toRadians(18.0D);

        float pitch = Mth.m_14036_(entity.getPitchInput(), -1.0F, 1.0F);
        float roll = Mth.m_14036_(entity.getRollInput(), -1.0F, 1.0F);
        float yaw = Mth.m_14036_(entity.getYawInput(), -1.0F, 1.0F);

        // Each quadrant uses a different sign pattern: roll 1 with pitch 1 and yaw 0 sums to 2
        // upper left, 0 upper right, −2 lower left and 0 lower right, so only the left pair
        // deflects, in opposite directions, before each sum goes through Mth.m_14036_ with −1 and
        // 1.
        float upperLeftCommand = Mth.m_14036_(roll + pitch + yaw, -1.0F, 1.0F);
        float upperRightCommand = Mth.m_14036_(-roll + pitch - yaw, -1.0F, 1.0F);
        float lowerLeftCommand = Mth.m_14036_(-roll - pitch + yaw, -1.0F, 1.0F);
        float lowerRightCommand = Mth.m_14036_(roll - pitch - yaw, -1.0F, 1.0F);

        // Each of the four tail quadrants mixes roll, pitch and yaw into its own
        // clamped command.
        sink.set("rear_stabilizer_upper_left", 0, upperLeftCommand * MAX_ALL_MOVING_ANGLE);
        sink.set("rear_stabilizer_upper_right", 0, upperRightCommand * MAX_ALL_MOVING_ANGLE);
        sink.set("rear_stabilizer_lower_left", 0, lowerLeftCommand * MAX_ALL_MOVING_ANGLE);
        sink.set("rear_stabilizer_lower_right", 0, lowerRightCommand * MAX_ALL_MOVING_ANGLE);
    }

    private static void apply(Molniya1Entity entity, float partialTicks, Sink sink)
    {
        final float MAX_AILERON_ANGLE = (float)Math.toRadians(19.0D);
        final float MAX_ELEVATOR_ANGLE = (float)Math.toRadians(18.0D);
        final float MAX_RUDDER_ANGLE = (float)Math.toRadians(16.0D);

        float pitch = Mth.m_14036_(entity.getPitchInput(), -1.0F, 1.0F);
        float roll = Mth.m_14036_(entity.getRollInput(), -1.0F, 1.0F);
        float yaw = Mth.m_14036_(entity.getYawInput(), -1.0F, 1.0F);

        // Molniya-1: the ailerons move opposite each other on the Z axis,
        // the elevator pair shares the pitch command and the rudder uses yaw.
        sink.set("aileron_left", 2, -roll * MAX_AILERON_ANGLE);
        sink.set("aileron_right", 2, roll * MAX_AILERON_ANGLE);
        // Pitch 0.5 puts both elevators at −9°, while roll 0.5 puts the left aileron at −9.5° and
        // the right at 9.5°.
        sink.set("elevator_left", 0, -pitch * MAX_ELEVATOR_ANGLE);
        sink.set("elevator_right", 0, -pitch * MAX_ELEVATOR_ANGLE);
        sink.set("rudder", 1, yaw * MAX_RUDDER_ANGLE);
    }

    private static void apply(HornetEntity entity, float partialTicks, Sink sink)
    {
        final float MAX_AILERON_ANGLE = (float)Math.toRadians(19.0D);
        final float MAX_ELEVATOR_ANGLE = (float)Math.toRadians(18.0D);
        final float MAX_RUDDER_ANGLE = (float)Math.toRadians(16.0D);

        float pitch = Mth.m_14036_(entity.getPitchInput(), -1.0F, 1.0F);
        float roll = Mth.m_14036_(entity.getRollInput(), -1.0F, 1.0F);
        float yaw = Mth.m_14036_(entity.getYawInput(), -1.0F, 1.0F);

        // Both ailerons take the same sign; the elevators move with opposite
        // signs on the Y axis.
        sink.set("left_aileron", 0, -roll * MAX_AILERON_ANGLE);
        sink.set("right_aileron", 0, -roll * MAX_AILERON_ANGLE);
        // Pitch 1 targets 18° on the left elevator and −18° on the right; roll 1 puts both
        // ailerons at −19°.
        sink.set("left_elevator", 1, pitch * MAX_ELEVATOR_ANGLE);
        sink.set("right_elevator", 1, -pitch * MAX_ELEVATOR_ANGLE);
        sink.set("rudder", 1, yaw * MAX_RUDDER_ANGLE);
    }

    private static void apply(Sych1Entity entity, float partialTicks, Sink sink)
    {
        // Sych-1: two independent elevons merge pitch with roll. Opposing signs
        // create roll without a dedicated aileron group; equal signs create pitch.
        final float MAX_PITCH_ELEVON_ANGLE = (float)Math.toRadians(18.0D);
        final float MAX_ROLL_ELEVON_ANGLE = (float)Math.toRadians(14.0D);

        // Both inputs are used as given, without the Mth.m_14036_ step the other overloads apply.
        float pitchAngle = -entity.getPitchInput() * MAX_PITCH_ELEVON_ANGLE;
        float rollAngle = entity.getRollInput() * MAX_ROLL_ELEVON_ANGLE;
        // Speed is zero unless flying; in flight a value of 1.545 from m_20184_().m_82553_() gives
        // (1.545 − 0.72) / 1.65 = 0.5, passed to Mth.m_14008_ with 0 and 1.
        float speed = entity.isFlying()
                ? (float)Mth.m_14008_((entity.m_20184_().m_82553_() - 0.72D) / 1.65D, 0.0D, 1.0D)
                : 0.0F;

        float time = entity.f_19797_ + partialTicks;
        // Subtle high-speed flutter; per-entity phase offsets keep drones out of sync.
        float leftFlutter = (float)Math.sin(time * 3.35F + entity.m_19879_() * 0.17F) * speed * 0.55F
                * (float)(Math.PI / 180.0);
        float rightFlutter = (float)Math.sin(time * 3.61F + entity.m_19879_() * 0.23F + 0.8F) * speed * 0.55F
                * (float)(Math.PI / 180.0);

        // With the left target negated on output, pitch 1 alone gives 18° left and −18° right,
        // while roll 1 alone gives −14° on both.
        float leftAngle = pitchAngle + rollAngle + leftFlutter;
        float rightAngle = pitchAngle - rollAngle + rightFlutter;

        // The left elevon's rotation is mirrored.
        sink.set("elevon_left", 0, -leftAngle);
        sink.set("elevon_right", 0, rightAngle);
    }

    /**
     * Receives each computed target as a bone name, an axis index and an angle in radians; the
     * overloads here write axes 0, 1 and 2, while DroneAuxiliaryPose also writes 3 and 4 on root.
     */
    @FunctionalInterface
    public interface Sink
    {
        void set(String boneName, int axis, float angle);
    }
}
