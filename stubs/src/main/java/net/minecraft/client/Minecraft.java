// Stand-in for net.minecraft.client.Minecraft (the client side of the in-process game: player, level, screen,
// options, key handling). Implements the mod's accessor mixin MinecraftAccessor, as Mixin makes it do at load.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.vallavia.mhwarfare.modules.drones.mixin.MinecraftAccessor;

public class Minecraft implements MinecraftAccessor {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public MultiPlayerGameMode f_91072_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final net.minecraftforge.client.gui.overlay.ForgeGui f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final File f_91069_;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private ResourceManager resourceManager;
    private RenderTarget mainRenderTarget;
    private LevelRenderer levelRenderer;
    private Entity cameraEntity;
    private boolean paused;
    private boolean windowActive = true;
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /**
     * Builds an instance on "." when none exists, unlike the game, which just returns the one made
     * at startup.
     */
    public static Minecraft m_91087_() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    public ClientPacketListener m_91403_() { return f_91074_ == null ? null : f_91074_.f_108617_; }
    public SoundManager m_91106_() { return soundManager; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public TextureManager m_91097_() { return textureManager; }
    public ResourceManager m_91098_() { return resourceManager; }
    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }
    public Window m_91268_() { return window; }
    /**
     * Always null here, where the game hands back its active profiler.
     */
    public ProfilerFiller m_91307_() { return null; }
    public boolean m_91302_() { return windowActive; }
    public boolean m_91104_() { return paused; }
    /**
     * A fixed 1.0 here; the game returns the current partial tick.
     */
    public float m_91296_() { return 1.0F; }

    public RenderTarget m_91385_() {
        if (mainRenderTarget == null) mainRenderTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_);
        return mainRenderTarget;
    }

    public LevelRenderer levelRenderer() {
        if (levelRenderer == null) levelRenderer = new LevelRenderer(this, entityRenderDispatcher, blockEntityRenderDispatcher, renderBuffers);
        return levelRenderer;
    }

    /**
     * Falls back to the player when no camera entity is set; the game returns its own field
     * unchanged.
     */
    public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    public void m_91118_(Entity entity) { this.cameraEntity = entity; }

    /**
     * A null screen stays null here, whereas the game opens a title or death screen when there is
     * no level or the player is dead.
     */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (old != null && screen != old) old.m_7861_();
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    /** One client tick: queued tasks, the screen, key mappings (use/attack fire InteractionKeyMappingTriggered), the game renderer, sounds. */
    public void m_91398_() {
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) break;
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91080_ == null && f_91074_ != null) m_91277_();
        f_91063_.m_109148_();
        soundManager.m_120389_(false);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.END));
    }

    private void m_91277_() {
        while (f_91066_.f_92096_.m_90859_()) m_91392_();
        while (f_91066_.f_92095_.m_90859_()) m_91386_();
        // Pick-block only posts the Forge event here; nothing runs after it, cancelled or not.
        while (f_91066_.f_92097_.m_90859_()) {
            InputEvent.InteractionKeyMappingTriggered event =
                    new InputEvent.InteractionKeyMappingTriggered(2, f_91066_.f_92097_, InteractionHand.MAIN_HAND);
            MinecraftForge.EVENT_BUS.post(event);
        }
    }

    public interface InteractionAction {
        void run(Minecraft minecraft, InteractionHand hand);
    }

    /** What the vanilla attack / use would do after the Forge event was not cancelled (set by the host). */
    public InteractionAction attackAction;
    public InteractionAction useAction;

    private boolean m_91392_() {
        InputEvent.InteractionKeyMappingTriggered event =
                new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(event);
        if (!event.isCanceled() && attackAction != null) attackAction.run(this, InteractionHand.MAIN_HAND);
        return !event.isCanceled();
    }

    /**
     * The first uncancelled hand goes to useAction and ends the loop, unlike the game, which tries
     * the other hand when the first use does nothing.
     */
    private void m_91386_() {
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event =
                    new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand);
            MinecraftForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return;
            if (useAction != null) {
                useAction.run(this, hand);
                return;
            }
        }
    }

    @Override public RenderTarget mhdrones$getMainRenderTarget() { return m_91385_(); }
    @Override public void mhdrones$setMainRenderTarget(RenderTarget renderTarget) { this.mainRenderTarget = renderTarget; }
    @Override public LevelRenderer mhdrones$getLevelRenderer() { return levelRenderer(); }
    @Override public void mhdrones$setLevelRenderer(LevelRenderer levelRenderer) { this.levelRenderer = levelRenderer; }
}
