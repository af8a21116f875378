/*
 * Opens a drone's control screen on the server, but only for a player who owns that drone. open
 * tests the entity against each drone class in turn, builds a MenuProvider from a translated title
 * and a menu factory, and sends it with NetworkHooks.openScreen. Each branch writes the same extra
 * data with the screen: the drone's m_20148_() value, followed by a string taken from the drone's
 * level. The method returns true only when a screen was sent. stationPos goes only to the menus
 * that accept it, and UJ25 drones need it.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.HornetControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.LancetControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.MavicControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.UJ25ControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side menu authority for drone controllers. Control screens are restricted to drones bound
 * to the player.
 */
public final class DroneControlAccess {
  /**
   * Private because the class holds only static methods.
   */
  private DroneControlAccess() {
  }

  /**
   * Opens with no station position, so a UJ25 drone is always refused through this overload.
   */
  public static boolean open(ServerPlayer player, Entity entity) {
    return open(player, entity, null);
  }

  /**
   * Null input, an entity for which m_213877_() is true and an entity the player does not own all
   * return false before any type is tested, and nothing is sent to the player.
   */
  public static boolean open(ServerPlayer player, Entity entity, @Nullable BlockPos stationPos) {
    if (player == null || entity == null || entity.m_213877_()
        || !DroneEntityResolver.isOwnedBy(entity, player)) {
      return false;
    }
    // The instanceof tests run in order and the first match wins, so a subclass must be tested
    // before any parent class listed earlier, or it will get the parent's menu.
    if (entity instanceof Sych1Entity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.control.title"),
          (id, inventory, ignored) -> new DroneControlMenu(id, inventory, drone));
      // The buffer gets two writes, the m_130077_ value and then the m_130070_ string, and a
      // reader must take them in that order; every branch writes the same layout.
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        // The string comes from m_135782_() of the drone level's m_46472_() key.
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof WildHornetsEntity drone) {
      // Khizhak13Entity drones come through this WildHornetsEntity branch, and connectFiber must
      // succeed for the player; if it fails, the method returns false and opens no screen.
      if (drone instanceof Khizhak13Entity fiberDrone && !fiberDrone.connectFiber(player)) {
        return false;
      }
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.wild_hornets.control.title"),
          (id, inventory, ignored) -> new WildHornetsControlMenu(id, inventory, drone));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof MavicEntity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.mavic.control.title"),
          (id, inventory, ignored) -> new MavicControlMenu(id, inventory, drone, stationPos));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof BabaYagaEntity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.baba_yaga.control.title"),
          (id, inventory, ignored) -> new BabaYagaControlMenu(id, inventory, drone));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof Molniya1Entity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.molniya_1.control.title"),
          (id, inventory, ignored) -> new Molniya1ControlMenu(id, inventory, drone, stationPos));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof HornetEntity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.hornet.control.title"),
          (id, inventory, ignored) -> new HornetControlMenu(id, inventory, drone, stationPos));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof LancetEntity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.lancet.control.title"),
          (id, inventory, ignored) -> new LancetControlMenu(id, inventory, drone, stationPos));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof AlexaSpatiumEntity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.alexa_spatium.control.title"),
          (id, inventory, ignored) -> new AlexaSpatiumControlMenu(id, inventory, drone));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof UJ25Entity drone) {
      // UJ25 is the only type that refuses a null stationPos; it returns false before any menu is
      // built.
      if (stationPos == null) {
        return false;
      }
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.uj_25.control.title"),
          (id, inventory, ignored) -> new UJ25ControlMenu(id, inventory, drone, stationPos));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    if (entity instanceof P1SunEntity drone) {
      MenuProvider provider = provider(
          Component.m_237115_("screen.mhwarfare.p1_sun.control.title"),
          (id, inventory, ignored) -> new P1SunControlMenu(id, inventory, drone));
      NetworkHooks.openScreen(player, provider, buffer -> {
        buffer.m_130077_(drone.m_20148_());
        buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
      });
      return true;
    }
    // An owned entity of a type not listed above still gets no screen.
    return false;
  }

  /**
   * Wraps a title and a factory in an anonymous MenuProvider: m_5446_ returns the fixed title and
   * m_7208_ forwards its arguments to the factory. The factories in open ignore the player
   * argument and build their menus around the drone captured in the lambda.
   */
  private static MenuProvider provider(Component title, MenuFactory factory) {
    return new MenuProvider() {
      @Override
      public Component m_5446_() {
        return title;
      }

      @Override
      public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return factory.create(id, inventory, player);
      }
    };
  }

  /**
   * Has the same parameters as m_7208_, so each branch can pass a three-argument lambda as its
   * menu factory.
   */
  @FunctionalInterface
  private interface MenuFactory {
    AbstractContainerMenu create(int id, Inventory inventory, Player player);
  }
}
