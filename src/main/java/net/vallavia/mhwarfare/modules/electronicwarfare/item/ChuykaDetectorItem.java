/*
 * A handheld detector whose battery charge, in ticks, is stored in the stack's tag and shown
 * through the durability bar, the tooltip and a percentage. Using it opens a menu screen bound to
 * the hand that holds it and switches it on if charge remains. Sneak-using it with an external
 * battery in the other hand tops up the charge instead. While it is powered in a player's
 * inventory, the server drains 20 charge every 20 game ticks and switches it off at zero. Every
 * charge read and write clamps to 0..MAX_CHARGE_TICKS, and a stack without the tag counts as full.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.item;

import java.util.List;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.electronicwarfare.client.renderer.ChuykaDetectorRenderer;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.ChuykaDetectorMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ChuykaDetectorItem extends Item implements GeoItem {
    /**
     * 6 h × 60 min × 60 s × 20 = 432,000 ticks. Because the drain matches game time one-for-one,
     * this is six hours of powered use at 20 ticks per second.
     */
    public static final int MAX_CHARGE_TICKS = 6 * 60 * 60 * 20;
    /**
     * 2 × 60 × 60 × 20 = 144,000 ticks, one third of a full charge.
     */
    public static final int EXTERNAL_BATTERY_CHARGE_TICKS = 2 * 60 * 60 * 20;

    private static final String TAG_POWERED = "ChuykaPowered";
    private static final String TAG_CHARGE = "ChuykaChargeTicks";

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public ChuykaDetectorItem(Properties properties) {
        super(properties);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private ChuykaDetectorRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request rather than up front.
                if (renderer == null) {
                    renderer = new ChuykaDetectorRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * No animation controllers are registered, so nothing drives animations for this item.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack detector = player.m_21120_(hand);
        if (player.m_6144_()) {
            // The battery must be in the opposite hand from the detector.
            InteractionHand batteryHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack battery = player.m_21120_(batteryHand);
            // The top-up applies only below full charge. A full detector falls through to opening
            // the screen even when the player is sneaking.
            if (battery.m_150930_(EwItems.CHUYKA_EXTERNAL_BATTERY.get()) && getCharge(detector) < MAX_CHARGE_TICKS) {
                if (!level.f_46443_) {
                    // The top-up is capped at the maximum, and any surplus is lost. For example,
                    // 400,000 + 144,000 becomes 432,000.
                    setCharge(detector, Math.min(MAX_CHARGE_TICKS, getCharge(detector) + EXTERNAL_BATTERY_CHARGE_TICKS));
                    // The battery is consumed only when the player lacks the instant-build
                    // ability.
                    if (!player.m_150110_().f_35937_) {
                        battery.m_41774_(1);
                    }
                    player.m_5661_(Component.m_237115_("message.mhwarfare.chuyka.battery_connected")
                            .m_130940_(ChatFormatting.GREEN), true);
                }
                // Both sides return the detector with a success result keyed on the client-side
                // flag, so the client does not go on to open the screen.
                return InteractionResultHolder.m_19092_(detector, level.f_46443_);
            }
        }

        // Only the server opens the screen. On the client the method falls through to the final
        // return.
        if (player instanceof ServerPlayer serverPlayer) {
            // The detector is switched on only when charge remains. setPowered also refuses to set
            // the flag at zero charge.
            if (getCharge(detector) > 0) {
                setPowered(detector, true);
            }
            openScreen(serverPlayer, hand);
            // Puts a 6-tick cooldown on this item, so holding the button cannot reopen the screen
            // every tick.
            player.m_36335_().m_41524_(this, 6);
            return InteractionResultHolder.m_19096_(detector);
        }

        return InteractionResultHolder.m_19092_(detector, level.f_46443_);
    }

    private static void openScreen(ServerPlayer player, InteractionHand hand) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("screen.mhwarfare.chuyka.title");
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player menuPlayer) {
                return new ChuykaDetectorMenu(containerId, inventory, hand);
            }
        };
        // The hand is written into the open-screen packet so that the client-side menu can be
        // built for the same hand.
        NetworkHooks.openScreen(player, provider, buffer -> buffer.m_130068_(hand));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // The drain runs on the server, only for a player holder, only while powered, and only on
        // game ticks that are multiples of 20.
        if (level.f_46443_ || !(entity instanceof Player) || !isPowered(stack) || level.m_46467_() % 20L != 0L) {
            return;
        }

        // Takes 20 charge once per 20 ticks. For example, 15 remaining gives max(0, -5) = 0, which
        // also switches the detector off.
        int charge = Math.max(0, getCharge(stack) - 20);
        setCharge(stack, charge);
        if (charge == 0) {
            setPowered(stack, false);
        }
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar is shown whenever the charge is below full.
        return getCharge(stack) < MAX_CHARGE_TICKS;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Bar width runs from 0 to 13. For example, half charge gives 6.5, which rounds to 7.
        return Math.round(13.0F * getBatteryFraction(stack));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        float fraction = getBatteryFraction(stack);
        // Green above 20 % charge; exactly 20 % or less shows red.
        return fraction > 0.20F ? 0x74D67A : 0xE05A47;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Swapping one detector stack for another in the same slot, as the tag changes each second
        // during drain, does not replay the re-equip animation.
        if (!slotChanged && oldStack.m_41720_() == this && newStack.m_41720_() == this) {
            return false;
        }
        return super.shouldCauseReequipAnimation(oldStack, newStack, slotChanged);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.chuyka.passive").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.chuyka.analog_only").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.chuyka.charge", Math.round(getBatteryFraction(stack) * 100.0F))
                .m_130940_(getBatteryFraction(stack) > 0.20F ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.chuyka.reload").m_130940_(ChatFormatting.DARK_GRAY));
    }

    public static boolean isPowered(ItemStack stack) {
        // Both the flag and a nonzero charge are required, so a stack whose flag was left true at
        // zero charge still reads as off.
        return stack.m_41720_() instanceof ChuykaDetectorItem && getCharge(stack) > 0 && stack.m_41784_().m_128471_(TAG_POWERED);
    }

    public static void setPowered(ItemStack stack, boolean powered) {
        if (!(stack.m_41720_() instanceof ChuykaDetectorItem)) {
            return;
        }
        stack.m_41784_().m_128379_(TAG_POWERED, powered && getCharge(stack) > 0);
    }

    public static int getCharge(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ChuykaDetectorItem)) {
            return 0;
        }
        // A missing tag or key returns full charge, so a new detector starts fully charged.
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_CHARGE)) {
            return MAX_CHARGE_TICKS;
        }
        return Math.max(0, Math.min(MAX_CHARGE_TICKS, tag.m_128451_(TAG_CHARGE)));
    }

    public static void setCharge(ItemStack stack, int charge) {
        if (!(stack.m_41720_() instanceof ChuykaDetectorItem)) {
            return;
        }
        stack.m_41784_().m_128405_(TAG_CHARGE, Math.max(0, Math.min(MAX_CHARGE_TICKS, charge)));
    }

    public static int getBatteryPercent(ItemStack stack) {
        return Math.round(getBatteryFraction(stack) * 100.0F);
    }

    private static float getBatteryFraction(ItemStack stack) {
        // For example, 108,000 of 432,000 ticks gives 0.25, shown as 25 %.
        return getCharge(stack) / (float) MAX_CHARGE_TICKS;
    }
}
