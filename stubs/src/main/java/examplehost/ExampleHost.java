// Stand-in for the game that loads the mod: the example host boots mhwarfare like a singleplayer game with a console.
package examplehost;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import net.vallavia.mhwarfare.MHWarfare;

public final class ExampleHost {
    private static final Map<String, Block> VANILLA_BLOCKS = Map.of("minecraft:air", Blocks.f_50016_,
            "minecraft:stone", Blocks.f_50069_, "minecraft:dirt", Blocks.f_50493_,
            "minecraft:grass_block", Blocks.f_50440_, "minecraft:bedrock", Blocks.f_50752_);

    public final Dist dist;
    public final PrintStream out;
    public final FMLModContainer container;
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel overworld;
    public final ServerPlayer player;
    public final Commands commands = new Commands();
    public final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    public Minecraft minecraft;
    public ClientLevel clientLevel;
    public LocalPlayer localPlayer;
    private ServerPlayer actor;
    private final Map<Integer, Entity> mirrored = new HashMap<>();

    public static ExampleHost boot(Dist dist, Path gameDir, PrintStream out) throws Exception {
        return new ExampleHost(dist, gameDir, out);
    }

    private ExampleHost(Dist dist, Path gameDir, PrintStream out) throws Exception {
        this.dist = dist;
        this.out = out;
        Files.createDirectories(gameDir);
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        container = new FMLModContainer(MHWarfare.MOD_ID, "1.0.0", MHWarfare.class);
        container.constructMod();
        List<Class<?>> subscribers = AutomaticEventSubscriber.inject(container,
                AutomaticEventSubscriber.scanClasses(MHWarfare.class), dist);
        container.runInContext(() -> RegistryManager.postRegisterEvents(container.getEventBus()));
        for (ModConfig.Type type : ModConfig.Type.values()) {
            if (type != ModConfig.Type.CLIENT || dist == Dist.CLIENT) {
                ConfigTracker.INSTANCE.loadConfigs(type, FMLPaths.CONFIGDIR.get());
            }
        }
        runSetup(new FMLCommonSetupEvent(container));
        SimpleChannel.setServer(() -> server);
        overworld = server.createLevel(Level.f_46428_);
        for (int x = -48; x <= 48; x++) {
            for (int z = -48; z <= 48; z++) {
                overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        ResourceManager data = ResourceManager.classpath(PackType.SERVER_DATA);
        for (PreparableReloadListener listener : reload.getListeners()) {
            PreparableReloadListener.reloadNow(listener, data);
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        if (dist == Dist.CLIENT) {
            bootClient(gameDir);
        }
        player = join("Dev", 0.5, 64, 0.5);
        SimpleChannel.setLocalPlayer(() -> actor);
        actor = player;
        if (dist == Dist.CLIENT) {
            localPlayer = new LocalPlayer(minecraft, clientLevel, new ClientPacketListener(minecraft, player.m_36316_()));
            minecraft.f_91074_ = localPlayer;
            minecraft.f_91072_ = new MultiPlayerGameMode(minecraft, localPlayer.f_108617_);
            clientLevel.m_104627_(player.m_19879_(), localPlayer);
            mirrorClient();
        }
        printSummary(subscribers);
    }

    private void runSetup(ParallelDispatchEvent event) {
        container.post(event);
        event.runEnqueuedWork();
    }

    private void bootClient(Path gameDir) {
        minecraft = new Minecraft(gameDir.toFile());
        clientLevel = new ClientLevel(null, null, Level.f_46428_, null, 12, 12, null, null, false, 0L);
        minecraft.f_91073_ = clientLevel;
        runSetup(new FMLClientSetupEvent(container));
        container.post(new RegisterKeyMappingsEvent());
        container.post(new EntityRenderersEvent.RegisterRenderers());
        container.post(new RegisterParticleProvidersEvent());
        container.post(new RegisterClientReloadListenersEvent());
        NetworkHooks.setClientMenuOpener((target, type, windowId, title, extra) -> {
            if (target != actor || actor != player) {
                return;
            }
            AbstractContainerMenu menu = type.create(windowId, localPlayer.m_150109_(), extra);
            localPlayer.f_36096_ = menu;
            MenuScreens.open(type, menu, localPlayer.m_150109_(), title);
        });
        LocalPlayer.closeContainerHandler = local -> player.m_6915_();
        MultiPlayerGameMode.containerButtonHandler = (id, button) -> {
            if (player.f_36096_.f_38840_ == id) {
                player.f_36096_.m_6366_(player, button);
            }
        };
        minecraft.useAction = (mc, hand) -> exec("use");
        minecraft.attackAction = (mc, hand) -> out.println("attack: nothing targeted");
    }

    private ServerPlayer join(String name, double x, double y, double z) {
        ServerPlayer joined = new ServerPlayer(server, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        joined.m_6034_(x, y, z);
        server.m_6846_().placeNewPlayer(joined);
        players.put(name, joined);
        return joined;
    }

    private void printSummary(List<Class<?>> subscribers) {
        out.println("mhwarfare " + MHWarfare.version() + " booted on the " + dist + " dist");
        for (ForgeRegistry<?> registry : RegistryManager.getRegistries()) {
            long own = registry.getKeys().stream().filter(k -> k.m_135827_().equals(MHWarfare.MOD_ID)).count();
            out.println("registry " + registry.getName() + ": " + own);
        }
        out.println("event subscribers: " + subscribers.size());
        NetworkRegistry.channels().forEach((name, c) -> out.println("channel " + name + ": " + c.messageTypes().size() + " packets"));
        out.println("commands: " + commands.m_82094_().getRoot().getChildren().size());
        if (dist == Dist.CLIENT) {
            out.println("entity renderers: " + EntityRenderers.registered().size());
            out.println("menu screens: " + MenuScreens.registered().size());
            out.println("key mappings: " + RegisterKeyMappingsEvent.registered().size());
            out.println("particle providers: " + RegisterParticleProvidersEvent.registered().size());
            out.println("client reload listeners: " + RegisterClientReloadListenersEvent.registered().size());
        }
    }

    /** Runs one console line and prints what it did; errors are printed and the host goes on. */
    public void exec(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            verb(text);
        } catch (Exception | LinkageError e) {
            out.println("error: " + e);
        }
        printMessages();
    }

    private void verb(String text) throws Exception {
        if (text.startsWith("/")) {
            CommandSourceStack source = new CommandSourceStack(m -> out.println(m.getString()), actor.m_20182_(),
                    overworld, actor == player ? 4 : 0, actor.m_6302_(), actor.m_5446_(), server, actor);
            commands.m_230957_(source, text);
            return;
        }
        String[] a = text.split("\\s+");
        ItemStack held = actor.m_21120_(InteractionHand.MAIN_HAND);
        switch (a[0]) {
            case "give" -> {
                Item item = ForgeRegistries.ITEMS.getValue(id(a[1]));
                if (item == null) throw new IllegalArgumentException("no item " + a[1]);
                ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                actor.m_150109_().m_36054_(stack);
                out.println("gave " + a[1]);
            }
            case "select" -> {
                actor.m_150109_().f_35977_ = Integer.parseInt(a[1]);
                out.println("selected " + a[1] + ": " + describe(actor.m_21120_(InteractionHand.MAIN_HAND)));
            }
            case "use" -> out.println("use: " + held.m_41720_().m_7203_(overworld, actor, InteractionHand.MAIN_HAND).m_19089_());
            case "useon" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos).m_82520_(0, 0.5, 0), Direction.UP, pos, false);
                InteractionResult result = held.m_41720_().m_6225_(
                        new net.minecraft.world.item.context.UseOnContext(actor, InteractionHand.MAIN_HAND, hit));
                if (!result.m_19077_()) {
                    result = overworld.m_8055_(pos).m_60664_(overworld, actor, InteractionHand.MAIN_HAND, hit);
                }
                out.println("useon: " + result);
            }
            case "interact" -> {
                Entity target = entity(a[1]);
                InteractionResult result = target.m_6096_(actor, InteractionHand.MAIN_HAND);
                if (!result.m_19077_() && target instanceof LivingEntity living) {
                    result = held.m_41720_().m_6880_(held, actor, living, InteractionHand.MAIN_HAND);
                }
                out.println("interact: " + result);
            }
            case "attack" -> {
                Entity target = entity(a[1]);
                actor.m_5706_(target);
                out.println("attack " + label(target));
            }
            case "place" -> {
                Block block = VANILLA_BLOCKS.containsKey(a[1]) ? VANILLA_BLOCKS.get(a[1]) : ForgeRegistries.BLOCKS.getValue(id(a[1]));
                if (block == null) throw new IllegalArgumentException("no block " + a[1]);
                BlockPos pos = new BlockPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                overworld.m_7731_(pos, block.m_49966_(), 3);
                out.println("placed " + a[1] + " at " + pos);
            }
            case "summon" -> {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(id(a[1]))
                        ? ForgeRegistries.ENTITY_TYPES.getValue(id(a[1])) : EntityType.m_20632_(a[1]).orElse(null);
                if (type == null) throw new IllegalArgumentException("no entity type " + a[1]);
                Entity entity = type.m_20615_(overworld);
                entity.m_7678_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), 0, 0);
                overworld.m_7967_(entity);
                out.println("summoned " + label(entity));
            }
            case "tp" -> {
                actor.m_7678_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        a.length > 4 ? Float.parseFloat(a[4]) : actor.m_146908_(), a.length > 5 ? Float.parseFloat(a[5]) : actor.m_146909_());
                out.println("at " + actor.m_20182_());
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                out.println("ticked " + n + " (game time " + overworld.m_46467_() + ")");
            }
            case "entities" -> {
                for (Entity e : overworld.m_8583_()) out.println("  " + label(e));
            }
            case "inv" -> {
                List<ItemStack> items = actor.m_150109_().f_35974_;
                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).m_41619_()) out.println("  " + i + ": " + describe(items.get(i)));
                }
            }
            case "screen" -> printScreen();
            case "click" -> {
                GuiEventListener widget = widget(a[1]);
                if (widget instanceof Button button) button.m_5691_();
                else widget.m_6375_(0, 0, 0);
                out.println("clicked " + a[1]);
                printScreen();
            }
            case "type" -> {
                if (!(widget(a[1]) instanceof EditBox box)) throw new IllegalArgumentException("widget " + a[1] + " is no text field");
                box.m_94144_(text.substring(text.indexOf(a[1], text.indexOf(' ')) + a[1].length()).strip());
                out.println("typed into " + a[1]);
            }
            case "key" -> key(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "close" -> {
                if (minecraft != null && minecraft.f_91080_ != null) minecraft.f_91080_.m_7379_();
                else if (actor.f_36096_ != actor.f_36095_) actor.m_6915_();
                out.println("closed");
            }
            case "player" -> {
                ServerPlayer other = join(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                out.println("player " + a[1] + " joined as " + other.m_19879_());
            }
            case "as" -> {
                ServerPlayer previous = actor;
                actor = players.get(a[1]);
                if (actor == null) {
                    actor = previous;
                    throw new IllegalArgumentException("no player " + a[1]);
                }
                try {
                    verb(text.substring(text.indexOf(a[1]) + a[1].length()).strip());
                } finally {
                    actor = previous;
                }
            }
            case "quit" -> quit();
            default -> throw new IllegalArgumentException("unknown verb " + a[0]);
        }
    }

    /** One server tick with its events, then one client tick. */
    public void tick() {
        server.tickServer();
        if (minecraft != null) {
            mirrorClient();
            minecraft.m_91398_();
        }
        for (ServerPlayer other : players.values()) {
            if (other == player) continue;
            for (Object packet : SimpleChannel.takeReceived(other)) out.println("  " + other.m_6302_() + " received " + packet);
        }
    }

    /** Keeps the client level in step with the server's entities, as spawn, move and data packets would. */
    private void mirrorClient() {
        Map<Integer, Entity> seen = new HashMap<>();
        for (Entity source : overworld.m_8583_()) {
            int id = source.m_19879_();
            Entity copy = source == player ? localPlayer : mirrored.get(id);
            if (copy == null && !(source instanceof ServerPlayer)) {
                copy = source.m_6095_().m_20615_(clientLevel);
                if (copy == null) continue;
                copy.m_20084_(source.m_20148_());
                clientLevel.m_104627_(id, copy);
            }
            if (copy == null) continue;
            copy.m_7678_(source.m_20185_(), source.m_20186_(), source.m_20189_(), source.m_146908_(), source.m_146909_());
            copy.m_20256_(source.m_20184_());
            copy.m_20088_().m_135356_(source.m_20088_().allValues());
            seen.put(id, copy);
        }
        for (Map.Entry<Integer, Entity> entry : mirrored.entrySet()) {
            if (!seen.containsKey(entry.getKey())) clientLevel.m_171642_(entry.getKey(), Entity.RemovalReason.DISCARDED);
        }
        seen.remove(player.m_19879_());
        mirrored.clear();
        mirrored.putAll(seen);
    }

    private void key(String name, int ticks) {
        if (minecraft == null) throw new IllegalStateException("no client on the server dist");
        KeyMapping mapping = KeyMapping.byName(name);
        InputConstants.Key key = mapping != null ? mapping.getKey()
                : InputConstants.Type.KEYSYM.m_84895_(Integer.parseInt(name));
        KeyMapping.m_90835_(key);
        KeyMapping.m_90837_(key, true);
        for (int i = 0; i < ticks; i++) tick();
        KeyMapping.m_90837_(key, false);
        out.println("held " + name + " for " + ticks + " ticks");
    }

    private void printScreen() {
        Screen screen = minecraft == null ? null : minecraft.f_91080_;
        if (screen == null) {
            out.println("no screen open" + (actor.f_36096_ != actor.f_36095_ ? " (menu " + actor.f_36096_.getClass().getSimpleName() + " open)" : ""));
            return;
        }
        out.println("screen " + screen.getClass().getSimpleName() + ": " + screen.m_96636_().getString());
        List<? extends GuiEventListener> children = screen.m_6702_();
        for (int i = 0; i < children.size(); i++) {
            GuiEventListener child = children.get(i);
            String label = child instanceof EditBox box ? "[" + box.m_94155_() + "]"
                    : child instanceof AbstractWidget widget ? widget.m_6035_().getString() : "";
            out.println("  " + i + ": " + child.getClass().getSimpleName() + " " + label);
        }
    }

    private GuiEventListener widget(String index) {
        if (minecraft == null || minecraft.f_91080_ == null) throw new IllegalStateException("no screen open");
        return minecraft.f_91080_.m_6702_().get(Integer.parseInt(index));
    }

    private Entity entity(String id) {
        Entity entity = overworld.m_6815_(Integer.parseInt(id));
        if (entity == null) throw new IllegalArgumentException("no entity " + id);
        return entity;
    }

    private void printMessages() {
        for (ServerPlayer p : players.values()) {
            for (Component message : p.receivedMessages) out.println("  [" + p.m_6302_() + "] " + message.getString());
            p.receivedMessages.clear();
            p.receivedOnActionBar.clear();
        }
    }

    public void quit() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        out.println("stopped");
    }

    private static ResourceLocation id(String text) {
        return text.contains(":") ? new ResourceLocation(text) : new ResourceLocation(MHWarfare.MOD_ID, text);
    }

    private static String describe(ItemStack stack) {
        return stack.m_41619_() ? "empty" : stack.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_())
                + (stack.m_41783_() != null ? " " + stack.m_41783_() : "");
    }

    private static String label(Entity e) {
        ResourceLocation type = EntityType.m_20613_(e.m_6095_());
        String health = e instanceof LivingEntity living ? " health " + living.m_21223_() : "";
        return e.m_19879_() + " " + type + String.format(" at %.2f %.2f %.2f", e.m_20185_(), e.m_20186_(), e.m_20189_()) + health;
    }

    public static void main(String[] args) throws Exception {
        Dist dist = args.length > 0 && args[0].equalsIgnoreCase("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        ExampleHost host = boot(dist, Path.of("run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean quit = false;
        while (!quit && (line = in.readLine()) != null) {
            System.out.println("> " + line);
            host.exec(line);
            quit = line.strip().equals("quit");
        }
        if (!quit) host.quit();
        System.exit(0);
    }
}
