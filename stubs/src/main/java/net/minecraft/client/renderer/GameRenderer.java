// Stand-in for net.minecraft.client.renderer.GameRenderer (keeps the main camera; a frame posts Forge's viewport, level
// stage, hand, GUI and screen events in the game's order and renders the level through the LevelRenderer and held items
// through their client extensions; drawing is a no-op). Implements the mod's accessor mixin GameRendererAccessor, as Mixin makes it do at load.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.vallavia.mhwarfare.modules.drones.mixin.GameRendererAccessor;
import org.joml.Matrix4f;

public class GameRenderer implements GameRendererAccessor {
    private final Minecraft minecraft;
    private Camera mainCamera = new Camera();
    private float fovModifier = 1.0F;
    private float oldFovModifier = 1.0F;
    /** What the last frame showed, for the host's `hud` verb: the text drawn by the HUD and the open screen, the camera angles and the field of view. */
    public GuiGraphics lastHud;
    public float lastRoll;
    public double lastFov;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() { return mainCamera; }

    /** The renderer's tick: the field of view modifier eases toward the player's (1.1 while flying). */
    public void m_109148_() {
        oldFovModifier = fovModifier;
        float target = minecraft.m_91288_() instanceof AbstractClientPlayer player && player.m_150110_().f_35935_ ? 1.1F : 1.0F;
        fovModifier = Math.max(0.1F, Math.min(1.5F, fovModifier + (target - fovModifier) * 0.5F));
    }

    /** One frame: the level (with the hands), then the HUD, then the open screen, on the same GuiGraphics as the game's. */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        if (renderLevel && minecraft.f_91073_ != null && minecraft.f_91074_ != null) m_109089_(partialTick, nanoTime, new PoseStack());
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (minecraft.f_91074_ != null && !minecraft.f_91066_.f_92062_) minecraft.f_91065_.m_280421_(graphics, partialTick);
        lastHud = graphics;
        if (minecraft.f_91080_ != null) {
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(minecraft.f_91080_, graphics, -1, -1, partialTick))) {
                minecraft.f_91080_.m_88315_(graphics, -1, -1, partialTick);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.f_91080_, graphics, -1, -1, partialTick));
            }
        }
    }

    public void m_109089_(float partialTick, long finishTimeNano, PoseStack poseStack) {
        if (minecraft.f_91073_ == null) return;
        mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_(), !minecraft.f_91066_.m_92176_().m_90612_(), false, partialTick);
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(this, mainCamera, partialTick,
                minecraft.f_91066_.m_231837_().m_231551_() * (oldFovModifier + (fovModifier - oldFovModifier) * partialTick), true);
        MinecraftForge.EVENT_BUS.post(fov);
        lastFov = fov.getFOV();
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick,
                mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.m_90572_(angles.getYaw(), angles.getPitch());
        lastRoll = angles.getRoll();
        minecraft.levelRenderer().m_109599_(poseStack, partialTick, finishTimeNano, true, mainCamera, this, null, new Matrix4f());
        // The hands in first person, each with Forge's RenderHandEvent (cancelled, that hand is not drawn); a held item
        // takes its client extensions' hand transform (else the game's arm offset) and is drawn through their renderer.
        if (!mainCamera.m_90594_() && mainCamera.m_90592_() instanceof LocalPlayer player && !minecraft.f_91066_.f_92062_) {
            for (InteractionHand hand : InteractionHand.values()) {
                PoseStack pose = new PoseStack();
                ItemStack stack = player.m_21120_(hand);
                MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
                if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, LightTexture.m_109885_(15, 15), partialTick,
                        player.m_146909_(), 0.0F, 0.0F, stack)) || stack.m_41619_()) continue;
                HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
                IClientItemExtensions extensions = IClientItemExtensions.of(stack);
                if (!extensions.applyForgeHandTransform(pose, player, arm, stack, partialTick, 0.0F, 0.0F)) {
                    pose.m_252880_(arm == HumanoidArm.RIGHT ? 0.56F : -0.56F, -0.52F, -0.72F);
                }
                extensions.getCustomRenderer().m_108829_(stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, pose, buffers, LightTexture.m_109885_(15, 15), OverlayTexture.f_118083_);
            }
        }
    }

    public static ShaderInstance m_172811_() { return null; }
    public static ShaderInstance m_172817_() { return null; }

    @Override public Camera mhdrones$getMainCamera() { return mainCamera; }
    @Override public void mhdrones$setMainCamera(Camera camera) { this.mainCamera = camera; }
}
