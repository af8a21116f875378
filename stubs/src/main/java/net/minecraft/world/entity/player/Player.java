// Stand-in for net.minecraft.world.entity.player.Player (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    private int containerCounter;
    public final AbstractContainerMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    /** Every message shown to this player (chat and action bar), oldest first; the host prints and clears it. */
    public final List<Component> receivedMessages = new ArrayList<>();
    /** Parallel to receivedMessages: true when the message went to the action bar. */
    public final List<Boolean> receivedOnActionBar = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) m_20084_(profile.getId());
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
        // The game builds an InventoryMenu with crafting and armor slots; this menu has no slots.
        this.f_36095_ = new AbstractContainerMenu(null, 0) {
            @Override
            public ItemStack m_7648_(Player player, int index) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(Player player) {
                return true;
            }
        };
        this.f_36096_ = f_36095_;
    }

    // ----- menus -----

    /** Opens the provider's menu as the current container (ServerPlayer may add networking on top). */
    public OptionalInt m_5893_(MenuProvider provider) {
        // The game's base Player returns empty here and leaves opening menus to ServerPlayer.
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        return OptionalInt.of(containerCounter);
    }

    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public ItemCooldowns m_36335_() { return cooldowns; }

    @Override
    public String m_6302_() {
        return gameProfile == null ? m_20149_() : gameProfile.getName();
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(m_6302_());
    }

    @Override
    public Component m_5446_() {
        return m_7755_();
    }

    @Override
    public boolean m_5833_() { return false; }

    /**
     * The game also lets adventure-mode players act when the stack's place tag matches the block.
     */
    public boolean m_36204_(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        return abilities.f_35938_;
    }

    public boolean m_36170_(PlayerModelPart part) { return true; }

    // ----- messages -----

    public void m_5661_(Component message, boolean actionBar) {
        receivedMessages.add(message);
        receivedOnActionBar.add(actionBar);
    }

    @Override
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    // ----- equipment via the inventory -----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        return m_7197_(stack, false, traceItem);
    }

    public ItemEntity m_7197_(ItemStack stack, boolean throwRandomly, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (traceItem) item.m_32052_(m_20148_());
        // throwRandomly is ignored and no random spread is added, unlike the game.
        item.m_20256_(m_20154_().m_82490_(0.3D));
        if (m_9236_() != null && !m_9236_().f_46443_) m_9236_().m_7967_(item);
        return item;
    }

    // ----- combat -----

    @Override
    public boolean m_6673_(DamageSource source) {
        if (super.m_6673_(source)) return true;
        // The game checks abilities.invulnerable in hurt, blocking any damage without the bypass
        // tag; here it only blocks damage with no causing entity.
        return abilities.f_35934_ && source.m_7639_() == null;
    }

    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        // No attack-strength scaling, criticals, sweeping, knockback or enchantment bonus, unlike
        // the game; the target takes the bare attribute.
        float damage = (float) m_21133_(Attributes.f_22281_);
        target.m_6469_(m_269291_().m_269075_(this), damage);
    }

    // ----- ticking -----

    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.m_41518_();
        inventory.m_36071_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
    }

    /**
     * Empty here, unlike the game, whose aiStep runs movement and touches nearby entities to pick
     * up items.
     */
    @Override
    public void m_8107_() {
    }

    // ----- save -----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        CompoundTag ab = new CompoundTag();
        ab.m_128379_("invulnerable", abilities.f_35934_);
        ab.m_128379_("flying", abilities.f_35935_);
        ab.m_128379_("mayfly", abilities.f_35936_);
        ab.m_128379_("instabuild", abilities.f_35937_);
        ab.m_128379_("mayBuild", abilities.f_35938_);
        tag.m_128365_("abilities", ab);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128441_("abilities")) {
            CompoundTag ab = tag.m_128469_("abilities");
            abilities.f_35934_ = ab.m_128471_("invulnerable");
            abilities.f_35935_ = ab.m_128471_("flying");
            abilities.f_35936_ = ab.m_128471_("mayfly");
            abilities.f_35937_ = ab.m_128471_("instabuild");
            abilities.f_35938_ = ab.m_128471_("mayBuild");
        }
    }
}
