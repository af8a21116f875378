// Stand-in for net.minecraft.server.MinecraftServer (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.LogicalSide;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    private int tickCount;
    // The world folder (each level's saved data under data/ and its chunks in chunks.dat); null keeps it in memory.
    private final Path storage;
    // The folder of the world's data packs (<pack>/data/...), read over the mod's own data; null reads the mod's only.
    private final Path datapacks;

    public MinecraftServer(Path storage) {
        this(storage, null);
    }

    public MinecraftServer(Path storage, Path datapacks) {
        this.playerList = new PlayerList(this);
        this.storage = storage;
        this.datapacks = datapacks;
    }

    /** Reads the data packs afresh and runs the reload listeners Forge's AddReloadListenerEvent gathers, as a start and /reload do. */
    public ResourceManager reloadResources() {
        ResourceManager data = ResourceManager.classpath(PackType.SERVER_DATA, datapacks);
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener listener : reload.getListeners()) PreparableReloadListener.reloadNow(listener, data);
        return data;
    }

    /** A level of the world: Forge's LevelEvent.Load once it exists, then its saved chunks read back, as a start does. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        if (storage != null) level.m_8895_().setDirectory(folder(level).resolve("data").toFile());
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        File chunks = storage == null ? null : folder(level).resolve("chunks.dat").toFile();
        if (chunks != null && chunks.isFile()) {
            try {
                level.loadChunks(NbtIo.m_128937_(chunks));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read " + chunks, e);
            }
        }
        return level;
    }

    // The overworld at the world folder's root, other dimensions under dimensions/<namespace>/<path>, as the game lays them out.
    private Path folder(ServerLevel level) {
        ResourceLocation id = level.m_46472_().m_135782_();
        return id.equals(Level.f_46428_.m_135782_()) ? storage : storage.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
    }

    public net.minecraft.world.scores.Scoreboard m_129896_() {
        return scoreboard;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel m_129783_() {
        ServerLevel overworld = levels.get(Level.f_46428_);
        return overworld != null ? overworld : levels.values().stream().findFirst().orElse(null);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void m_5705_(BooleanSupplier hasTime) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, hasTime, this));
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, hasTime));
            level.m_8793_(hasTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, hasTime));
        }
        for (ServerPlayer player : new java.util.ArrayList<>(playerList.m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            if (!player.m_213877_()) player.tickInLevel();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, hasTime, this));
    }

    public void tickServer() {
        m_5705_(() -> true);
    }

    /** Saves every level: Forge's LevelEvent.Save, then its saved data and its chunks written under the world folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
            level.m_8895_().m_78151_();
            if (storage == null) continue;
            try {
                Files.createDirectories(folder(level));
                NbtIo.m_128944_(level.saveChunks(), folder(level).resolve("chunks.dat").toFile());
            } catch (IOException e) {
                throw new UncheckedIOException("cannot write the chunks of " + level, e);
            }
        }
    }

    /** Unloads every level at stop, posting Forge's LevelEvent.Unload for each. */
    public void unloadAll() {
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
    }
}
