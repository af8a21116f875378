/*
 * Keeps a bounded queue of bullet-hole decals for the local player's client level and draws them
 * as textured quads. add checks a hit against the player's level and dimension, sizes the decal to
 * fit the struck collision box face, applies per-block and total caps, and appends it. onTick
 * expires marks by age or when their block's state no longer equals the one captured. onRender
 * emits one camera-relative quad per live mark with a fading alpha. MARKS and markLevel are shared
 * state: the queue holds marks of markLevel only, and both are reset when the player's level
 * changes.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.vallavia.mhwarfare.modules.weapons.impact.BulletImpactMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side bullet impact decals, fading out over time and dropped when their block changes. */
@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientBulletImpactMarks {
	/**
	 * One decal: the hit block and the state it had when marked, the offset draw centre, the face
	 * normal, the half-size of the quad, and the level time it was created, which drives both
	 * expiry and fade.
	 */
	private record Mark(BlockPos block, BlockState state, Vec3 point, Vec3 normal, double radius, long born) {
	}

	private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/misc/bullet_impact.png");
	/**
	 * Insertion order, oldest at the head; the caps in add remove from the front.
	 */
	private static final ArrayDeque<Mark> MARKS = new ArrayDeque<>();
	/**
	 * Null until the first accepted add, and again after onTick finds the player in a different
	 * level.
	 */
	private static ClientLevel markLevel;

	private ClientBulletImpactMarks() {
	}

	private static ClientLevel playerLevel() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		return player != null && player.m_9236_() instanceof ClientLevel level ? level : null;
	}

	/**
	 * Returns without a mark when there is no player level, the dimension id differs from the
	 * current level's, any point coordinate is non-finite, the point measures more than 3.0 from
	 * the block, or the level check on the block fails.
	 */
	public static void add(ResourceLocation dimension, BlockPos block, Vec3 point, Direction face) {
		ClientLevel level = playerLevel();
		if (level == null || !level.m_46472_().m_135782_().equals(dimension)
				|| !Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_) || !Double.isFinite(point.f_82481_)
				|| point.m_82557_(Vec3.m_82512_(block)) > 3.0d || !level.m_46805_(block))
			return;
		// A new level drops every old mark first, so marks from two levels never share the queue.
		if (markLevel != level) {
			MARKS.clear();
			markLevel = level;
		}
		BlockState state = level.m_8055_(block);
		if (state.m_60795_())
			return;
		Vec3 normal = Vec3.m_82528_(face.m_122436_());
		// Nudged 0.0001 against the normal, into the block, so the containment test below finds
		// the box whose face was hit instead of failing on the exact surface.
		Vec3 inside = point.m_82546_(normal.m_82490_(0.0001d));
		double radius = 0.0d;
		// Clamp the decal radius so it stays within the face of the hit collision box.
		for (AABB local : state.m_60812_(level, block).m_83299_()) {
			AABB box = local.m_82338_(block);
			if (!box.m_82390_(inside))
				continue;
			// Starts at the 0.055 maximum; for each axis the normal has no component on, it is cut
			// to the distance from the point to the nearer box edge. Example: a hit 0.02 from a
			// box edge gives r = min(0.055, 0.02) = 0.02.
			double r = 0.055d;
			if (face.m_122429_() == 0)
				r = Math.min(r, Math.min(point.f_82479_ - box.f_82288_, box.f_82291_ - point.f_82479_));
			if (face.m_122430_() == 0)
				r = Math.min(r, Math.min(point.f_82480_ - box.f_82289_, box.f_82292_ - point.f_82480_));
			if (face.m_122431_() == 0)
				r = Math.min(r, Math.min(point.f_82481_ - box.f_82290_, box.f_82293_ - point.f_82481_));
			// When several boxes contain the nudged point, the largest fitting radius wins; it
			// stays 0 when none does.
			radius = Math.max(radius, r);
		}
		// Hits within 0.004 of a box edge, or outside every box, leave no mark.
		if (radius < 0.004d)
			return;
		// With 32 or more marks already on this block, the oldest ones on it are removed until 31
		// remain, leaving room for the new one.
		int sameBlock = 0;
		for (Mark mark : MARKS)
			if (mark.block.equals(block))
				sameBlock++;
		Iterator<Mark> it = MARKS.iterator();
		while (sameBlock >= 32 && it.hasNext())
			if (it.next().block.equals(block)) {
				it.remove();
				sameBlock--;
			}
		// Global cap of 512; the oldest marks go first whatever their block.
		while (MARKS.size() >= 512)
			MARKS.removeFirst();
		// The point is pushed 0.002 out along the normal so the quad sits just above the surface.
		MARKS.addLast(new Mark(block.m_7949_(), state, point.m_82549_(normal.m_82490_(0.002d)), normal, radius,
				level.m_46467_()));
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event) {
		// Only the END phase runs, so expiry is checked once per client tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		if (markLevel == null)
			return;
		// A different or missing player level discards all marks and clears markLevel, so the next
		// add starts fresh.
		if (markLevel != playerLevel()) {
			MARKS.clear();
			markLevel = null;
			return;
		}
		// Removes a mark 1300 units of level time after its birth, when its block fails the level
		// check, or when the block's current state differs from the recorded one, for example
		// after the block is broken.
		long now = markLevel.m_46467_();
		MARKS.removeIf(mark -> now - mark.born >= 1300L
				|| !markLevel.m_46805_(mark.block)
				|| !markLevel.m_8055_(mark.block).equals(mark.state));
	}

	@SubscribeEvent
	public static void onRender(RenderLevelStageEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Only draws in the after-translucent stage and only while the client's level is
		// markLevel, so marks never show in another level.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || markLevel == null
				|| minecraft.f_91073_ != markLevel || MARKS.isEmpty())
			return;
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		// Every mark goes into one buffer for this texture's render type, flushed once after the
		// loop.
		RenderType type = RenderType.m_110473_(TEXTURE);
		VertexConsumer buffer = buffers.m_6299_(type);
		Vec3 camera = event.getCamera().m_90583_();
		for (Mark mark : MARKS) {
			// Marks beyond 128 blocks (compared squared) or on blocks failing the level check are
			// skipped for this frame but kept.
			if (mark.point.m_82557_(camera) > 128.0d * 128.0d || !markLevel.m_46805_(mark.block))
				continue;
			// Age plus the partial tick lets alpha change smoothly between ticks; marks at or
			// below zero alpha are skipped.
			float alpha = BulletImpactMath.alpha((markLevel.m_46467_() - mark.born)
					+ event.getPartialTick());
			if (alpha <= 0.0f)
				continue;
			Vec3 n = mark.normal;
			// Picks a tangent u that depends on whether the normal's second component exceeds 0.5
			// in size; v is built from n and u. Example: normal (0, 0, 1) gives u = (1, 0, 0).
			Vec3 u = Math.abs(n.f_82480_) > 0.5d ? new Vec3(1.0d, 0.0d, 0.0d) : new Vec3(n.f_82481_, 0.0d, -n.f_82479_);
			Vec3 v = n.m_82537_(u);
			Vec3 center = mark.point.m_82546_(camera);
			// Light is sampled at the marked block and shared by all four corners.
			int light = LevelRenderer.m_109541_(markLevel, mark.block);
			// Corners sit at plus or minus radius along u and v, with texture coordinates spanning
			// 0 to 1 so the texture covers the quad once.
			vertex(buffer, pose, center.m_82549_(u.m_82490_(-mark.radius)).m_82549_(v.m_82490_(-mark.radius)), n, 0.0f, 1.0f, light, alpha);
			vertex(buffer, pose, center.m_82549_(u.m_82490_(mark.radius)).m_82549_(v.m_82490_(-mark.radius)), n, 1.0f, 1.0f, light, alpha);
			vertex(buffer, pose, center.m_82549_(u.m_82490_(mark.radius)).m_82549_(v.m_82490_(mark.radius)), n, 1.0f, 0.0f, light, alpha);
			vertex(buffer, pose, center.m_82549_(u.m_82490_(-mark.radius)).m_82549_(v.m_82490_(mark.radius)), n, 0.0f, 0.0f, light, alpha);
		}
		buffers.m_109912_(type);
	}

	/**
	 * Writes one complete vertex: transformed position, white tint carrying the fade alpha,
	 * texture coordinates, the default overlay, packed light and the transformed normal.
	 */
	private static void vertex(VertexConsumer b, PoseStack pose, Vec3 p, Vec3 n, float u, float v, int light,
			float alpha) {
		b.m_252986_(pose.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(1.0f, 1.0f, 1.0f, alpha)
				.m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
				.m_252939_(pose.m_85850_().m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
	}
}
