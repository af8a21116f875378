/*
 * Turns a use of this item on a block into a placed mortar entity, and builds its tooltip from the
 * platform catalog. The use path checks the face, the support block and two blocks of headroom in
 * that order, failing at the first miss. It then builds the entity, copies the platform id,
 * position, yaw and owner onto it, adds it to the level and plays a sound. Both the use path and
 * the tooltip resolve the platform through MortarPlatformCatalog from the stored id.
 */
package net.vallavia.mhwarfare.modules.mortars.item;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformCatalog;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarPlatformDefinition;
import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Item for a portable 82mm mortar system.
 *
 * <p>
 * Using it on the top face of a sturdy block with two replaceable blocks above spawns a mortar entity.
 * </p>
 */
public final class Mortar82mmItem extends Item {

    /**
     * Catalog id of the platform this item places; set once in the constructor and copied onto
     * each spawned mortar.
     */
    private final String platformId;

    public Mortar82mmItem(String platformId, Properties properties) {
        super(properties);
        // Stores the id carried by the resolved definition rather than the raw argument, so the
        // field holds whatever id MortarPlatformCatalog.byId returns for it.
        this.platformId = MortarPlatformCatalog.byId(platformId).id();
    }

    /**
     * Looks the definition up on every call instead of caching it.
     */
    public MortarPlatformDefinition platformDefinition() {
        return MortarPlatformCatalog.byId(this.platformId);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Only the UP face is accepted; any other face fails before the level is read.
        if (context.m_43719_() != Direction.UP) {
            return InteractionResult.FAIL;
        }

        Level level = context.m_43725_();
        BlockPos supportPos = context.m_8083_();
        // The clicked block must report a sturdy UP face through m_60783_, or the mortar would
        // have nothing to stand on.
        if (!level.m_8055_(supportPos).m_60783_(level, supportPos, Direction.UP)) {
            return InteractionResult.FAIL;
        }

        BlockPos placementPos = supportPos.m_7494_();
        // The block above the support and the one above that must both pass m_247087_, giving the
        // mortar a space two blocks tall.
        if (!level.m_8055_(placementPos).m_247087_() || !level.m_8055_(placementPos.m_7494_()).m_247087_()) {
            return InteractionResult.FAIL;
        }

        Player player = context.m_43723_();
        // Spawning, owner tagging and consuming the stack happen only when f_46443_ is false; the
        // returned result is derived from the same flag.
        if (!level.f_46443_) {
            Mortar82mmEntity mortar = MortarEntities.MORTAR_82MM.get().m_20615_(level);
            // Creation can yield null; the use then fails and no item is taken.
            if (mortar == null) {
                return InteractionResult.FAIL;
            }

            mortar.setPlatformId(this.platformId);
            // Centres the mortar on the block's x and z and puts it at the block's bottom y: a
            // placement at (10, 64, -3) gives (10.5, 64.0, -2.5).
            mortar.m_6034_(placementPos.m_123341_() + 0.5D, placementPos.m_123342_(), placementPos.m_123343_() + 0.5D);
            // The mortar faces away from the player: a player yaw of 30 gives 210 before
            // Mth.m_14177_. With no player the yaw is 0.
            float yaw = player == null ? 0.0F : Mth.m_14177_(player.m_146908_() + 180.0F);
            mortar.m_146922_(yaw);
            // f_19859_ gets the same yaw, so both rotation fields start equal.
            mortar.f_19859_ = yaw;
            if (player != null) {
                mortar.setOwnerUUID(player.m_20148_());
            }
            level.m_7967_(mortar);
            level.m_5594_(null, placementPos, SoundEvents.f_11669_, SoundSource.BLOCKS, 0.8F, 0.78F);

            // One item is consumed unless a player is present with the m_150110_().f_35937_ flag
            // set; a use with no player always consumes one.
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Weight and muzzle velocity use "%.0f" with Locale.ROOT, so the digits do not depend on
        // the default locale. Ranges are rounded with Math.round, so 49.6 shows as 50.
        MortarPlatformDefinition platform = platformDefinition();
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.mortar.weight",
                String.format(Locale.ROOT, "%.0f", platform.weightKilograms())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.mortar.barrel_length",
                platform.barrelLengthMillimeters()).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.mortar.range",
                Math.round(platform.minimumRangeBlocks()), Math.round(platform.maximumRangeBlocks()))
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.mortar.muzzle_velocity",
                String.format(Locale.ROOT, "%.0f", platform.maximumMuzzleVelocityMetersPerSecond()))
                .m_130940_(ChatFormatting.GOLD));
        // The fire-mode line names both auto and manual only when the platform supports manual
        // fire. The 81mm line is added only when supportsNato81mm is true, and the superclass
        // lines come last.
        tooltip.add(Component.m_237115_(platform.supportsManualFire()
                        ? "tooltip.mhwarfare.mortar.fire_modes.auto_manual"
                        : "tooltip.mhwarfare.mortar.fire_modes.auto_only")
                .m_130940_(ChatFormatting.YELLOW));
        if (platform.supportsNato81mm()) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.mortar.supports_81mm")
                    .m_130940_(ChatFormatting.DARK_GREEN));
        }
        super.m_7373_(stack, level, tooltip, flag);
    }
}
