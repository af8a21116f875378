/*
 * Client-only event handlers that turn the aim blend tracked by ClientWeaponAimState into visible
 * effects. At the start of each render tick they advance that state for the local player. When the
 * FOV is computed, they narrow the view in proportion to the eased aim progress. They hide the
 * crosshair once a model-anchored weapon is almost fully aimed. Both view handlers choose the hand
 * through heldAimHand, so the main hand wins when both hands hold an aim-enabled weapon.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponAimProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE,
		value = Dist.CLIENT)
public final class ClientWeaponAimEvents {

	private ClientWeaponAimEvents() {
	}

	@SubscribeEvent
	public static void onRenderTick(TickEvent.RenderTickEvent event) {
		// Only the START phase is handled, so the frame counter and frame timing advance once per
		// rendered frame rather than once per phase.
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		ClientWeaponAimState.beginFrame(minecraft.f_91074_, minecraft.m_91104_());
	}

	@SubscribeEvent
	public static void onComputeFov(ViewportEvent.ComputeFov event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Returns early when there is no player or the camera belongs to another entity, so the
		// zoom only affects the player's own view.
		if (minecraft.f_91074_ == null || event.getCamera().m_90592_() != minecraft.f_91074_) {
			return;
		}
		InteractionHand hand = heldAimHand(minecraft.f_91074_.m_21205_(),
				minecraft.f_91074_.m_21206_());
		if (hand == null) {
			return;
		}
		ItemStack stack = minecraft.f_91074_.m_21120_(hand);
		if (!(stack.m_41720_() instanceof InfantryWeaponItem weapon)) {
			return;
		}
		WeaponAimProfile profile = weapon.weaponAimProfile();
		float progress = ClientWeaponAimState.presentationProgress(minecraft.f_91074_, hand);
		if (!profile.enabled() || progress <= 0.0F) {
			return;
		}
		double base = event.getFOV();
		// Interpolates linearly from the unmodified FOV toward base times fovMultiplier; for
		// example, base 70, multiplier 0.5 and progress 0.5 give 52.5.
		event.setFOV(Mth.m_14139_(progress, base, base * profile.fovMultiplier()));
	}

	@SubscribeEvent
	public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
		if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		// The crosshair is left alone unless the camera entity is the player itself and the
		// options camera check passes.
		if (minecraft.f_91074_ == null || minecraft.m_91288_() != minecraft.f_91074_
				|| !minecraft.f_91066_.m_92176_().m_90612_()) {
			return;
		}
		InteractionHand hand = heldAimHand(minecraft.f_91074_.m_21205_(),
				minecraft.f_91074_.m_21206_());
		if (hand == null) {
			return;
		}
		if (!(minecraft.f_91074_.m_21120_(hand).m_41720_() instanceof InfantryWeaponItem weapon)) {
			return;
		}
		// The 0.95 threshold hides the crosshair only near the end of the aim-in blend, so it
		// stays visible for most of the transition.
		if (weapon.usesModelAnchoredHand()
				&& ClientWeaponAimState.presentationProgress(minecraft.f_91074_, hand) >= 0.95F) {
			event.setCanceled(true);
		}
	}

	/**
	 * Returns the first hand, main before off, that holds an InfantryWeaponItem with an enabled
	 * aim profile, or null when neither hand does.
	 */
	private static InteractionHand heldAimHand(ItemStack main, ItemStack off) {
		if (main.m_41720_() instanceof InfantryWeaponItem weapon && weapon.weaponAimProfile().enabled()) {
			return InteractionHand.MAIN_HAND;
		}
		if (off.m_41720_() instanceof InfantryWeaponItem offWeapon && offWeapon.weaponAimProfile().enabled()) {
			return InteractionHand.OFF_HAND;
		}
		return null;
	}
}
