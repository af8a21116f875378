/*
 * Defines a radio item that is bound to one RadioModel and held singly. When used, past the
 * f_46443_ and ServerPlayer checks, it places one unit into slot 0 of the player's radio equipment
 * if that slot is empty, takes that unit from the held stack and syncs the change. If the slot is
 * occupied, it opens the equipment menu through openEquipmentMenu instead. The tooltip and bar
 * values are read from the stack's data through RadioItemData, so they show whatever channel,
 * battery, antenna, network mode, key and power state other code has stored.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

import java.util.List;

import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.radio.menu.RadioEquipmentMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PortableRadioItem extends Item {
    private final RadioModel model;

    public PortableRadioItem(Properties properties, RadioModel model) {
        super(properties.m_41487_(1));
        // A null model falls back to BP_R148, so model() never returns null and the tooltip's
        // translation and range lookups can use it directly.
        this.model = model == null ? RadioModel.BP_R148 : model;
    }

    public RadioModel model() {
        return this.model;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // Only a ServerPlayer can reach the equipment capability, the sync and the menu calls
        // below; any other player gets an m_19098_ result with the stack untouched.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // Equip into the empty radio slot, otherwise open the equipment menu
        RadioEquipmentApi.get(serverPlayer).ifPresent(equipment -> {
            // Slot 0 holds the equipped radio. The copy placed there is cut to a count of 1 and
            // one unit is taken from the held stack, and syncTo then pushes the new slot contents
            // to the player.
            if (equipment.getStackInSlot(0).m_41619_()) {
                ItemStack equipped = stack.m_41777_();
                equipped.m_41764_(1);
                equipment.setStackInSlot(0, equipped);
                stack.m_41774_(1);
                RadioEquipmentApi.syncTo(serverPlayer);
                serverPlayer.m_5661_(Component.m_237115_("message.mhwarfare.radio_equipped").m_130940_(ChatFormatting.GREEN), true);
            } else {
                openEquipmentMenu(serverPlayer);
            }
        });
        // The same result is returned whether the radio was equipped, the menu was opened, or the
        // capability was absent and the lambda never ran.
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int channel = RadioItemData.getChannel(stack);
        int batteryPermille = RadioItemData.getBatteryPermille(stack);
        int antennaPermille = RadioItemData.getAntennaHealthPermille(stack);
        RadioNetworkMode networkMode = RadioItemData.getNetworkMode(stack);
        RadioEncryptionKey encryptionKey = RadioItemData.getEncryptionKey(stack);
        boolean powered = RadioItemData.isPowered(stack);
        // The model's base range is rounded to whole blocks for display only;
        // RadioItemData.effectiveRangeBlocks further scales it by antenna health.
        int baseRange = (int) Math.round(this.model.baseRangeBlocks());
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_model", Component.m_237115_(this.model.translationKey())).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_range", baseRange).m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_channel", channel).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_network_mode", Component.m_237115_(networkMode.translationKey())).m_130940_(ChatFormatting.GOLD));
        // The encryption key line is added only in SECURE mode.
        if (networkMode == RadioNetworkMode.SECURE) {
            tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_encryption_key", Component.m_237115_(encryptionKey.translationKey())).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Permille values are shown as whole percent by integer division, so 645 shows as 64. The
        // battery line turns red at 200 or below and the antenna line at 300 or below.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_battery", batteryPermille / 10).m_130940_(batteryPermille > 200 ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_antenna", antennaPermille / 10).m_130940_(antennaPermille > 300 ? ChatFormatting.GRAY : ChatFormatting.RED));
        tooltip.add(Component.m_237115_(powered ? "tooltip.mhwarfare.radio_power_on" : "tooltip.mhwarfare.radio_power_off").m_130940_(powered ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.radio_equip_hint").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // True only while the battery is under the 1000 permille maximum, so a stack with no
        // battery tag, which reads as full, gets false.
        return RadioItemData.getBatteryPermille(stack) < 1000;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales the battery to the range 0 to 13. For example, 500 permille gives 6.5, which
        // Math.round turns into 7.
        return Math.round(13.0F * RadioItemData.getBatteryPermille(stack) / 1000.0F);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        float fullness = RadioItemData.getBatteryPermille(stack) / 1000.0F;
        // Dividing fullness by 3 gives a value from 0 to about 0.333, which is passed with 1 and 1
        // to Mth.m_14169_; half charge gives about 0.167.
        return Mth.m_14169_(fullness / 3.0F, 1.0F, 1.0F);
    }

    /**
     * Static, so other code can open the radio equipment menu for a server player; the provider
     * builds a fresh RadioEquipmentMenu for each container id it is given.
     */
    public static void openEquipmentMenu(ServerPlayer player) {
        player.m_5893_(new SimpleMenuProvider(
            (containerId, inventory, ignored) -> new RadioEquipmentMenu(containerId, inventory),
            Component.m_237115_("menu.mhwarfare.radio_equipment")
        ));
    }
}
