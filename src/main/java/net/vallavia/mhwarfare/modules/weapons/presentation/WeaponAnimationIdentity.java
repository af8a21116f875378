/*
 * Ties each animated weapon or magazine stack to the player and inventory slot holding it, so the
 * stack keeps its own animation id. At the start of each server player tick, the player's
 * inventory is rebound. When a stack is new to its slot or owner, its stored id is cleared, a
 * fresh one is assigned, and the player's menus are told of the change. prepare rebinds every
 * player in the level before returning a stack's id for triggering an animation.
 */
package net.vallavia.mhwarfare.modules.weapons.presentation;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineItem;
import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineItem;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoItem;

@Mod.EventBusSubscriber(modid = "mhwarfare")
public final class WeaponAnimationIdentity {
    private static final String BINDING = "MHWeaponAnimationBinding";

    private WeaponAnimationIdentity() {
    }

    private static boolean managed(ItemStack stack) {
        // Only non-empty GeoItem stacks of these four item types are bound; all other stacks are
        // left untouched.
        return !stack.m_41619_() && stack.m_41720_() instanceof GeoItem &&
                (stack.m_41720_() instanceof InfantryWeaponItem ||
                        stack.m_41720_() instanceof StingerLauncherItem ||
                        stack.m_41720_() instanceof AK74MagazineItem ||
                        stack.m_41720_() instanceof MakarovMagazineItem);
    }

    public static boolean bind(ServerPlayer player, ItemStack stack, int slot) {
        if (!managed(stack) || !(player.m_9236_() instanceof ServerLevel level))
            return false;
        // For example, a stack in slot 3 gets the player's UUID followed by ":3". Moving it to
        // slot 5, or to another player, makes this value differ and forces a new id.
        String desired = player.m_20148_() + ":" + slot;
        CompoundTag tag = stack.m_41784_();
        // Returning false means nothing changed, which lets prepareInventory skip the sync.
        if (desired.equals(tag.m_128461_(BINDING)) && GeoItem.getId(stack) != Long.MAX_VALUE)
            return false;
        // Removing the stored id before getOrAssignId makes it assign a new id instead of
        // returning the old one.
        tag.m_128473_("GeckoLibID");
        GeoItem.getOrAssignId(stack, level);
        tag.m_128359_(BINDING, desired);
        return true;
    }

    private static void prepareInventory(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
            changed |= bind(player, player.m_150109_().m_8020_(slot), slot);
        // Dirty marking and menu updates happen only when at least one slot was rebound. The
        // second menu field is updated only when it is a different object from the first.
        if (changed) {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            if (player.f_36096_ != player.f_36095_)
                player.f_36096_.m_38946_();
        }
    }

    public static boolean owns(ServerPlayer player, ItemStack stack) {
        // Stacks are compared by reference, so an equal but separate stack does not count as
        // owned.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
            if (player.m_150109_().m_8020_(slot) == stack)
                return true;
        return false;
    }

    public static long prepare(ServerPlayer player, ItemStack stack) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        // Rebinding every player in the level first means any stack moved since the last tick gets
        // its new id before the animation uses it.
        for (ServerPlayer observer : level.m_6907_())
            prepareInventory(observer);
        return GeoItem.getOrAssignId(stack, level);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START &&
                event.player instanceof ServerPlayer player)
            prepareInventory(player);
    }
}
