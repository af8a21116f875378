/*
 * Subscribes on Forge's FORGE bus to run radio logic on each player tick and to wear down the
 * equipped radio's antenna when the player is hurt. The tick handler defers to RadioPowerManager.
 * The hurt handler rolls a chance based on the damage source, subtracts scaled damage through
 * RadioItemData, syncs the equipment and then sends the player a status message.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.server.RadioPowerManager;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RadioEquipmentRuntimeEvents {
    private RadioEquipmentRuntimeEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and only past the f_46443_ check, so RadioPowerManager.tick
        // is called at most once per player tick event.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        if (event.player instanceof ServerPlayer player) {
            RadioPowerManager.tick(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        // Hits under 4 damage never affect the antenna.
        if (event.getAmount() < 4.0F) {
            return;
        }

        ItemStack radio = RadioEquipmentApi.getEquippedRadio(player);
        if (radio.m_41619_()) {
            return;
        }

        // Chance and severity of antenna damage depend on the damage type
        String type = event.getSource().m_19385_();
        boolean explosion = type != null && type.contains("explosion");
        boolean fall = "fall".equals(type);
        boolean projectile = event.getSource().m_7640_() instanceof Projectile;
        // The chance is 1.0 for explosions, 0.55 for projectiles, 0.30 for falls and 0.20 for
        // anything else; a roll above the chance skips the damage.
        float chance = explosion ? 1.0F : projectile ? 0.55F : (fall ? 0.30F : 0.20F);
        if (player.m_217043_().m_188501_() > chance) {
            return;
        }

        int damageMultiplier = explosion ? 30 : projectile ? 18 : (fall ? 10 : 7);
        // Damage is the hit amount times the source's multiplier, held between 10 and 300
        // permille. For example, a 6-damage fall gives 60, and a 12-damage explosion gives 360,
        // which is clamped to 300.
        int baseDamage = Math.max(10, Math.min(300, Math.round(event.getAmount() * damageMultiplier)));
        int beforePermille = RadioItemData.getAntennaHealthPermille(radio);
        int afterPermille = RadioItemData.damageAntenna(radio, baseDamage);
        // An unchanged value means the antenna was already at 0, so no sync or message follows.
        if (afterPermille == beforePermille) {
            return;
        }

        RadioEquipmentApi.syncTo(player);
        if (afterPermille <= 0) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.radio_antenna_destroyed").m_130940_(ChatFormatting.RED), true);
        } else if (afterPermille <= 300 && beforePermille > 300) {
            player.m_5661_(Component.m_237110_("message.mhwarfare.radio_antenna_critical", afterPermille / 10).m_130940_(ChatFormatting.RED), true);
        } else {
            player.m_5661_(Component.m_237110_("message.mhwarfare.radio_antenna_damaged", afterPermille / 10).m_130940_(ChatFormatting.YELLOW), true);
        }
    }
}
