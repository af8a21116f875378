/*
 * Mirrors one mortar's state into a menu with no item slots, through seven integer data slots. The
 * entity constructor builds a menu that holds the mortar, and its slots read live values from it.
 * The buffer constructor builds one with only the entity id, and its slots return whatever values
 * are set into them. Accessors decode those integers back into catalog definitions, degrees,
 * ticks, a fire mode and a health percentage, so callers use the same methods with or without a
 * mortar.
 */
package net.vallavia.mhwarfare.modules.mortars.menu;

import java.util.Optional;
import java.util.function.IntSupplier;

import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarBallistics;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoCatalog;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoDefinition;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarFireMode;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformCatalog;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformDefinition;
import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Mortar operator menu whose state is read from the server-side mortar and synced to the client.
 *
 * <p>
 * The menu has no item slots; it exists to synchronize the mortar's state and keep the player in range.
 * </p>
 */
public final class Mortar82mmMenu extends AbstractContainerMenu {

    /**
     * Entity id of the mortar, either read from the buffer or taken from the mortar.
     */
    private final int mortarEntityId;
    /**
     * Null on the buffer-built menu. This switches every slot between live reads and stored
     * values, and makes m_6875_ always true.
     */
    @Nullable
    private final Mortar82mmEntity serverMortar;
    private final DataSlot platformId;
    private final DataSlot ammoId;
    private final DataSlot azimuth;
    private final DataSlot elevationTenths;
    private final DataSlot cooldown;
    private final DataSlot fireMode;
    private final DataSlot healthPermille;

    public Mortar82mmMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads the entity id with m_130242_ and passes no mortar.
        this(id, inventory, buffer.m_130242_(), null);
    }

    public Mortar82mmMenu(int id, Inventory inventory, Mortar82mmEntity mortar) {
        this(id, inventory, mortar.m_19879_(), mortar);
    }

    private Mortar82mmMenu(int id, Inventory inventory, int mortarEntityId, @Nullable Mortar82mmEntity mortar) {
        super(MortarMenus.MORTAR_82MM.get(), id);
        this.mortarEntityId = mortarEntityId;
        this.serverMortar = mortar;
        // The single private constructor adds the slots in this fixed order, so both kinds of menu
        // give each value the same index. Without a mortar the suppliers return defaults, but
        // nothing reads them, because the slots return stored values instead.
        this.platformId = data(() -> mortar == null
                ? MortarPlatformCatalog.defaultPlatform().networkId()
                : mortar.getPlatformDefinition().networkId());
        this.ammoId = data(() -> mortar == null ? 0 : mortar.getLoadedAmmoDefinition()
                .map(MortarAmmoDefinition::networkId).orElse(0));
        // Yaw is rounded and wrapped into 0..359: -90.4 rounds to -90, which floorMod maps to 270.
        this.azimuth = data(() -> mortar == null ? 0 : Math.floorMod(Math.round(mortar.m_146908_()), 360));
        // Elevation is sent in tenths of a degree: 45.26 becomes 453, which elevationDegrees
        // decodes as 45.3.
        this.elevationTenths = data(() -> mortar == null ? 0 : Math.round(mortar.getElevationDegrees() * 10.0F));
        this.cooldown = data(() -> mortar == null ? 0 : mortar.getCooldownTicks());
        this.fireMode = data(() -> mortar == null
                ? MortarFireMode.AUTO_DROP_FIRE.networkId()
                : mortar.getFireMode().networkId());
        // Health is scaled against 40 into permille: a health of 30 gives 750, which healthPercent
        // turns into 75.
        this.healthPermille = data(() -> mortar == null ? 0 : Math.round(mortar.getMortarHealth() / 40.0F * 1000.0F));
    }

    private DataSlot data(IntSupplier supplier) {
        DataSlot slot = new DataSlot() {

            private int clientValue;

            @Override
            public int m_6501_() {
                // With a mortar, the supplier is read on every call. Without one, the last value
                // passed to m_6422_ is returned, starting at 0.
                return serverMortar == null ? clientValue : supplier.getAsInt();
            }

            @Override
            public void m_6422_(int value) {
                this.clientValue = value;
            }
        };
        this.m_38895_(slot);
        return slot;
    }

    public int mortarEntityId() {
        return this.mortarEntityId;
    }

    @Nullable
    public Mortar82mmEntity serverMortar() {
        return this.serverMortar;
    }

    public MortarPlatformDefinition platformDefinition() {
        return MortarPlatformCatalog.byNetworkId(this.platformId.m_6501_());
    }

    public Optional<MortarAmmoDefinition> loadedAmmoDefinition() {
        return MortarAmmoCatalog.byNetworkId(this.ammoId.m_6501_());
    }

    public int azimuthDegrees() {
        return this.azimuth.m_6501_();
    }

    public float elevationDegrees() {
        return this.elevationTenths.m_6501_() / 10.0F;
    }

    public boolean isLoaded() {
        return this.loadedAmmoDefinition().isPresent();
    }

    public int cooldownTicks() {
        return this.cooldown.m_6501_();
    }

    public MortarFireMode fireMode() {
        MortarFireMode mode = MortarFireMode.byNetworkId(this.fireMode.m_6501_());
        // A synced MANUAL_COMMAND is reported as AUTO_DROP_FIRE when the synced platform does not
        // support manual fire.
        return mode == MortarFireMode.MANUAL_COMMAND && !this.platformDefinition().supportsManualFire()
                ? MortarFireMode.AUTO_DROP_FIRE
                : mode;
    }

    public boolean supportsManualFire() {
        return this.platformDefinition().supportsManualFire();
    }

    public int healthPercent() {
        // Permille is divided by 10, rounded and clamped to 0..100, so a health above 40 still
        // shows 100.
        return Math.max(0, Math.min(100, Math.round(this.healthPermille.m_6501_() / 10.0F)));
    }

    public int estimatedRangeBlocks() {
        MortarPlatformDefinition platform = this.platformDefinition();
        // The range comes from MortarBallistics, using the elevation and the platform's minimum
        // and maximum range, and is rounded to whole blocks.
        return (int) Math.round(MortarBallistics.estimatedLevelRange(
                this.elevationDegrees(),
                platform.minimumRangeBlocks(),
                platform.maximumRangeBlocks()));
    }

    @Override
    public boolean m_6875_(Player player) {
        // A menu without a mortar stays valid. One with a mortar closes once m_213877_ is true or
        // its m_20280_ value to the player exceeds 64.0.
        return this.serverMortar == null
                || (!this.serverMortar.m_213877_() && this.serverMortar.m_20280_(player) <= 64.0D);
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        // With no item slots, every slot index yields ItemStack.f_41583_ and nothing moves.
        return ItemStack.f_41583_;
    }
}
