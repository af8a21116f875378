/*
 * Abstract base for infantry guns. Subclasses supply caliber, magazine state, damage, range, pose
 * and casing type, and this class derives the rest from them: the cartridge profile from range, a
 * damage tooltip from that profile, and a casing ejection profile from the casing type. When the
 * aim profile is enabled, right-click becomes a long held use with no vanilla animation. The
 * client extensions resolve an optional custom renderer once and apply the aim transform to
 * model-anchored hands.
 */
package net.vallavia.mhwarfare.modules.weapons.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletPhysics;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingType;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponAimState;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponAimTransform;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponArmPose;
import net.vallavia.mhwarfare.modules.weapons.presentation.CasingEjectionProfile;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponAimProfile;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponPoseProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public abstract class InfantryWeaponItem extends Item {
    protected InfantryWeaponItem(Properties properties) { super(properties); }

    public abstract String ammunitionCaliber();
    public abstract int magazineCapacity();
    public abstract int magazineRounds(ItemStack stack);
    public abstract boolean hasInsertedMagazine(ItemStack stack);
    public abstract float baseShotDamage();
    public abstract double shotRangeBlocks();
    /**
     * A range above 350 blocks selects N6; anything else, including exactly 350, selects PM. The
     * stack parameter is unused here but lets overrides choose per stack.
     */
    public CartridgeProfile cartridgeProfile(ItemStack stack) {
        return shotRangeBlocks() > 350.0D ? CartridgeProfile.N6 : CartridgeProfile.PM;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Damage is evaluated at ten metres for this stack's cartridge and formatted with
        // Locale.ROOT, so the decimal separator is a dot whatever the system locale is.
        float damage = BulletPhysics.damageAtTenMetres(cartridgeProfile(stack));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.weapon.damage_10m",
                        String.format(Locale.ROOT, "%.2f", damage))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.weapon.damage_reference")
                .m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }

    public abstract WeaponPoseProfile weaponPoseProfile();
    public WeaponAimProfile weaponAimProfile() { return WeaponAimProfile.NONE; }
    public boolean usesModelAnchoredHand() { return false; }
    public abstract SpentCasingType spentCasingType();

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // With aiming disabled, right-click falls back to the plain item behaviour and none of the
        // aim handling below runs.
        if (!weaponAimProfile().enabled()) return super.m_7203_(level, player, hand);
        // Only the server side cancels an inspection; both sides go on to start using the item.
        if (player instanceof ServerPlayer serverPlayer) {
            WeaponHandling.cancelInspection(serverPlayer, stack);
        }
        // Starting use and returning a consume result keeps the item held, and together with the
        // long use duration this turns right-click into an aim that lasts while the button is
        // held.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // 72000 ticks is one hour at 20 ticks per second, so in practice aiming ends on release
        // rather than by the use timing out.
        return weaponAimProfile().enabled() ? 72000 : super.m_8105_(stack);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // Suppresses the vanilla use animation while aiming, so only this mod's aim presentation
        // shows.
        return weaponAimProfile().enabled() ? UseAnim.NONE : super.m_6164_(stack);
    }

    public CasingEjectionProfile casingEjectionProfile() {
        // Every casing type other than RIFLE gets the pistol baseline.
        return spentCasingType() == SpentCasingType.RIFLE
            ? CasingEjectionProfile.RIFLE_BASELINE
            : CasingEjectionProfile.PISTOL_BASELINE;
    }

    public boolean canUseTwoHandedPose(LivingEntity holder, InteractionHand weaponHand) {
        // A one-handed weapon still qualifies when client handling reports that support is needed.
        // Either way, the pose is allowed only if the other hand is empty: a pistol in the main
        // hand with something in the off hand returns false.
        if (!weaponPoseProfile().twoHanded() && !ClientWeaponHandling.supportNeeded(holder, weaponHand)) return false;
        InteractionHand supportHand = weaponHand == InteractionHand.MAIN_HAND
            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        return holder.m_21120_(supportHand).m_41619_();
    }

    /**
     * The default null makes the client extension fall back to the standard renderer.
     */
    protected @Nullable BlockEntityWithoutLevelRenderer createClientRenderer() { return null; }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;
            // Tracks that creation was already attempted, so a null result is remembered too and
            // createClientRenderer runs at most once per extension instance.
            private boolean rendererResolved;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (!rendererResolved) {
                    renderer = createClientRenderer();
                    rendererResolved = true;
                }
                return renderer != null ? renderer : IClientItemExtensions.super.getCustomRenderer();
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                                                   HumanoidArm arm, ItemStack itemInHand,
                                                   float partialTick, float equipProcess,
                                                   float swingProcess) {
                if (usesModelAnchoredHand()) {
                    // The arm on the player's main-arm side is treated as the main hand, so
                    // left-handed players still get the correct hand's aim progress.
                    InteractionHand hand = arm == player.m_5737_()
                            ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                    WeaponAimTransform.apply(poseStack, weaponAimProfile(),
                            ClientWeaponAimState.presentationProgress(player, hand),
                            arm == HumanoidArm.RIGHT ? 1.0F : -1.0F);
                }
                // Returning false leaves the default first-person hand transforms in place after
                // any aim offset applied above.
                return false;
            }

            @Override
            public HumanoidModel.ArmPose getArmPose(
                    LivingEntity entityLiving,
                    InteractionHand hand,
                    ItemStack itemStack
            ) {
                // Every hand and stack gets the same arm pose from WeaponArmPose.
                return WeaponArmPose.safeVanillaItemPose();
            }
        });
    }
}
