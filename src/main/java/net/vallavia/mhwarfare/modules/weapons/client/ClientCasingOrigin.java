/*
 * Makes spent casings fired by the local player start at the hand's rendered position instead of
 * their own spawn position. capture records, per hand, the world position of the current pose
 * origin with a timestamp and the level. offset compares a young casing's interpolated position
 * with that anchor, caches the difference per casing, and returns it scaled so it reaches zero at
 * age 6. capture must run shortly before offset, since anchors older than 150 ms or from another
 * level are ignored.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ClientCasingOrigin {
	private record Anchor(Vec3 point, long nanos, Object level) {
	}

	private static final EnumMap<InteractionHand, Anchor> ANCHORS = new EnumMap<>(InteractionHand.class);
	/**
	 * Weak keys let entries disappear with their casing; entries are also removed once a casing
	 * reaches age 6.
	 */
	private static final WeakHashMap<SpentCasingEntity, Vec3> OFFSETS = new WeakHashMap<>();

	private ClientCasingOrigin() {
	}

	public static void capture(InteractionHand hand, PoseStack pose) {
		Minecraft mc = Minecraft.m_91087_();
		if (hand == null || mc.f_91073_ == null)
			return;
		// Takes the pose origin, rotates it by the camera rotation and adds the camera position to
		// get world coordinates.
		Vector3f point = pose.m_85850_().m_252922_().transformPosition(new Vector3f());
		mc.f_91063_.m_109153_().m_253121_().transform(point);
		Vec3 world = mc.f_91063_.m_109153_().m_90583_().m_82520_(point.x, point.y, point.z);
		ANCHORS.put(hand, new Anchor(world, System.nanoTime(), mc.f_91073_));
	}

	public static Vec3 offset(SpentCasingEntity casing, float partialTick) {
		Minecraft mc = Minecraft.m_91087_();
		// Only casings whose shooter id is the local player, while that player is the camera
		// entity and the view-mode check passes, get an offset; all others get zero.
		if (mc.f_91074_ == null || mc.f_91074_.m_19879_() != casing.shooterId()
				|| mc.m_91288_() != mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_())
			return Vec3.f_82478_;
		float age = casing.f_19797_ + partialTick;
		if (age >= 6.0F) {
			OFFSETS.remove(casing);
			return Vec3.f_82478_;
		}
		Vec3 correction = OFFSETS.get(casing);
		if (correction == null) {
			Anchor anchor = ANCHORS.get(casing.fromOffhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
			// 150_000_000 ns is 150 ms.
			if (anchor == null || anchor.level != mc.f_91073_ || System.nanoTime() - anchor.nanos > 150_000_000L)
				return Vec3.f_82478_;
			Vec3 rendered = new Vec3(Mth.m_14139_(partialTick, casing.f_19854_, casing.m_20185_()),
					Mth.m_14139_(partialTick, casing.f_19855_, casing.m_20186_()), Mth.m_14139_(partialTick, casing.f_19856_, casing.m_20189_()));
			correction = anchor.point.m_82546_(rendered);
			// A correction longer than 2 blocks (squared length above 4) returns zero without
			// caching, so later frames try again.
			if (correction.m_82556_() > 4.0d)
				return Vec3.f_82478_;
			OFFSETS.put(casing, correction);
		}
		// Smoothstep fade of the offset from the rendered hand position to zero over the first ticks.
		double t = Math.min(1.0d, Math.max(0.0d, age / 6.0));
		// Example: at age 3, t = 0.5, the smoothstep is 0.5 and half the correction remains; at
		// age 6 none remains.
		return correction.m_82490_(1.0d - t * t * (3.0d - 2.0d * t));
	}
}
