/*
 * A slotless menu bound to the detector item held in one hand. It records which signal is selected
 * and whether a player picked it or it was set automatically. The hand reaches the client through
 * the open buffer, and the menu stays valid only while that hand still holds a ChuykaDetectorItem.
 * When a server player closes it, the drone view session ends unless the scan service still allows
 * streaming the entity being viewed.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.menu;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.ChuykaScanService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class ChuykaDetectorMenu extends AbstractContainerMenu {
    private final Player player;
    private final InteractionHand hand;
    private UUID selectedSignalId;
    private boolean manualSignalSelection;

    public ChuykaDetectorMenu(final int containerId, final Inventory inventory, final FriendlyByteBuf buffer) {
        // This client-side constructor reads the hand as an enum, so the server must write the
        // hand into the buffer when it opens the menu.
        this(containerId, inventory, buffer.m_130066_(InteractionHand.class));
    }

    public ChuykaDetectorMenu(final int containerId, final Inventory inventory, final InteractionHand hand) {
        super(EwMenus.CHUYKA_4_0.get(), containerId);
        this.player = inventory.f_35978_;
        // A null hand falls back to the main hand, so getDetectorStack always has a hand to read.
        this.hand = hand == null ? InteractionHand.MAIN_HAND : hand;
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        // With no slots there is nothing to move, so shift-clicking always yields an empty stack.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(final Player player) {
        // Moving the detector out of the recorded hand makes this false, which ends the menu.
        return player == this.player && this.getDetectorStack().m_41720_() instanceof ChuykaDetectorItem;
    }

    @Override
    public void m_6877_(final Player player) {
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            final Entity viewEntity = DroneViewSessionManager.getViewEntity(serverPlayer);
            // Held video continues only if a view entity exists and the scan service accepts that
            // entity's UUID. Otherwise the session is stopped before the base close logic runs.
            final boolean continueHeldVideo = viewEntity != null
                    && ChuykaScanService.canStreamHeldVideo(serverPlayer, viewEntity.m_20148_());
            if (!continueHeldVideo) {
                DroneViewSessionManager.stop(serverPlayer);
            }
        }
        super.m_6877_(player);
    }

    public InteractionHand getHand() {
        return this.hand;
    }

    public ItemStack getDetectorStack() {
        return this.player.m_21120_(this.hand);
    }

    public UUID getSelectedSignalId() {
        return this.selectedSignalId;
    }

    public void setSelectedSignalId(final UUID selectedSignalId) {
        this.selectedSignalId = selectedSignalId;
        // Passing null clears the selection and also clears the manual flag, so a later automatic
        // pick is not treated as the player's choice.
        this.manualSignalSelection = selectedSignalId != null;
    }

    public void setAutomaticSignalId(final UUID selectedSignalId) {
        // An automatic pick always clears the manual flag, even when it supplies the same UUID a
        // player chose.
        this.selectedSignalId = selectedSignalId;
        this.manualSignalSelection = false;
    }

    public boolean hasManualSignalSelection() {
        return this.manualSignalSelection;
    }
}
