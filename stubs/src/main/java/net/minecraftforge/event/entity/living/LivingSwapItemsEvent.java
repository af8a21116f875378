// Stand-in for net.minecraftforge.event.entity.living.LivingSwapItemsEvent: fired (cancelable) when a player swaps its hands' items.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

public class LivingSwapItemsEvent extends LivingEvent {
    public LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    @Cancelable
    public static class Hands extends LivingSwapItemsEvent {
        private ItemStack toMainHand;
        private ItemStack toOffHand;

        public Hands(LivingEntity entity) {
            super(entity);
            this.toMainHand = entity.m_21206_().m_41777_();
            this.toOffHand = entity.m_21205_().m_41777_();
        }

        public ItemStack getItemSwappedToMainHand() {
            return toMainHand;
        }

        public ItemStack getItemSwappedToOffHand() {
            return toOffHand;
        }
    }
}
