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
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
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

/**
 * Boots the mod with one server and, on the client dist, one client, and drives both from console
 * lines on the calling thread; the game runs its integrated server on a thread of its own and
 * passes packets to the client over a connection even in singleplayer, but here each verb or tick
 * runs to its end before the next line is read, and the client is brought in step by copying
 * server state directly (mirrorClient, syncPlayerInfo, the menu and close hooks).
 */
public final class ExampleHost {
    public final Dist dist;
    public final PrintStream out;
    public final FMLModContainer container;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public ServerPlayer player;
    public final Commands commands = new Commands();
    public final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    public Minecraft minecraft;
    public ClientLevel clientLevel;
    public LocalPlayer localPlayer;
    private ServerPlayer actor;
    private final Map<Integer, Entity> mirrored = new HashMap<>();
    private Level blocksFrom; // the level whose blocks the client level holds, and its count of block changes then
    private int blocksSeen;
    private final java.util.Set<ServerPlayer> dead = new java.util.HashSet<>();
    private boolean screenReplaced;
    private boolean closeSent; // the server closed the main player's menu: the client closes its screen when it handles that
    private final Path world;
    private net.minecraft.nbt.CompoundTag savedPlayer;

    public static ExampleHost boot(Dist dist, Path gameDir, PrintStream out) throws Exception {
        return new ExampleHost(dist, gameDir, out);
    }

