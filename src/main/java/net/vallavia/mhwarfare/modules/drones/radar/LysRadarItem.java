/*
 * An item that places a radar on top of a block and carries its saved health and fuel. Use is
 * validated against the clicked face, build permission and the support block. The radar is then
 * positioned, and its placement is checked against the world border and against collisions. Only
 * the server initializes, restores, spawns and consumes.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.drones.client.radar.LysRadarItemRenderer;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class LysRadarItem extends Item implements GeoItem {
  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
  public LysRadarItem(Properties properties) { super(properties); }
  @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) { consumer.accept(new IClientItemExtensions() {
    private BlockEntityWithoutLevelRenderer renderer;
    // The renderer is created lazily once and reused for every later request.
    @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { if (renderer == null) renderer = new LysRadarItemRenderer(); return renderer; }
  }); }
  @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
  @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
  @Override public InteractionResult m_6225_(UseOnContext context) {
    Level level = context.m_43725_(); Player player = context.m_43723_(); BlockPos support = context.m_8083_();
    // Requires a player, a click on the top face, permission to edit the block above, and a
    // support whose top face is sturdy.
    if (player == null || context.m_43719_() != Direction.UP || !player.m_36204_(support.m_7494_(), Direction.UP, context.m_43722_()) || !level.m_8055_(support).m_60783_(level, support, Direction.UP)) return InteractionResult.FAIL;
    LysRadarEntity radar = ModEntities.RADAR_LYS_M.get().m_20615_(level); if (radar == null) return InteractionResult.FAIL;
    // Centres the radar on the block in x and z and sets its base on the block's top surface.
    radar.m_6034_(support.m_123341_() + 0.5, support.m_123342_() + 1, support.m_123343_() + 0.5);
    // Placement fails if the radar's box leaves the world border or collides with something.
    if (!level.m_6857_().m_61935_(radar.m_20191_()) || !level.m_45756_(radar, radar.m_20191_())) return InteractionResult.FAIL;
    if (!level.f_46443_) {
      // Adds 180 degrees so the radar faces back toward the placer.
      radar.initialize(player, player.m_146908_() + 180.0F);
      radar.restoreItem(context.m_43722_());
      // If spawning fails, the item is kept.
      if (!level.m_7967_(radar)) return InteractionResult.FAIL;
      // Players with the abilities flag also honoured by LysRadarMenu.consume keep the item.
      if (!player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
    }
    return InteractionResult.m_19078_(level.f_46443_);
  }
}
