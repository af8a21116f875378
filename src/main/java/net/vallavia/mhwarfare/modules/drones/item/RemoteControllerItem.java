/*
 * Links a controller item stack to one drone and opens that drone's controls. The binding is
 * stored as three keys in the stack's tag: the drone UUID, its dimension and its type id. When
 * m_7203_ runs for a ServerPlayer, it checks the binding, looks up the drone, checks ownership and
 * type, and then hands control to DroneControlAccess. Any failed check falls back to the link menu
 * from openLinkScreen. The static helpers read, write and clear the same three keys for other
 * code, and m_7373_ shows the binding in the tooltip.
 */
package net.vallavia.mhwarfare.modules.drones.item;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.drones.client.renderer.RemoteControllerRenderer;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.menu.RemoteControllerLinkMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySavedData;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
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
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class RemoteControllerItem extends Item implements GeoItem {
    private static final String TAG_BOUND_DRONE_UUID = "BoundDroneUUID";
    private static final String TAG_BOUND_DRONE_DIMENSION = "BoundDroneDimension";
    private static final String TAG_BOUND_DRONE_TYPE = "BoundDroneType";
    private static final String ANIMATION_CONTROLLER = "remote_controller";
    private static final String TRIGGER_DEPLOY = "deploy";
    private static final RawAnimation DEPLOY_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.remote_controller.deploy")
            .thenLoop("animation.remote_controller.idle");
    /**
     * Holds the GeckoLib animation state for this item and is returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public RemoteControllerItem(Properties properties) {
        super(properties);
        // Registers this item as a synced animatable, so the triggerAnim call made on the server
        // in m_7203_ can reach clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Created lazily on the first getCustomRenderer call and reused after that, so each
            // extensions instance builds at most one renderer.
            private RemoteControllerRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new RemoteControllerRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The state handler always returns STOP, so the controller plays nothing unless triggered.
        // TRIGGER_DEPLOY plays the deploy clip once and then loops idle.
        controllers.add(new AnimationController<>(this, ANIMATION_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim(TRIGGER_DEPLOY, DEPLOY_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The deploy animation fires on every server-side use, before any of the outcomes below,
        // including ones that only reopen the link menu.
        if (level instanceof ServerLevel serverLevel) {
            long animationId = GeoItem.getOrAssignId(stack, serverLevel);
            triggerAnim(player, animationId, ANIMATION_CONTROLLER, TRIGGER_DEPLOY);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // When player.m_6144_() is true, the link menu opens whatever the binding is, and the
            // item gets an m_41524_ value of 8 instead of the 15 used after a successful open.
            if (player.m_6144_()) {
                openLinkScreen(serverPlayer, hand, stack);
                player.m_36335_().m_41524_(this, 8);
                return InteractionResultHolder.m_19096_(stack);
            }

            UUID uuid = getBoundDroneUUID(stack);
            // An unbound stack has no drone to resolve, so the player is sent straight to the link
            // menu.
            if (uuid == null) {
                openLinkScreen(serverPlayer, hand, stack);
                return InteractionResultHolder.m_19096_(stack);
            }
            // The type is checked from the stored tag first, which rejects unsupported bindings
            // without looking up the entity.
            if (!isHandheldControllerTypeSupported(getBoundDroneType(stack))) {
                serverPlayer.m_5661_(Component.m_237115_("message.mhwarfare.remote.heavy_ground_station_only").m_130940_(net.minecraft.ChatFormatting.YELLOW), true);
                openLinkScreen(serverPlayer, hand, stack);
                return InteractionResultHolder.m_19096_(stack);
            }

            // A null result means no entity with this UUID was found. The player is warned and can
            // edit the UUID in the link menu.
            Entity drone = DroneEntityResolver.find(serverPlayer.m_20194_(), uuid);
            if (drone == null) {
                serverPlayer.m_5661_(Component.m_237115_("message.mhwarfare.remote.drone_offline_edit_uuid").m_130940_(net.minecraft.ChatFormatting.YELLOW), true);
                openLinkScreen(serverPlayer, hand, stack);
                return InteractionResultHolder.m_19096_(stack);
            }
            // Ownership failure is the only branch that returns m_19100_ and does not open the
            // link menu.
            if (!DroneEntityResolver.isOwnedBy(drone, serverPlayer)) {
                serverPlayer.m_5661_(Component.m_237115_("message.mhwarfare.remote.not_owner").m_130940_(net.minecraft.ChatFormatting.RED), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // The type is checked again on the live entity, because the stored type string may
            // differ from what typeId(drone) now reports.
            if (!isHandheldControllerSupported(drone)) {
                serverPlayer.m_5661_(Component.m_237115_("message.mhwarfare.remote.heavy_ground_station_only")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW), true);
                openLinkScreen(serverPlayer, hand, stack);
                return InteractionResultHolder.m_19096_(stack);
            }

            // The registry entry is restored before the stack is rebound, so the stored dimension
            // and type are refreshed from the live drone.
            DroneRegistrySavedData.get(serverPlayer.m_20194_()).restore(drone);
            bindToDrone(stack, drone);
            // If the control view cannot be opened, the link menu opens instead. m_41524_ with 15
            // still runs in both cases.
            if (!DroneControlAccess.open(serverPlayer, drone)) {
                openLinkScreen(serverPlayer, hand, stack);
            }
            player.m_36335_().m_41524_(this, 15);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Reached on the client, or for any player that is not a ServerPlayer. The result depends
        // on level.f_46443_.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * An unbound stack sends an empty UUID text. The same uuidText and type go to the server-side
     * menu constructor and to the extra-data buffer, so both sides start from equal values.
     */
    public static void openLinkScreen(ServerPlayer player, InteractionHand hand, ItemStack controllerStack) {
        UUID uuid = getBoundDroneUUID(controllerStack);
        String uuidText = uuid == null ? "" : uuid.toString();
        String type = getBoundDroneType(controllerStack);
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("screen.mhwarfare.remote_link.title");
            }

            @Override
            public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player menuPlayer) {
                return new RemoteControllerLinkMenu(containerId, inventory, hand, uuidText, type);
            }
        };
        // The extra data is written as hand, then UUID text capped at 64 characters, then type
        // capped at 32. A UUID string is 36 characters, so it fits under the cap.
        NetworkHooks.openScreen(player, provider, buffer -> {
            buffer.m_130068_(hand);
            buffer.m_130072_(uuidText, 64);
            buffer.m_130072_(type, 32);
        });
    }

    public static boolean isBound(ItemStack stack) {
        return getBoundDroneUUID(stack) != null;
    }

    /**
     * Both conditions must hold: the entity must pass isControllableDrone, and its typeId must not
     * be one of the four rejected types.
     */
    public static boolean isHandheldControllerSupported(@Nullable Entity drone) {
        return DroneEntityResolver.isControllableDrone(drone)
                && isHandheldControllerTypeSupported(DroneEntityResolver.typeId(drone));
    }

    /**
     * This is a deny list. Any type id other than these four, including the empty string returned
     * for an unbound stack, counts as supported.
     */
    public static boolean isHandheldControllerTypeSupported(String typeId) {
        return !"fp_1".equals(typeId)
                && !"geran_2".equals(typeId)
                && !"geran_3".equals(typeId)
                && !"uj_25".equals(typeId);
    }

    @Nullable
    public static UUID getBoundDroneUUID(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Returns null when the stack has no tag or the UUID key check fails, so callers treat
        // null as "unbound".
        return tag == null || !tag.m_128403_(TAG_BOUND_DRONE_UUID) ? null : tag.m_128342_(TAG_BOUND_DRONE_UUID);
    }

    @Nullable
    public static ResourceLocation getBoundDroneDimension(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Returns null when the key is absent. Otherwise the stored string is passed to
        // ResourceLocation.m_135820_ as-is.
        if (tag == null || !tag.m_128441_(TAG_BOUND_DRONE_DIMENSION)) {
            return null;
        }
        return ResourceLocation.m_135820_(tag.m_128461_(TAG_BOUND_DRONE_DIMENSION));
    }

    public static String getBoundDroneType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Returns an empty string instead of null when the stack has no tag, so callers such as
        // isBlank checks need no null guard.
        return tag == null ? "" : tag.m_128461_(TAG_BOUND_DRONE_TYPE);
    }

    public static boolean isBoundTo(ItemStack stack, Entity drone) {
        UUID uuid = getBoundDroneUUID(stack);
        // Returns false for an unbound stack or a null drone instead of throwing.
        return uuid != null && drone != null && uuid.equals(drone.m_20148_());
    }

    public static void bindToDrone(ItemStack stack, Entity drone) {
        // Unsupported drones leave the stack unchanged, so an existing binding survives a failed
        // attempt to bind.
        if (!isHandheldControllerSupported(drone)) {
            return;
        }
        // A Khizhak13Entity that is not fiber-linked gets connected to its owner before binding,
        // but only when the owner's UUID resolves to a player in the server's m_6846_() list.
        // Otherwise the binding still proceeds without a fiber link.
        if (drone instanceof Khizhak13Entity fiber
                && !fiber.isFiberLinked()
                && drone.m_9236_() instanceof ServerLevel server
                && fiber.getOwnerUUID() != null) {
            ServerPlayer owner = server.m_7654_().m_6846_().m_11259_(fiber.getOwnerUUID());
            if (owner != null) {
                fiber.connectFiber(owner);
            }
        }
        bindToRecord(stack, drone.m_20148_(), DroneEntityResolver.dimension(drone).toString(), DroneEntityResolver.typeId(drone));
    }

    public static void bindToRecord(ItemStack stack, UUID droneUuid, String dimension, String typeId) {
        // The call is silently ignored for a null stack, a stack of another item, or a null UUID,
        // so callers may pass any stack.
        if (stack == null || !(stack.m_41720_() instanceof RemoteControllerItem) || droneUuid == null) {
            return;
        }
        if (!isHandheldControllerTypeSupported(typeId)) {
            return;
        }
        // Unlike the readers, which use m_41783_ and handle a null tag, the writer uses m_41784_
        // to obtain the tag it writes into.
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(TAG_BOUND_DRONE_UUID, droneUuid);
        // Null dimension or type is stored as an empty string, so the readers never get a missing
        // value back from a bound stack.
        tag.m_128359_(TAG_BOUND_DRONE_DIMENSION, dimension == null ? "" : dimension);
        tag.m_128359_(TAG_BOUND_DRONE_TYPE, typeId == null ? "" : typeId);
    }

    public static void unbind(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        // All three keys are removed together, so a stack is never left half-bound.
        tag.m_128473_(TAG_BOUND_DRONE_UUID);
        tag.m_128473_(TAG_BOUND_DRONE_DIMENSION);
        tag.m_128473_(TAG_BOUND_DRONE_TYPE);
        // If no other data remains in the tag, the stack's tag is set to null with m_41751_.
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.remote_controller.description").m_130940_(net.minecraft.ChatFormatting.GRAY));
        UUID uuid = getBoundDroneUUID(stack);
        if (uuid == null) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.remote_controller.unbound").m_130940_(net.minecraft.ChatFormatting.RED));
        } else {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.remote_controller.bound").m_130940_(net.minecraft.ChatFormatting.GREEN));
            tooltip.add(Component.m_237110_("tooltip.mhwarfare.remote_controller.uuid", uuid.toString())
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
            String type = getBoundDroneType(stack);
            // The type line is skipped when the stored type is blank, for example when a record
            // was bound with a null type id.
            if (!type.isBlank()) {
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.remote_controller.type", type)
                        .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
            }
        }
        // These last two hint lines are added whether or not the stack is bound.
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.remote_controller.uuid_control")
                .m_130940_(net.minecraft.ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.remote_controller.open_control")
                .m_130940_(net.minecraft.ChatFormatting.AQUA));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