    private ExampleHost(Dist dist, Path gameDir, PrintStream out) throws Exception {
        this.dist = dist;
        this.out = out;
        net.minecraft.server.Bootstrap.m_135870_();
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
        // The world lives in gameDir/world: a save there is read back (level.dat holds the main player), else a new one is made.
        world = gameDir.resolve("world");
        boolean saved = Files.isRegularFile(world.resolve("level.dat"));
        if (saved) savedPlayer = net.minecraft.nbt.NbtIo.m_128937_(world.resolve("level.dat").toFile()).m_128469_("Player");
        server = new MinecraftServer(world, gameDir.resolve("datapacks"));
        SimpleChannel.setServer(() -> server);
        // Data packs (the mod's data, then gameDir/datapacks/<pack>/data/... over it) load before the levels exist, as the game does.
        loadDataPack(server.reloadResources());
        overworld = server.createLevel(Level.f_46428_);
        ServerLevel nether = server.createLevel(Level.f_46429_);
        // With no save, both levels get only a flat 97 by 97 layer of one block at y 63 (x and z
        // from -48 to 48) rather than generated terrain; the !saved test in the outer loop skips
        // it when level.dat was found.
        for (int x = -48; x <= 48 && !saved; x++) {
            for (int z = -48; z <= 48; z++) {
                overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
                nether.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        if (dist == Dist.CLIENT) {
            bootClient(gameDir);
        }
        player = join("Dev", 0.5, 64, 0.5);
        SimpleChannel.setLocalPlayer(() -> actor);
        actor = player;
        if (dist == Dist.CLIENT) joinClient();
        server.m_6846_().respawnHandler = this::respawned;
        printSummary(subscribers);
        out.println((savedPlayer != null ? "world read back from " : "new world in ") + world);
    }

    /** As the server's data pack load does: damage types into their registry, loot tables bound by id, tags of every kind bound. */
    private static void loadDataPack(ResourceManager data) throws java.io.IOException {
        var damageTypes = net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraft.core.registries.Registries.f_268580_);
        // This reads only damage types, loot tables and tags from the packs, whereas the game's
        // reload loads recipes, advancements and functions as well.
        for (var entry : data.m_214159_("damage_type", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(entry.getValue().m_215508_()).getAsJsonObject();
            String path = entry.getKey().m_135815_();
            damageTypes.register(new ResourceLocation(entry.getKey().m_135827_(), path.substring(12, path.length() - 5)),
                    new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
        }
        for (var entry : data.m_214159_("loot_tables", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = entry.getKey().m_135815_();
            net.minecraft.world.level.storage.loot.LootTable.bind(new ResourceLocation(entry.getKey().m_135827_(), path.substring(12, path.length() - 5)),
                    new net.minecraft.world.level.storage.loot.LootTable(com.google.gson.JsonParser.parseReader(entry.getValue().m_215508_()).getAsJsonObject()));
        }
        // tags/<kind>/<name>.json of every kind, bound in the registry the kind names (blocks, items, fluids and
        // entity_types by their plural folders).
        for (var entry : data.m_214159_("tags", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = entry.getKey().m_135815_().substring(5), kind = path.substring(0, path.indexOf('/'));
            @SuppressWarnings("unchecked")
            var registry = (net.minecraft.core.MappedRegistry<Object>) net.minecraft.core.registries.BuiltInRegistries.registry(
                    new ResourceLocation(Map.of("blocks", "block", "items", "item", "fluids", "fluid", "entity_types", "entity_type").getOrDefault(kind, kind)));
            var tag = net.minecraft.tags.TagKey.m_203882_(registry.m_123023_(),
                    new ResourceLocation(entry.getKey().m_135827_(), path.substring(kind.length() + 1, path.length() - 5)));
            List<ResourceLocation> members = new ArrayList<>();
            for (var value : com.google.gson.JsonParser.parseReader(entry.getValue().m_215508_()).getAsJsonObject().getAsJsonArray("values")) {
                // Each value must be a plain id string, and one the registry lacks is silently
                // left out while the tag still binds; the game also accepts {"id", "required"}
                // objects and fails a tag whose required entry is missing.
                if (registry.m_7804_(id(value.getAsString()))) members.add(id(value.getAsString())); // else one the stand-in does not have
            }
            registry.bindTag(tag, members);
        }
    }

    private void runSetup(ParallelDispatchEvent event) {
        container.post(event);
        event.runEnqueuedWork();
    }

    private void bootClient(Path gameDir) {
        minecraft = new Minecraft(gameDir.toFile());
        minecraft.setResourceManager(ResourceManager.classpath(PackType.CLIENT_RESOURCES));
        clientLevel = new ClientLevel(null, null, Level.f_46428_, null, 12, 12, null, null, false, 0L);
        minecraft.f_91073_ = clientLevel;
        runSetup(new FMLClientSetupEvent(container));
        container.post(new RegisterKeyMappingsEvent());
        container.post(new EntityRenderersEvent.RegisterRenderers());
        // The renderers are built once, as the game does when resources load.
        minecraft.m_91290_().m_6213_(minecraft.m_91098_());
        minecraft.m_167982_().m_6213_(minecraft.m_91098_());
        container.post(new RegisterParticleProvidersEvent());
        container.post(new RegisterClientReloadListenersEvent());
        NetworkHooks.setClientMenuOpener((target, type, windowId, title, extra) -> {
            if (target != actor || actor != player) {
                return;
            }
            if (closeSent) localPlayer.m_108763_(); // a close packet sent before this one is handled first
            closeSent = false;
            AbstractContainerMenu menu = type.create(windowId, localPlayer.m_150109_(), extra);
            localPlayer.f_36096_ = menu;
            // Slot and data changes of the server's menu reach the client's, as the container packets would.
            player.f_36096_.m_150416_(new net.minecraft.world.inventory.ContainerSynchronizer() {
                public void m_142074_(AbstractContainerMenu served, int slot, ItemStack stack) {
                    if (slot < menu.f_38839_.size()) menu.m_38853_(slot).m_5852_(stack.m_41777_());
                }
                public void m_142153_(AbstractContainerMenu served, int id, int value) {
                    menu.m_7511_(id, (short) value); // the data packet carries the value as a short
                }
            });
            MenuScreens.open(type, menu, localPlayer.m_150109_(), title);
        });
        LocalPlayer.closeContainerHandler = local -> player.m_9230_();
        ServerPlayer.clientCloseHandler = served -> closeSent |= served == player;
        MultiPlayerGameMode.containerButtonHandler = (id, button) -> {
            if (player.f_36096_.f_38840_ == id) {
                player.f_36096_.m_6366_(player, button);
            }
        };
        fillCreativeTabs();
        minecraft.useAction = (mc, hand) -> exec("use");
        minecraft.attackAction = (mc, hand) -> out.println("attack: nothing targeted");
    }

    /** The client's own player for the main player, as the login and respawn packets make it. */
    private void joinClient() {
        if (clientLevel.m_46472_() != player.m_9236_().m_46472_()) { // the player's level, another dimension's
            clientLevel = new ClientLevel(null, null, player.m_9236_().m_46472_(), null, 12, 12, null, null, false, 0L);
            minecraft.f_91073_ = clientLevel;
            mirrored.clear();
        }
        localPlayer = new LocalPlayer(minecraft, clientLevel, new ClientPacketListener(minecraft, player.m_36316_()));
        minecraft.f_91074_ = localPlayer;
        minecraft.f_91072_ = new MultiPlayerGameMode(minecraft, localPlayer.f_108617_);
        clientLevel.m_104627_(player.m_19879_(), localPlayer);
        mirrorClient();
    }

    /** The respawn packet: a respawned player takes the dead one's place; the main player's client gets a new player (and level, in another dimension). */
    private void respawned(ServerPlayer fresh) {
        ServerPlayer old = players.put(fresh.m_6302_(), fresh);
        if (actor == old) actor = fresh;
        if (old != player) return;
        player = fresh;
        if (minecraft == null) return;
        screenReplaced = minecraft.f_91080_ != null; // by the level-loading screen, at the client's next tick
        joinClient();
    }

    /** As the game fills the creative tabs: each tab's display items, then Forge's BuildCreativeModeTabContentsEvent. */
    private void fillCreativeTabs() {
        ForgeRegistry<CreativeModeTab> tabs = RegistryManager.forKey(net.minecraft.core.registries.Registries.f_279569_);
        ResourceLocation tools = CreativeModeTabs.f_256869_.m_135782_();
        if (!tabs.containsKey(tools)) { // the vanilla tab that the mod adds to (its vanilla items are left out)
            tabs.register(tools, CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.tools")).m_257652_());
        }
        for (ResourceLocation key : tabs.getKeys()) {
            CreativeModeTab tab = tabs.getValue(key);
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.m_246902_(), true));
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab,
                    net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_279569_, key));
            container.post(event);
            tab.m_260957_().addAll(event.getEntries());
        }
    }

    private ServerPlayer join(String name, double x, double y, double z) {
        // The main player as saved logs back in to the level his data names (the overworld where there is none).
        ServerLevel at = players.isEmpty() && savedPlayer != null ? server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(savedPlayer.m_128461_("Dimension")))) : null;
        // The UUID is the name-based UUID of the name's UTF-8 bytes alone, so a name gets the same
        // one on each boot, but it differs from the game's offline UUID, which hashes
        // "OfflinePlayer:" followed by the name.
        ServerPlayer joined = new ServerPlayer(server, at != null ? at : overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        joined.m_6034_(x, y, z);
        if (players.isEmpty() && savedPlayer != null) joined.m_20258_(savedPlayer); // the main player as saved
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
        Map<String, Map<String, Integer>> byModule = new java.util.TreeMap<>();
        for (net.minecraftforge.registries.DeferredRegister<?> register : net.minecraftforge.registries.DeferredRegister.all()) {
            String[] parts = register.owner().getPackageName().split("\\.");
            int at = Arrays.asList(parts).indexOf("modules");
            String module = at >= 0 && at + 1 < parts.length ? parts[at + 1] : register.owner().getSimpleName();
            String kind = register.getRegistry().getName().substring(register.getRegistry().getName().indexOf(':') + 1);
            byModule.computeIfAbsent(module, m -> new java.util.TreeMap<>()).merge(kind, register.getEntries().size(), Integer::sum);
        }
        byModule.forEach((module, counts) -> out.println("module " + module + ": " + counts));
        out.println("event subscribers: " + subscribers.size());
        NetworkRegistry.channels().forEach((name, c) -> out.println("channel " + name + ": " + c.messageTypes().size() + " packets"));
        out.println("commands: " + commands.m_82094_().getRoot().getChildren().size());
        if (dist == Dist.CLIENT) {
            out.println("entity renderers: " + EntityRenderers.registered().size());
            out.println("menu screens: " + MenuScreens.registered().size());
            out.println("block entity renderers: " + net.minecraft.client.renderer.blockentity.BlockEntityRenderers.registered().size());
            out.println("key mappings: " + RegisterKeyMappingsEvent.registered().size());
            ForgeRegistry<CreativeModeTab> tabs = RegistryManager.forKey(net.minecraft.core.registries.Registries.f_279569_);
            for (ResourceLocation key : tabs.getKeys()) {
                out.println("creative tab " + key + ": " + tabs.getValue(key).m_260957_().size() + " items");
            }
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
        // What the client sends during the verb (each tick in it on its own) is handled after it, as the server does later.
        Exception[] failed = new Exception[1];
        try {
            SimpleChannel.holdingSends(() -> {
                try {
                    verb(text);
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            if (failed[0] != null) throw failed[0];
        } catch (Exception | LinkageError e) {
            out.println("error: " + e);
        }
        for (ServerPlayer p : players.values()) {
            if (p.m_21224_() && dead.add(p)) out.println(p.m_6302_() + " died"
                    + (p.m_21225_() != null ? " (" + p.m_21225_().m_19385_() + ")" : "") + "; `respawn` respawns him");
        }
        syncPlayerInfo();
        printMessages();
    }

    private void verb(String text) throws Exception {
        ServerLevel level = actor.m_284548_();
        if (text.startsWith("/")) {
            // The permission level is fixed here: 4 for the main player and 0 for any other,
            // whereas the game takes it from the op list or, in singleplayer, from the world's
            // cheat setting.
            CommandSourceStack source = new CommandSourceStack(m -> out.println(m.getString()), actor.m_20182_(),
                    level, actor == player ? 4 : 0, actor.m_6302_(), actor.m_5446_(), server, actor);
            commands.m_230957_(source, text);
            return;
        }
        String[] a = text.split("\\s+");
        ItemStack held = actor.m_21120_(InteractionHand.MAIN_HAND);
        switch (a[0]) {
            case "give" -> {
                Item item = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(id(a[1]));
                if (item == null) throw new IllegalArgumentException("no item " + a[1]);
                ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                actor.m_150109_().m_36054_(stack);
                out.println("gave " + a[1]);
            }
            case "select" -> {
                // As the hotbar keys do: the client's own player first, then the server's through the carried-item packet.
                if (actor == player && localPlayer != null) localPlayer.m_150109_().f_35977_ = Integer.parseInt(a[1]);
                actor.m_150109_().f_35977_ = Integer.parseInt(a[1]);
                out.println("selected " + a[1] + ": " + describe(actor.m_21120_(InteractionHand.MAIN_HAND)));
            }
            case "use" -> out.println("use: " + held.m_41720_().m_7203_(level, actor, InteractionHand.MAIN_HAND).m_19089_());
            case "useon" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos).m_82520_(0, 0.5, 0), Direction.UP, pos, false);
                // As the game does: the block is used first (unless sneaking with an item in hand), then the item.
                InteractionResult result = InteractionResult.PASS;
                if (!actor.m_6144_() || (held.m_41619_() && actor.m_21206_().m_41619_())) {
                    result = level.m_8055_(pos).m_60664_(level, actor, InteractionHand.MAIN_HAND, hit);
                }
                if (!result.m_19077_()) {
                    result = held.m_41720_().m_6225_(
                            new net.minecraft.world.item.context.UseOnContext(actor, InteractionHand.MAIN_HAND, hit));
                }
                // Neither acted (PASS): the item's use runs next.
                if (result == InteractionResult.PASS && !held.m_41619_()) {
                    result = held.m_41720_().m_7203_(level, actor, InteractionHand.MAIN_HAND).m_19089_();
                }
                out.println("useon: " + result);
            }
            case "interact" -> {
                Entity target = entity(a[1]);
                // As the game does: interact at the hit point (the box centre) first, then interact.
                InteractionResult result = target.m_7111_(actor, target.m_20191_().m_82399_().m_82546_(target.m_20182_()), InteractionHand.MAIN_HAND);
                if (!result.m_19077_()) result = target.m_6096_(actor, InteractionHand.MAIN_HAND);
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
            case "break" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                out.println("break " + pos + ": " + (actor.f_8941_.m_9280_(pos) ? "broken" : "nothing broken"));
            }
            case "attribute" -> {
                // As vanilla's /attribute <target> <attribute> base set <value>, the target by its id (generic.armor, ...).
                LivingEntity living = (LivingEntity) entity(a[1]);
                net.minecraft.world.entity.ai.attributes.Attribute attribute = null;
                for (var field : net.minecraft.world.entity.ai.attributes.Attributes.class.getFields()) {
                    if (field.get(null).toString().equals("attribute.name." + a[2].replace("minecraft:", ""))) attribute = (net.minecraft.world.entity.ai.attributes.Attribute) field.get(null);
                }
                if (attribute == null) throw new IllegalArgumentException("no attribute " + a[2]);
                living.setAttributeBase(attribute, Double.parseDouble(a[3]));
                out.println(a[2] + " of " + label(living) + " set to " + a[3]);
            }
            case "place" -> {
                Block block = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(id(a[1]));
                if (block == null) throw new IllegalArgumentException("no block " + a[1]);
                BlockPos pos = new BlockPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                level.m_7731_(pos, block.m_49966_(), 3);
                out.println("placed " + a[1] + " at " + pos);
            }
            case "summon" -> {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(id(a[1]))
                        ? ForgeRegistries.ENTITY_TYPES.getValue(id(a[1])) : EntityType.m_20632_(a[1]).orElse(null);
                if (type == null) throw new IllegalArgumentException("no entity type " + a[1]);
                Entity entity = type.m_20615_(level);
                // An optional flat {Key:value,...} compound (numbers with b/s/l/f/d suffixes, true/false, "strings") is loaded first.
                if (a.length > 5) entity.m_20258_(flatTag(text.substring(text.indexOf('{'))));
                entity.m_7678_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), 0, 0);
                level.m_7967_(entity);
                out.println("summoned " + label(entity));
            }
            case "tp" -> {
                actor.m_7678_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        a.length > 4 ? Float.parseFloat(a[4]) : actor.m_146908_(), a.length > 5 ? Float.parseFloat(a[5]) : actor.m_146909_());
                out.println("at " + actor.m_20182_());
            }
            case "tick" -> {
                // The ticks run back to back, not at the game's 50 ms pace that key() keeps; an n
                // of 0 or below runs none but still prints the report.
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                out.println("ticked " + n + " (game time " + overworld.m_46467_() + ")");
            }
            case "entities" -> {
                for (Entity e : level.m_8583_()) out.println("  " + label(e));
            }
            case "inv" -> {
                List<ItemStack> items = actor.m_150109_().f_35974_;
                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).m_41619_()) out.println("  " + i + ": " + describe(items.get(i)));
                }
                if (!actor.m_21206_().m_41619_()) out.println("  off hand: " + describe(actor.m_21206_()));
            }
            case "offhand" -> {
                // As the swap key does: the hands trade their items.
                ItemStack toMainHand = actor.m_21206_().m_41777_();
                actor.m_21008_(InteractionHand.OFF_HAND, actor.m_21205_().m_41777_());
                actor.m_21008_(InteractionHand.MAIN_HAND, toMainHand);
                actor.m_5810_();
                out.println("main hand " + describe(actor.m_21205_()) + ", off hand " + describe(actor.m_21206_()));
            }
            case "screen" -> printScreen();
            case "click" -> {
                GuiEventListener widget = widget(a[1]);
                if (widget instanceof AbstractWidget w && !w.f_93623_) {
                    // As the game does: an inactive widget ignores the press.
                    out.println("widget " + a[1] + " is inactive: nothing happens");
                    return;
                }
                if (widget instanceof Button button) button.m_5691_();
                else if (widget instanceof AbstractWidget w) {
                    // Press and release at a fraction across the widget (inside its 4-pixel margins), the centre by default.
                    double mx = w.m_252754_() + 4 + (a.length > 2 ? Double.parseDouble(a[2]) : 0.5) * (w.m_5711_() - 8);
                    double my = w.m_252907_() + w.m_93694_() / 2.0;
                    w.m_6375_(mx, my, 0);
                    w.m_6348_(mx, my, 0);
                } else widget.m_6375_(0, 0, 0);
                out.println("clicked " + a[1]);
                printScreen();
            }
            case "tooltip" -> {
                // The held item's tooltip as the client builds it, once the inventory has reached the client.
                if (localPlayer == null) throw new IllegalStateException("no client on the server dist");
                mirrorClient();
                for (Component line : localPlayer.m_21205_().m_41651_(localPlayer, net.minecraft.world.item.TooltipFlag.f_256752_)) {
                    out.println("  " + line.getString());
                }
            }
            case "hud" -> {
                // What the last frame showed: the text its HUD drew, the camera angles and the field of view.
                if (minecraft == null) throw new IllegalStateException("no client on the server dist");
                net.minecraft.client.renderer.GameRenderer renderer = minecraft.f_91063_;
                if (renderer.lastHud == null) throw new IllegalStateException("no frame drawn yet (tick first)");
                for (String line : renderer.lastHud.drawnText) if (!line.isBlank()) out.println("  " + line);
                net.minecraft.client.Camera camera = renderer.m_109153_();
                out.println(String.format(java.util.Locale.ROOT, "camera yaw %.2f pitch %.2f roll %.2f, fov %.2f",
                        camera.m_90590_(), camera.m_90589_(), renderer.lastRoll, renderer.lastFov));
            }
            case "text" -> {
                // The text the open screen draws in one frame, line by line.
                if (minecraft == null || minecraft.f_91080_ == null) throw new IllegalStateException("no screen open");
                net.minecraft.client.gui.GuiGraphics graphics = new net.minecraft.client.gui.GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
                minecraft.f_91080_.m_88315_(graphics, -1, -1, 0.0F);
                for (String line : graphics.drawnText) if (!line.isBlank()) out.println("  " + line);
            }
            case "mouse" -> {
                // A mouse press and release at screen coordinates (button 0 left, 1 right, 2 middle).
                if (minecraft == null || minecraft.f_91080_ == null) throw new IllegalStateException("no screen open");
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                Screen screen = minecraft.f_91080_;
                boolean handled = screen.m_6375_(x, y, button);
                screen.m_6348_(x, y, button);
                out.println("mouse " + button + " at " + a[1] + " " + a[2] + (handled ? "" : ": nothing there"));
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
            case "logout" -> {
                ServerPlayer other = players.get(a[1]);
                if (other == null || other == player) throw new IllegalArgumentException("no added player " + a[1]);
                server.m_6846_().m_11286_(other);
                players.remove(a[1]);
                out.println("player " + a[1] + " left");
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
            case "slot" -> {
                net.minecraft.world.inventory.ClickType click = a.length > 2
                        ? net.minecraft.world.inventory.ClickType.valueOf(a[2].toUpperCase(java.util.Locale.ROOT))
                        : net.minecraft.world.inventory.ClickType.QUICK_MOVE;
                actor.f_36096_.m_150399_(Integer.parseInt(a[1]), a.length > 3 ? Integer.parseInt(a[3]) : 0, click, actor);
                // As the server's click handler does: the click's changes go to the client at once.
                actor.f_36096_.m_38946_();
                out.println("slot " + a[1] + " " + click + ": " + describe(actor.f_36096_.m_38853_(Integer.parseInt(a[1])).m_7993_())
                        + ", carried " + describe(actor.f_36096_.m_142621_()));
            }
            case "block" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(pos);
                ResourceLocation block = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_());
                out.println("block at " + pos + ": " + block + (be != null ? " " + be.m_187482_() : ""));
            }
            case "sneak", "sprint" -> {
                // As the keys do: the client's own player first, then the server's through the player command packet.
                boolean on = a.length < 2 || !a[1].equals("off");
                for (Entity p : actor == player && localPlayer != null ? List.of(localPlayer, actor) : List.of(actor)) {
                    if (a[0].equals("sneak")) p.m_20260_(on);
                    else p.m_6858_(on);
                }
                out.println(a[0].equals("sneak") ? "sneaking " + actor.m_6144_() : "sprinting " + actor.m_20142_());
            }
            case "save" -> {
                save();
                out.println("saved the world to " + world);
            }
            case "dimension" -> {
                ServerLevel to = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, id(a[1])));
                if (to == null) throw new IllegalArgumentException("no dimension " + a[1]);
                actor.m_8999_(to, actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_(), actor.m_146909_());
                out.println(actor.m_6302_() + " in " + a[1]);
            }
            case "respawn" -> {
                if (!actor.m_21224_()) throw new IllegalStateException(actor.m_6302_() + " is alive");
                ServerPlayer fresh = server.m_6846_().m_11236_(actor, false);
                out.println(fresh.m_6302_() + " respawned as " + label(fresh));
            }
            case "quit" -> quit();
            default -> throw new IllegalArgumentException("unknown verb " + a[0]);
        }
    }

    /** One server tick with its events, then one client tick. */
    public void tick() {
        SimpleChannel.holdingSends(this::tickBoth);
    }

    private void tickBoth() {
        server.tickServer();
        if (minecraft != null) {
            if (screenReplaced && minecraft.f_91080_ != null) minecraft.m_91152_(null);
            if (closeSent) localPlayer.m_108763_(); // the close packet, handled after the server's tick
            screenReplaced = closeSent = false;
            mirrorClient();
            minecraft.m_91398_();
            // The frame drawn after the tick, between Forge's render tick START and END.
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.RenderTickEvent(net.minecraftforge.event.TickEvent.Phase.START, 1.0F));
            // One frame follows each tick, drawn with 1.0 as the frame time the render tick events
            // also carry; the game draws as many frames as it can between ticks, with that value
            // moving from 0 towards 1.
            minecraft.f_91063_.m_109093_(1.0F, System.nanoTime(), true);
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.RenderTickEvent(net.minecraftforge.event.TickEvent.Phase.END, 1.0F));
        }
        for (ServerPlayer other : players.values()) {
            if (other == player) continue;
            for (Object packet : SimpleChannel.takeReceived(other)) out.println("  " + other.m_6302_() + " received " + packet);
        }
    }

    /** Keeps the client level in step with the server's entities, as spawn, move and data packets would. */
    private void mirrorClient() {
        // Each call copies the whole current state, whereas the game sends changes as they happen,
        // so a change the server makes and undoes between two calls never reaches the client.
        net.minecraft.world.entity.player.Inventory from = player.m_150109_(), to = localPlayer.m_150109_();
        for (int i = 0; i < from.f_35974_.size(); i++) {
            if (!ItemStack.m_41728_(to.f_35974_.get(i), from.f_35974_.get(i))) to.f_35974_.set(i, from.f_35974_.get(i).m_41777_());
        }
        if (!ItemStack.m_41728_(to.f_35976_.get(0), from.f_35976_.get(0))) to.f_35976_.set(0, from.f_35976_.get(0).m_41777_());
        to.f_35977_ = from.f_35977_;
        // The abilities (creative's instabuild among them), as the abilities packet would.
        var abilities = player.m_150110_();
        localPlayer.m_150110_().f_35934_ = abilities.f_35934_;
        localPlayer.m_150110_().f_35936_ = abilities.f_35936_;
        localPlayer.m_150110_().f_35937_ = abilities.f_35937_;
        clientLevel.m_104637_(player.m_9236_().m_46467_()); // game time, as the time packets would
        // Teams and their members, as the team packets would.
        net.minecraft.world.scores.Scoreboard teams = overworld.m_6188_(), clientTeams = clientLevel.m_6188_();
        for (var team : List.copyOf(clientTeams.m_83491_())) if (teams.m_83489_(team.m_5758_()) == null) clientTeams.m_83475_(team);
        for (var team : teams.m_83491_()) {
            var copy = clientTeams.m_83489_(team.m_5758_()) != null ? clientTeams.m_83489_(team.m_5758_()) : clientTeams.m_83492_(team.m_5758_());
            for (String name : List.copyOf(copy.m_6809_())) if (!team.m_6809_().contains(name)) clientTeams.m_83495_(name);
            for (String name : team.m_6809_()) if (clientTeams.m_83500_(name) != copy) clientTeams.m_6546_(name, copy);
        }
        syncPlayerInfo();
        // The item in use, as the client's own use of it would have it.
        if (!player.m_6117_() || localPlayer.m_21211_() != localPlayer.m_21120_(player.m_7655_())) localPlayer.m_5810_();
        if (player.m_6117_()) localPlayer.m_6672_(player.m_7655_());
        Map<Integer, Entity> seen = new HashMap<>();
        for (Entity source : player.m_284548_().m_8583_()) {
            int id = source.m_19879_();
            Entity copy = source == player ? localPlayer : mirrored.get(id);
            if (copy == null) {
                // Other players arrive as remote players, as the add-player packet makes them.
                copy = source instanceof ServerPlayer other ? new net.minecraft.client.player.RemotePlayer(clientLevel, other.m_36316_())
                        : source.m_6095_().m_20615_(clientLevel);
                if (copy == null) continue;
                copy.m_20084_(source.m_20148_());
                clientLevel.m_104627_(id, copy);
            }
            if (copy instanceof net.minecraft.client.player.RemotePlayer remote) {
                // Their held items, as the equipment packets would.
                for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack held = ((ServerPlayer) source).m_21120_(hand);
                    if (!ItemStack.m_41728_(remote.m_21120_(hand), held)) remote.m_21008_(hand, held.m_41777_());
                }
                // Whether they use one and with which hand, as their entity data's living flags would: a use starts on the
                // client with the item's full use ticks and stops when the flag clears.
                ServerPlayer other = (ServerPlayer) source;
                if (!other.m_6117_() || remote.m_7655_() != other.m_7655_()) remote.m_5810_();
                if (other.m_6117_()) remote.m_6672_(other.m_7655_());
            }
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
        // The player's level's blocks, when they changed, as chunk data and block update packets bring them.
        if (player.m_284548_() != blocksFrom || player.m_284548_().blockChanges() != blocksSeen) {
            blocksFrom = player.m_284548_();
            blocksSeen = blocksFrom.blockChanges();
            Map<BlockPos, net.minecraft.world.level.block.state.BlockState> blocks = blocksFrom.placedBlocks(), held = clientLevel.placedBlocks();
            held.keySet().forEach(pos -> { if (!blocks.containsKey(pos)) clientLevel.loadBlock(pos, Blocks.f_50016_.m_49966_()); });
            blocks.forEach((pos, state) -> { if (held.get(pos) != state) clientLevel.loadBlock(pos, state); });
        }
        // Block entities within 64 blocks of the player, as chunk and block entity data packets bring them: made through
        // their type and loaded from their update tag; those gone or out of range are dropped.
        for (net.minecraft.world.level.block.entity.BlockEntity copy : clientLevel.blockEntities()) {
            net.minecraft.world.level.block.entity.BlockEntity source = player.m_284548_().m_7702_(copy.m_58899_());
            // The range is a fixed 64-block radius around the player, whereas the game goes by the
            // chunks within view distance, so a block entity just past the radius is dropped here
            // even where the game would still hold it.
            if (source == null || source.m_58903_() != copy.m_58903_() || copy.m_58899_().m_123331_(player.m_20183_()) > 64 * 64) {
                clientLevel.m_46747_(copy.m_58899_());
            }
        }
        for (net.minecraft.world.level.block.entity.BlockEntity source : player.m_284548_().blockEntities()) {
            BlockPos pos = source.m_58899_();
            if (pos.m_123331_(player.m_20183_()) > 64 * 64) continue;
            net.minecraft.world.level.block.entity.BlockEntity copy = clientLevel.m_7702_(pos);
            if (copy == null) {
                copy = source.m_58903_().m_155264_(pos, source.m_58900_());
                if (copy == null) continue;
                clientLevel.m_151523_(copy);
            }
            copy.handleUpdateTag(source.m_5995_());
        }
    }

    /** The client's player list follows the server's as the player info packets would, when players join and leave. */
    private void syncPlayerInfo() {
        if (localPlayer == null) return;
        List<GameProfile> online = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) online.add(p.m_36316_());
        localPlayer.f_108617_.handlePlayerInfo(online);
    }

    private void key(String name, int ticks) {
        if (minecraft == null) throw new IllegalStateException("no client on the server dist");
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping != null && mapping.m_90862_()) {
            // An unbound mapping is bound first, as a player does in the controls screen: to a free function key.
            for (int code = 290; mapping.m_90862_(); code++) {
                InputConstants.Key free = InputConstants.Type.KEYSYM.m_84895_(code);
                if (KeyMapping.all().stream().noneMatch(m -> m.getKey().equals(free))) mapping.m_90848_(free);
            }
            out.println("bound " + name + " to " + mapping.getKey().m_84874_());
        }
        InputConstants.Key key = mapping != null ? mapping.getKey()
                : InputConstants.Type.KEYSYM.m_84895_(Integer.parseInt(name));
        // As the keyboard handler does: an open screen takes the key, and mappings are pressed only with no screen open.
        int code = key.m_84868_() == InputConstants.Type.KEYSYM ? key.m_84873_() : -1;
        if (code >= 0) InputConstants.setKeyDown(code, true);
        boolean consumed = minecraft.f_91080_ != null;
        if (consumed && code >= 0) minecraft.f_91080_.m_7933_(code, 0, 0);
        // As the mouse handler does: a mouse button press goes to Forge's MouseButton.Pre first; cancelled, it reaches no mapping.
        int button = key.m_84868_() == InputConstants.Type.MOUSE ? key.m_84873_() : -1;
        if (button >= 0) consumed = MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.MouseButton.Pre(button, 1, 0)) || consumed;
        if (!consumed) {
            KeyMapping.m_90835_(key);
            KeyMapping.m_90837_(key, true);
        }
        // While the key is held the ticks keep the game's pace (50 ms), as input handlers counting real time expect.
        long next = System.nanoTime();
        for (int i = 0; i < ticks; i++) {
            tick();
            next += 50_000_000L;
            for (long wait; (wait = next - System.nanoTime()) > 0; ) java.util.concurrent.locks.LockSupport.parkNanos(wait);
        }
        if (code >= 0) InputConstants.setKeyDown(code, false);
        KeyMapping.m_90837_(key, false);
        if (code >= 0 && minecraft.f_91080_ != null) minecraft.f_91080_.m_7920_(code, 0, 0);
        if (button >= 0) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.MouseButton.Pre(button, 0, 0));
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
        Entity entity = actor.m_9236_().m_6815_(Integer.parseInt(id));
        if (entity == null) throw new IllegalArgumentException("no entity " + id);
        return entity;
    }

    private void printMessages() {
        for (ServerPlayer p : players.values()) {
            for (Component message : p.receivedMessages) out.println("  [" + p.m_6302_() + "] " + message.getString());
            p.receivedMessages.clear();
            p.receivedOnActionBar.clear();
        }
        if (localPlayer != null) {
            // What the local player is shown (displayClientMessage): chat lines and the action bar.
            for (int i = 0; i < localPlayer.receivedMessages.size(); i++) {
                out.println("  [shown " + (localPlayer.receivedOnActionBar.get(i) ? "on the action bar" : "in chat") + "] "
                        + localPlayer.receivedMessages.get(i).getString());
            }
            localPlayer.receivedMessages.clear();
            localPlayer.receivedOnActionBar.clear();
        }
    }

    /** Saves the world as the game does: every level (LevelEvent.Save, saved data, chunks) and the main player in level.dat. */
    public void save() throws java.io.IOException {
        server.saveAll();
        net.minecraft.nbt.CompoundTag level = new net.minecraft.nbt.CompoundTag();
        level.m_128365_("Player", player.m_20240_(new net.minecraft.nbt.CompoundTag()));
        net.minecraft.nbt.NbtIo.m_128944_(level, world.resolve("level.dat").toFile());
    }

    public void quit() throws java.io.IOException {
        // Leaving the world: the client logs out, then each player leaves the server before it stops.
        if (minecraft != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91072_, localPlayer));
        server.m_6846_().m_11302_();
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        save();
        server.unloadAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        out.println("stopped");
    }

    /**
     * Narrower than the game's SNBT: the body is split at every comma, so nested compounds, lists
     * and strings holding a comma or escapes are not read as SNBT reads them, and a bare or
     * single-quoted word, which SNBT stores as a string, fails to parse as a number.
     */
    private static net.minecraft.nbt.CompoundTag flatTag(String text) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        String body = text.strip().replaceAll("^\\{|\\}$", "").strip();
        for (String entry : body.isEmpty() ? new String[0] : body.split(",")) {
            String key = entry.substring(0, entry.indexOf(':')).strip(), v = entry.substring(entry.indexOf(':') + 1).strip();
            char last = Character.toLowerCase(v.charAt(v.length() - 1));
            String n = v.substring(0, v.length() - 1);
            if (v.startsWith("\"")) tag.m_128359_(key, v.substring(1, v.length() - 1));
            else if (v.equals("true") || v.equals("false")) tag.m_128379_(key, v.equals("true"));
            else if (last == 'b') tag.m_128344_(key, Byte.parseByte(n));
            else if (last == 's') tag.m_128376_(key, Short.parseShort(n));
            else if (last == 'l') tag.m_128356_(key, Long.parseLong(n));
            else if (last == 'f') tag.m_128350_(key, Float.parseFloat(n));
            else if (last == 'd' || v.contains(".")) tag.m_128347_(key, Double.parseDouble(last == 'd' ? n : v));
            else tag.m_128405_(key, Integer.parseInt(v));
        }
        return tag;
    }

    /**
     * A bare name falls into the mod's namespace, whereas the game reads a bare id as minecraft's,
     * so "give foo" asks the item registry for foo under the mod id.
     */
    private static ResourceLocation id(String text) {
        return text.contains(":") ? new ResourceLocation(text) : new ResourceLocation(MHWarfare.MOD_ID, text);
    }

    private static String describe(ItemStack stack) {
        ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return stack.m_41619_() ? "empty" : stack.m_41613_() + " " + key
                + (stack.m_41783_() != null ? " " + stack.m_41783_() : "");
    }

    private static String label(Entity e) {
        ResourceLocation type = EntityType.m_20613_(e.m_6095_());
        String health = e instanceof LivingEntity living ? " health " + living.m_21223_()
                : e instanceof net.minecraft.world.entity.item.ItemEntity item ? " " + describe(item.m_32055_()) : "";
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
