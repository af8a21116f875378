/*
 * Draws first-person arms around infantry weapons held by the local player. onRenderHand finds the
 * weapon, checking the main hand first. For the weapon's own hand, it either leaves the vanilla
 * pass alone when the weapon uses a model-anchored hand, or draws the arm itself without
 * canceling. For the other hand it acts only when a two-handed pose applies: it cancels that pass
 * and, unless the hand is model-anchored, draws the arm as a support grip. A drawn arm receives,
 * in order, the arm placement, the pose-profile offset and the aim transform. renderAnchoredArm
 * serves weapon models that anchor the arm themselves, and restores the shared model parts
 * afterwards.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponPoseProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientWeaponHandEvents {
	private ClientWeaponHandEvents() {
	}

	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// renderAnchoredArm applies the same player check, so both arm paths are skipped under one
		// condition.
		if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20145_()) {
			return;
		}

		AbstractClientPlayer player = minecraft.f_91074_;
		HeldWeapon held = findHeldWeapon(player);
		if (held == null) {
			return;
		}
		WeaponPoseProfile profile = held.weapon().weaponPoseProfile();
		// The weapon hand's event is never canceled: the vanilla pass still draws the held item,
		// and this only adds the arm when the weapon model does not carry the hand.
		if (event.getHand() == held.hand()) {
			if (held.weapon().usesModelAnchoredHand()) {
				return;
			}
			renderPlayerArm(player, held.weapon(), held.hand(), profile, event, armForHand(player, held.hand()), true);
			return;
		}

		InteractionHand supportHand = held.hand() == InteractionHand.MAIN_HAND
				? InteractionHand.OFF_HAND
				: InteractionHand.MAIN_HAND;
		// The support hand is taken over only for a two-handed pose, otherwise its vanilla
		// rendering runs untouched. Cancelling first means an anchored weapon still suppresses the
		// vanilla support hand and draws nothing there.
		if (event.getHand() == supportHand && held.weapon().canUseTwoHandedPose(player, held.hand())) {
			event.setCanceled(true);
			if (held.weapon().usesModelAnchoredHand()) {
				return;
			}
			renderPlayerArm(player, held.weapon(), held.hand(), profile, event, armForHand(player, supportHand), false);
		}
	}

	private static void renderPlayerArm(AbstractClientPlayer player, InfantryWeaponItem weapon, InteractionHand weaponHand,
			WeaponPoseProfile profile, RenderHandEvent event, HumanoidArm arm, boolean weaponArm) {
		Minecraft minecraft = Minecraft.m_91087_();
		EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(player);
		if (!(renderer instanceof PlayerRenderer playerRenderer)) {
			return;
		}

		PoseStack pose = event.getPoseStack();
		// The push is paired with the pop in finally, so the shared pose stack stays balanced even
		// if rendering throws.
		pose.m_85836_();
		try {
			HumanoidArm weaponHumanoidArm = armForHand(player, weaponHand);
			// The weapon arm is placed from its own side. The support arm is placed from the
			// weapon arm's side so it lands relative to the weapon, while the arm model drawn is
			// still the support side's.
			HumanoidArm placementArm = weaponArm ? arm : weaponHumanoidArm;
			applyVanillaPlayerArmTransform(pose, event.getEquipProgress(), event.getSwingProgress(), placementArm);
			applyWeaponProfileOffset(pose, profile, placementArm, weaponArm);
			// Aim progress and side come from the weapon hand for both arms, so the support arm
			// follows the weapon as it aims; a side of -1 for a left weapon arm mirrors the aim
			// offsets.
			float aimProgress = ClientWeaponAimState.presentationProgress(player, weaponHand);
			float weaponSide = weaponHumanoidArm == HumanoidArm.RIGHT ? 1F : -1F;
			WeaponAimTransform.apply(pose, weapon.weaponAimProfile(), aimProgress, weaponSide);
			if (arm == HumanoidArm.RIGHT) {
				playerRenderer.m_117770_(pose, event.getMultiBufferSource(), event.getPackedLight(),
						player);
			} else {
				playerRenderer.m_117813_(pose, event.getMultiBufferSource(), event.getPackedLight(),
						player);
			}
		} finally {
			pose.m_85849_();
		}
	}

	/**
	 * Draws one arm at the caller's current pose. It temporarily forces the shared model parts to
	 * a default pose, unit scale and visible state, draws the skin and, if the player shows that
	 * sleeve, the sleeve layer. It then restores every saved value in finally, so later player
	 * rendering sees the model unchanged.
	 */
	public static void renderAnchoredArm(PoseStack pose, MultiBufferSource buffers, int light,
			AbstractClientPlayer player, HumanoidArm arm) {
		if (player.m_20145_()) {
			return;
		}
		EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(player);
		if (!(renderer instanceof PlayerRenderer playerRenderer)) {
			return;
		}
		boolean right = arm == HumanoidArm.RIGHT;
		ModelPart skin = right ? playerRenderer.m_7200_().f_102811_ : playerRenderer.m_7200_().f_102812_;
		ModelPart sleeve = right ? playerRenderer.m_7200_().f_103375_ : playerRenderer.m_7200_().f_103374_;
		PartPose skinPose = skin.m_171308_();
		PartPose sleevePose = sleeve.m_171308_();
		float skinScaleX = skin.f_233553_;
		float skinScaleY = skin.f_233554_;
		float skinScaleZ = skin.f_233555_;
		float sleeveScaleX = sleeve.f_233553_;
		float sleeveScaleY = sleeve.f_233554_;
		float sleeveScaleZ = sleeve.f_233555_;
		boolean skinVisible = skin.f_104207_;
		boolean sleeveVisible = sleeve.f_104207_;
		pose.m_85836_();
		try {
			// Sets the palm offset in model pixels: 1 for a standard arm, 0.5 for a "slim" one,
			// negated for the right arm. Dividing by 16 converts it to blocks, so a standard right
			// arm shifts by +1/16 on x.
			float palmX = ("slim".equals(player.m_108564_()) ? 0.5F : 1F) * (right ? -1F : 1F);
			pose.m_252880_(-palmX / 16F, -0.5F, 0F);
			skin.m_171322_(PartPose.f_171404_);
			sleeve.m_171322_(PartPose.f_171404_);
			skin.f_104207_ = true;
			sleeve.f_104207_ = true;
			skin.f_233553_ = 1F;
			skin.f_233554_ = 1F;
			skin.f_233555_ = 1F;
			sleeve.f_233553_ = 1F;
			sleeve.f_233554_ = 1F;
			sleeve.f_233555_ = 1F;
			VertexConsumer skinBuffer = buffers.m_6299_(RenderType.m_110458_(player.m_108560_()));
			skin.m_104301_(pose, skinBuffer, light, OverlayTexture.f_118083_);
			if (player.m_36170_(right ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE)) {
				VertexConsumer sleeveBuffer = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
				sleeve.m_104301_(pose, sleeveBuffer, light, OverlayTexture.f_118083_);
			}
		} finally {
			skin.m_171322_(skinPose);
			sleeve.m_171322_(sleevePose);
			skin.f_233553_ = skinScaleX;
			skin.f_233554_ = skinScaleY;
			skin.f_233555_ = skinScaleZ;
			sleeve.f_233553_ = sleeveScaleX;
			sleeve.f_233554_ = sleeveScaleY;
			sleeve.f_233555_ = sleeveScaleZ;
			skin.f_104207_ = skinVisible;
			sleeve.f_104207_ = sleeveVisible;
			pose.m_85849_();
		}
	}

	/**
	 * Profile values are mirrored for a left arm by multiplying x and the Y and Z rotations by
	 * side; y, z and the X rotation are applied unchanged.
	 */
	private static void applyWeaponProfileOffset(PoseStack pose, WeaponPoseProfile profile, HumanoidArm arm,
			boolean weaponArm) {
		float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
		float x = weaponArm ? profile.weaponViewX() : profile.supportViewX();
		float y = weaponArm ? profile.weaponViewY() : profile.supportViewY();
		float z = weaponArm ? profile.weaponViewZ() : profile.supportViewZ();
		float rotX = weaponArm ? profile.weaponViewRotX() : profile.supportViewRotX();
		float rotY = weaponArm ? profile.weaponViewRotY() : profile.supportViewRotY();
		float rotZ = weaponArm ? profile.weaponViewRotZ() : profile.supportViewRotZ();
		pose.m_252880_(x * side, y, z);
		pose.m_252781_(Axis.f_252529_.m_252977_(rotX));
		pose.m_252781_(Axis.f_252436_.m_252977_(rotY * side));
		pose.m_252781_(Axis.f_252403_.m_252977_(rotZ * side));
	}

	/**
	 * Swing terms use the square root of swing progress. At swing 0 every sine term is 0, leaving
	 * a translation of (side * 0.64, -0.6 - 0.6 * equipProgress, -0.72) plus the fixed rotations.
	 */
	private static void applyVanillaPlayerArmTransform(PoseStack pose, float equipProgress, float swingProgress,
			HumanoidArm arm) {
		boolean right = arm == HumanoidArm.RIGHT;
		float side = right ? 1F : -1F;
		float swingRoot = Mth.m_14116_(swingProgress);
		float xSwing = -0.3F * Mth.m_14031_(swingRoot * 3.1415927F);
		float ySwing = 0.4F * Mth.m_14031_(swingRoot * 6.2831855F);
		float zSwing = -0.4F * Mth.m_14031_(swingProgress * 3.1415927F);
		pose.m_252880_(side * (xSwing + 0.64000005F), ySwing - 0.6F + equipProgress * -0.6F,
				zSwing - 0.71999997F);
		pose.m_252781_(Axis.f_252436_.m_252977_(side * 45F));
		float swingSquared = Mth.m_14031_(swingProgress * swingProgress * 3.1415927F);
		float swingSin = Mth.m_14031_(swingRoot * 3.1415927F);
		pose.m_252781_(Axis.f_252436_.m_252977_(side * swingSin * 70F));
		pose.m_252781_(Axis.f_252403_.m_252977_(side * swingSquared * -20F));
		// Each translate and rotate acts in the frame left by the previous rotation, so this
		// sequence must keep its order or the arm moves.
		pose.m_252880_(side * -1F, 3.6F, 3.5F);
		pose.m_252781_(Axis.f_252403_.m_252977_(side * 120F));
		pose.m_252781_(Axis.f_252529_.m_252977_(200F));
		pose.m_252781_(Axis.f_252436_.m_252977_(side * -135F));
		pose.m_252880_(side * 5.6F, 0F, 0F);
	}

	/**
	 * The main hand wins even if the off hand also holds a weapon. Unlike heldAimHand in the aim
	 * events, the aim profile is not consulted, so the two can choose different hands.
	 */
	private static HeldWeapon findHeldWeapon(AbstractClientPlayer player) {
		ItemStack main = player.m_21205_();
		if (main.m_41720_() instanceof InfantryWeaponItem weapon) {
			return new HeldWeapon(weapon, InteractionHand.MAIN_HAND);
		}
		ItemStack off = player.m_21206_();
		if (off.m_41720_() instanceof InfantryWeaponItem offWeapon) {
			return new HeldWeapon(offWeapon, InteractionHand.OFF_HAND);
		}
		return null;
	}

	/**
	 * The main hand maps to the arm the player reports, and the off hand to the opposite arm.
	 */
	private static HumanoidArm armForHand(AbstractClientPlayer player, InteractionHand hand) {
		if (hand == InteractionHand.MAIN_HAND) {
			return player.m_5737_();
		}
		return player.m_5737_() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
	}

	private record HeldWeapon(InfantryWeaponItem weapon, InteractionHand hand) {
	}
}
