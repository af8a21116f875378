/*
 * Tracks, per living entity and per hand, an aim progress that moves toward aimed or unaimed over
 * wall-clock time. beginFrame measures the frame delta once, bumps a shared frame id and advances
 * the given entity. observeForRender can be called again for other entities and still steps each
 * hand at most once per frame, thanks to the frame stamp in each State. presentationProgress
 * returns the eased value for rendering, or 0 when the tracked item no longer matches the one in
 * hand. All of this state is static, and entities are weak map keys.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponAimProfile;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side aim blend animation.
 */
public final class ClientWeaponAimState {
	/**
	 * Caps one frame's delta at 100 ms, so a single hitch cannot push the blend far in one step.
	 */
	private static final double MAX_FRAME_SECONDS = 0.1;
	private static final Map<LivingEntity, EnumMap<InteractionHand, State>> STATES = new WeakHashMap<>();

	private static long lastNanos;
	private static long frameId;
	private static double frameSeconds;

	private ClientWeaponAimState() {
	}

	public static void beginFrame(LivingEntity entity, boolean paused) {
		long now = System.nanoTime();
		// The delta is 0 on the first frame after a reset or while paused; otherwise it is clamped
		// to between 0 and 0.1 s, so a 250 ms stall counts as 0.1 s.
		double dt = lastNanos == 0L || paused ? 0.0 : Math.min(MAX_FRAME_SECONDS, Math.max(0.0, (now - lastNanos) / 1.0E9));
		lastNanos = now;
		frameSeconds = dt;
		frameId++;
		// With no entity, all tracking is dropped and timing resets, so the next frame starts from
		// a zero delta.
		if (entity == null) {
			STATES.clear();
			lastNanos = 0L;
			return;
		}
		observeForRender(entity);
	}

	public static void observeForRender(LivingEntity entity) {
		if (entity == null) {
			return;
		}
		EnumMap<InteractionHand, State> hands = STATES.computeIfAbsent(entity,
				ignored -> new EnumMap<>(InteractionHand.class));
		for (InteractionHand hand : InteractionHand.values()) {
			State state = hands.computeIfAbsent(hand, ignored -> new State());
			// Skipping hands already stamped with this frame id prevents repeated calls in one
			// frame from stepping progress twice.
			if (state.frame == frameId) {
				continue;
			}
			state.frame = frameId;
			ItemStack held = entity.m_21120_(hand);
			WeaponAimProfile profile = heldProfile(entity, hand);
			// Progress restarts at 0 when the profile is disabled or the item in this hand changed
			// since it was last observed.
			if (!profile.enabled() || state.item != held.m_41720_()) {
				state.progress = 0F;
			}
			state.item = held.m_41720_();
			if (!profile.enabled()) {
				continue;
			}
			// Counts as aiming only while the entity is using an item in this same hand and that
			// item matches the held one; a magazine action or an inspect then overrides it.
			boolean aiming = entity.m_6117_()
					&& entity.m_7655_() == hand
					&& entity.m_21211_().m_41720_() == held.m_41720_();
			ClientWeaponHandling.State handling = ClientWeaponHandling.get(entity, hand);
			if (handling != null && (handling.magazineAction() || handling.kind == WeaponHandling.Kind.INSPECT)) {
				aiming = false;
			}
			state.progress = WeaponAimMath.advance(state.progress, aiming, frameSeconds,
					profile.aimInSeconds(), profile.aimOutSeconds());
		}
	}

	public static float presentationProgress(LivingEntity entity, InteractionHand observedHand) {
		if (entity == null) {
			return 0F;
		}
		EnumMap<InteractionHand, State> hands = STATES.get(entity);
		if (hands == null) {
			return 0F;
		}
		// A null hand falls back to the main hand if its profile is enabled, otherwise to the off
		// hand.
		InteractionHand hand = observedHand != null ? observedHand
				: heldProfile(entity, InteractionHand.MAIN_HAND).enabled()
						? InteractionHand.MAIN_HAND
						: InteractionHand.OFF_HAND;
		State state = hands.get(hand);
		// State left over from a previous item reads as 0 until observeForRender resets it.
		if (state == null || state.item != entity.m_21120_(hand).m_41720_()) {
			return 0F;
		}
		return WeaponAimMath.ease(state.progress);
	}

	public static WeaponAimProfile heldProfile(LivingEntity entity, InteractionHand hand) {
		if (entity == null) {
			return WeaponAimProfile.NONE;
		}
		if (hand != null) {
			ItemStack stack = entity.m_21120_(hand);
			return stack.m_41720_() instanceof InfantryWeaponItem weapon
					? weapon.weaponAimProfile()
					: WeaponAimProfile.NONE;
		}
		WeaponAimProfile main = heldProfile(entity, InteractionHand.MAIN_HAND);
		// For a null hand, returns the main-hand profile if enabled, otherwise whatever the off
		// hand yields, which may be NONE.
		return main.enabled() ? main : heldProfile(entity, InteractionHand.OFF_HAND);
	}

	private static final class State {
		private long frame = -1L;
		private Item item;
		private float progress;
	}
}
