/*
 * Keeps one TracerTimeline per tracer id, built from server frame packets, and draws each as an
 * additive glowing ribbon with layered disks at its head. accept feeds frames into timelines keyed
 * by id, tick drops expired timelines and clears everything when the player's level changes, and
 * render draws at most 256 tracers per frame after scanning at most 384, starting where the
 * previous frame stopped. TRACKS, world and renderCursor are shared by these methods, and all
 * timing uses System.nanoTime seconds rather than level time.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletPhysics;
import net.vallavia.mhwarfare.modules.weapons.ballistics.TracerFrame;
import net.vallavia.mhwarfare.modules.weapons.ballistics.TracerTimeline;
import net.vallavia.mhwarfare.modules.weapons.ballistics.TracerVisibility;
import net.vallavia.mhwarfare.modules.weapons.network.TracerFramesS2CPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Renders additive tracer ribbons from frames received from the server. */
@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT)
public final class ClientTracers {
	/**
	 * Insertion-ordered, so the rotating render cursor walks tracers in a stable order from frame
	 * to frame.
	 */
	private static final Map<UUID, TracerTimeline> TRACKS = new LinkedHashMap<>();
	private static final int MAX_RENDERED_TRACERS = 256;
	private static final int MAX_RENDER_SCAN = 384;
	/**
	 * Level the timelines belong to; reset clears it so accept binds again on the next packet.
	 */
	private static ClientLevel world;
	/**
	 * Position in TRACKS where the next render pass starts, so when more tracers exist than one
	 * frame draws they take turns.
	 */
	private static int renderCursor;

	private ClientTracers() {
	}

	private static ClientLevel playerLevel() {
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		return p != null && p.m_9236_() instanceof ClientLevel l ? l : null;
	}

	/**
	 * True only when tracks exist and their level has the same dimension key as the client's
	 * current level.
	 */
	public static boolean hasVisibleTracers() {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		return world != null && level != null && level.m_46472_().equals(world.m_46472_()) && !TRACKS.isEmpty();
	}

	private static double now() {
		// Only differences of this value are used, so the arbitrary nanoTime origin does not
		// affect results.
		return System.nanoTime() * 1.0e-9;
	}

	private static void reset() {
		TRACKS.clear();
		world = null;
		renderCursor = 0;
	}

	public static void accept(TracerFramesS2CPacket packet) {
		ClientLevel level = playerLevel();
		// Packets for another dimension, or arriving with no player, are ignored.
		if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension()))
			return;
		if (world != level) {
			reset();
			world = level;
		}
		double now = now();
		for (TracerFrame f : packet.frames())
			TRACKS.computeIfAbsent(f.id(), k -> new TracerTimeline()).accept(f, now);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END)
			return;
		// Any level change, including losing the player, discards every timeline so old tracers
		// never carry over.
		if (playerLevel() != world) {
			reset();
			return;
		}
		double time = now();
		TRACKS.values().removeIf(t -> t.expired(time));
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent e) {
		Minecraft mc = Minecraft.m_91087_();
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || world == null
				|| mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(world.m_46472_()) || TRACKS.isEmpty())
			return;
		double now = now();
		Vec3 eye = e.getCamera().m_90583_();
		Vector3f right = new Vector3f(1, 0, 0).rotate(e.getCamera().m_253121_());
		Vector3f up = new Vector3f(0, 1, 0).rotate(e.getCamera().m_253121_());
		Vec3 u = new Vec3(right.x, right.y, right.z);
		Vec3 v = new Vec3(up.x, up.y, up.z);
		// Fog, shader and shader colour are saved so the finally block can restore them for later
		// rendering.
		float oldStart = RenderSystem.getShaderFogStart(), oldEnd = RenderSystem.getShaderFogEnd();
		ShaderInstance oldShader = RenderSystem.getShader();
		float[] oldColor = RenderSystem.getShaderColor().clone();
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		// Additive blending makes overlapping ribbons and disks brighten; depth testing hides them
		// behind terrain while depth writes are off so they do not hide each other, and culling is
		// off so the flat quads show from both sides.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172811_);
		// Push fog out of range so tracers are not faded by it.
		RenderSystem.setShaderFogStart(1.7014117E38F);
		RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
		try {
			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			int trackCount = TRACKS.size();
			int scanLimit = Math.min(trackCount, MAX_RENDER_SCAN);
			int scanned = 0;
			int rendered = 0;
			// Example: with 500 tracks and renderCursor 450, skip is 450; scanning 384 tracks
			// wraps to the start after 50, and if the 256 cap is not hit the cursor becomes (450 +
			// 384) % 500 = 334.
			int skip = trackCount == 0 ? 0 : Math.floorMod(renderCursor, trackCount);
			Iterator<TracerTimeline> iterator = TRACKS.values().iterator();
			for (int i = 0; i < skip && iterator.hasNext(); i++)
				iterator.next();
			// scanLimit never exceeds the track count, so no track is visited twice in one pass.
			while (scanned < scanLimit && rendered < MAX_RENDERED_TRACERS) {
				if (!iterator.hasNext())
					iterator = TRACKS.values().iterator();
				if (!iterator.hasNext())
					break;
				TracerTimeline track = iterator.next();
				scanned++;
				double time = track.playbackTime(now);
				float playbackAlpha = track.playbackAlpha(now);
				if (playbackAlpha <= 0.0f)
					continue;
				List<TracerTimeline.Point> tail = track.tail(time);
				if (tail.isEmpty())
					continue;
				TracerTimeline.Point head = tail.get(0);
				Vec3 p = vec(head.position());
				// Only the head position is culled on; heads over 1200 blocks away are skipped but
				// still count as scanned.
				double distance = p.m_82554_(eye);
				if (distance > 1200.0d)
					continue;
				rendered++;
				float sky = mc.f_91073_.m_7445_();
				float block = 0.0f;
				BlockPos bp = BlockPos.m_274446_(p);
				if (mc.f_91073_.m_46805_(bp))
					block = mc.f_91073_.m_45517_(LightLayer.BLOCK, bp) / 15.0f;
				// Grows with the sky value (capped at 1 from 11 upward) and is reduced by up to 75
				// % by block light at the head; it only widens and brightens the outer halo.
				float darkness = Math.max(0.0f, Math.min(1.0f, sky / 11.0f)) * (1.0f - block * 0.75f);
				Vec3 direction = tail.size() > 1 ? p.m_82546_(vec(tail.get(1).position())).m_82541_() : Vec3.f_82478_;
				// aspect is 0.25 when the tail points straight at the camera and 1 when side-on or
				// pointing away, dimming end-on tracers; a one-point tail has zero direction and
				// full aspect.
				double facing = direction.m_82526_(eye.m_82546_(p).m_82541_());
				float aspect = (float) (0.25 + 0.75 * (1.0 - Math.max(0.0, facing)));
				float gain = head.glow() * aspect * playbackAlpha;
				double radius = TracerVisibility.radius(distance,
						mc.f_91066_.m_231837_().m_231551_().intValue(), mc.m_91268_().m_85442_());
				double length = 0.0;
				// The ribbon fades to nothing over 0.5 blocks of tail for pistol tracks and 1.8
				// otherwise.
				double max = track.pistol ? 0.5d : 1.8d;
				for (int i = 1; i < tail.size(); i++) {
					Vec3 a = vec(tail.get(i - 1).position()), z = vec(tail.get(i).position());
					double segment = a.m_82554_(z);
					Vec3 side = z.m_82546_(a).m_82537_(eye.m_82546_(a)).m_82541_().m_82490_(radius * 0.45);
					// Alpha falls with the square of distance along the tail: at half of max the
					// factor is 0.25, giving gain × 0.085.
					float alphaA = (float) (gain * Math.pow(Math.max(0, 1 - length / max), 2) * 0.34);
					float alphaZ = (float) (gain * Math.pow(Math.max(0, 1 - (length + segment) / max), 2) * 0.34);
					// Each segment's near end uses a higher green value than its far end, and
					// alphaA and alphaZ fade the quad along its length.
					vertex(b, e.getPoseStack(), a.m_82549_(side).m_82546_(eye), 1.0f, 0.18f, 0.025f, alphaA);
					vertex(b, e.getPoseStack(), a.m_82546_(side).m_82546_(eye), 1.0f, 0.18f, 0.025f, alphaA);
					vertex(b, e.getPoseStack(), z.m_82546_(side).m_82546_(eye), 1.0f, 0.1f, 0.02f, alphaZ);
					vertex(b, e.getPoseStack(), z.m_82549_(side).m_82546_(eye), 1.0f, 0.1f, 0.02f, alphaZ);
					length += segment;
				}
				Vec3 center = p.m_82546_(eye);
				// Three stacked disks: a wide dim halo that grows with darkness, a middle glow at
				// full radius with 0.8 gain, and a pale core at 0.6 radius with full gain.
				disk(b, e.getPoseStack(), center, u, v, radius * (1.7 + darkness * 1.8), 1.0f, 0.035f, 0.01f,
						gain * (0.05f + 0.16f * darkness));
				disk(b, e.getPoseStack(), center, u, v, radius, 1.0f, 0.2f, 0.025f, gain * 0.8f);
				disk(b, e.getPoseStack(), center, u, v, radius * 0.6, 1.0f, 0.95f, 0.65f, gain);
			}
			if (trackCount > 0)
				renderCursor = (skip + Math.max(1, scanned)) % trackCount;
			else
				renderCursor = 0;
			// The whole batch is drawn in one call while the custom state above is still set.
			BufferUploader.m_231202_(b.m_231175_());
		} finally {
			// Runs even if drawing throws; depth mask, culling and blending go to fixed defaults
			// rather than saved values.
			if (oldShader != null)
				RenderSystem.setShader(() -> oldShader);
			RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3]);
			RenderSystem.setShaderFogStart(oldStart);
			RenderSystem.setShaderFogEnd(oldEnd);
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
		}
	}

	private static Vec3 vec(BulletPhysics.Vector p) {
		return new Vec3(p.x(), p.y(), p.z());
	}

	/**
	 * Draws an 8-slice fan in the plane of u and v with the centre at full alpha and the rim at
	 * zero, so the glow falls off outward. Each slice is a quad whose last two vertices repeat q,
	 * collapsing it to a triangle within the quad mode.
	 */
	private static void disk(BufferBuilder b, PoseStack pose, Vec3 c, Vec3 u, Vec3 v, double radius, float red,
			float green, float blue, float alpha) {
		// Zero or negative alpha skips the whole disk.
		if (alpha <= 0.0f)
			return;
		for (int i = 0; i < 8; i++) {
			double a = i * Math.PI / 4.0, z = (i + 1) * Math.PI / 4.0;
			Vec3 p = c.m_82549_(u.m_82490_(Math.cos(a) * radius)).m_82549_(v.m_82490_(Math.sin(a) * radius));
			Vec3 q = c.m_82549_(u.m_82490_(Math.cos(z) * radius)).m_82549_(v.m_82490_(Math.sin(z) * radius));
			vertex(b, pose, c, red, green, blue, alpha);
			vertex(b, pose, p, red, green, blue, 0.0f);
			vertex(b, pose, q, red, green, blue, 0.0f);
			vertex(b, pose, q, red, green, blue, 0.0f);
		}
	}

	/**
	 * Only position and colour are written, so the format the batch was started with must have
	 * exactly this layout.
	 */
	private static void vertex(BufferBuilder b, PoseStack pose, Vec3 p, float r, float g, float z, float a) {
		b.m_252986_(pose.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(r, g, z, a).m_5752_();
	}
}
