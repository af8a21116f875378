/*
 * Draws a drone assembly screen: a framed panel with a rotatable, zoomable 3D preview of an
 * entity, a column of component slots, a strip of up to five stats, the player inventory grid and
 * status text. Subclasses supply the preview entity, model resource, slot views, stats and status.
 * This class builds the widgets and loads bone anchors in m_7856_, advances rotation inertia in
 * m_181908_, and interpolates and draws everything in m_7286_. The selected component slot is
 * linked to the preview by a Bezier connector that ends at the matching bone's projected screen
 * position, or at a fractional fallback point when no bone is found. Mouse handlers convert
 * coordinates through the responsive layout and share the drag, velocity and selection fields with
 * the renderers.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen.assembly;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * M is the container menu type; its slot list supplies the position of every component slot view,
 * looked up by menuSlotIndex.
 */
public abstract class UniversalDroneAssemblyScreen<M extends AbstractContainerMenu>
        extends ResponsiveContainerScreen<M> {

    /**
     * Preview bay bounds in panel-relative pixels; the centre is (351, 126) before
     * definition.previewYOffset(), and renderDronePreview and projectBone both place the model
     * origin there.
     */
    protected static final int PREVIEW_LEFT = 154;
    protected static final int PREVIEW_TOP = 44;
    protected static final int PREVIEW_RIGHT = 548;
    protected static final int PREVIEW_BOTTOM = 208;

    /**
     * Vertical offsets of the header band, the stats strip and the bottom row of three panels.
     */
    private static final int HEADER_HEIGHT = 36;
    private static final int STATS_TOP = 212;
    private static final int INVENTORY_TOP = 246;

    protected final DroneAssemblyDefinition definition;

    @Nullable
    protected Entity previewEntity;

    /**
     * Current yaw, pitch and zoom; yaw and pitch are copied into the previous fields so frames can
     * interpolate between updates.
     */
    private float previewYaw;
    private float previewPitch;
    private float previewScale;
    /**
     * Degrees per update added after a drag ends; decayed on each m_181908_ call and zeroed once
     * below 0.01.
     */
    private float yawVelocity;
    private float pitchVelocity;

    private boolean draggingPreview;
    private boolean autoRotate = true;
    private Button resetButton;
    private Button rotateButton;

    /**
     * Angles from the previous update, blended with the current ones by partialTick unless a drag
     * is active.
     */
    private float previousPreviewYaw;
    private float previousPreviewPitch;
    /**
     * Angles actually drawn this frame, stored so projectBone reuses exactly the rotation the
     * entity was rendered with.
     */
    private float renderedPreviewYaw;
    private float renderedPreviewPitch;
    /**
     * Menu slot index of the selected component; starts at 0 and is reset to the first view's
     * index by selectedSlotView when no view matches.
     */
    private int selectedComponentSlot;

    /**
     * Time of the last preview click, used for the 280 ms double-click reset.
     */
    private long lastPreviewClickMillis;
    /**
     * Maps bone names to model-space anchors; loaded in m_7856_ and emptied in m_7861_.
     */
    private Map<String, Vec3> previewBoneAnchors = Collections.emptyMap();
    /**
     * Last connector end point, recomputed on every frame in renderConnectionLine.
     */
    private float connectorTargetX;
    private float connectorTargetY;

    protected UniversalDroneAssemblyScreen(
            M menu,
            Inventory inventory,
            Component title,
            DroneAssemblyDefinition definition
    ) {
        super(menu, inventory, title);
        this.definition = definition;

        // The panel is drawn by m_7286_ as f_97726_ by f_97727_ (560 by 356), and every other
        // offset in this class assumes these dimensions.
        this.f_97726_ = 560;
        this.f_97727_ = 356;
        this.f_97728_ = 14;
        this.f_97729_ = 8;
        this.f_97730_ = 196;
        this.f_97731_ = 253;

        // Starts from the definition's defaults, with the previous angles equal so the first frame
        // does not interpolate from zero.
        this.previewYaw = definition.defaultYaw();
        this.previewPitch = definition.defaultPitch();
        this.previewScale = definition.defaultScale();
        this.previousPreviewYaw = previewYaw;
        this.previousPreviewPitch = previewPitch;
    }

    /**
     * Called from m_7856_ only when f_96541_ and its f_91073_ are present; it may return null, and
     * the bay then shows the unavailable message instead.
     */
    protected abstract Entity createPreviewEntity();

    /**
     * Builds the reset and rotation buttons, lets subclasses add widgets, then loads the bone
     * anchors and creates the preview entity.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        resetButton = m_142416_(new WorkshopButton(
                f_97735_ + PREVIEW_RIGHT - 72,
                f_97736_ + PREVIEW_TOP + 7,
                62,
                18,
                Component.m_237115_("screen.mhwarfare.assembly.reset_view"),
                button -> resetPreviewView(),
                definition.accentColor()
        ));

        rotateButton = m_142416_(new WorkshopButton(
                f_97735_ + PREVIEW_RIGHT - 162,
                f_97736_ + PREVIEW_TOP + 7,
                86,
                18,
                rotationLabel(),
                button -> {
                    // Flips auto-rotation and relabels the same button so its text follows the
                    // state.
                    autoRotate = !autoRotate;
                    button.m_93666_(rotationLabel());
                },
                definition.accentColor()
        ));

        addPlatformWidgets();

        // Without a client or f_91073_, the preview stays null and the anchors stay empty.
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            previewBoneAnchors = DroneModelBoneAnchors.load(f_96541_, getPreviewModelResource());
            previewEntity = createPreviewEntity();

            if (previewEntity != null) {
                // The new entity is prepared and passed through updatePreviewEntity once right
                // away, so the first frame draws it already updated.
                previewEntity.m_20242_(true);
                previewEntity.m_20334_(0.0, 0.0, 0.0);
                updatePreviewEntity(previewEntity);
            }
        }
    }

    /**
     * Hook for subclasses to add more widgets after the two view buttons; it does nothing by
     * default.
     */
    protected void addPlatformWidgets() {
    }

    /**
     * Advances the preview one step: updates and ages the entity, snapshots the previous angles
     * for interpolation, then applies inertia unless a drag is in progress.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();

        if (previewEntity != null) {
            updatePreviewEntity(previewEntity);
            previewEntity.f_19797_++;
        }

        // This must come before the angle update so m_7286_ blends from the old angles to the new
        // ones over partialTick.
        previousPreviewYaw = previewYaw;
        previousPreviewPitch = previewPitch;

        if (!draggingPreview) {
            // Auto-rotation adds 0.12 degrees per step on top of any leftover velocity; pitch
            // stays between -35 and 58 degrees.
            previewYaw = Mth.m_14177_(previewYaw + yawVelocity + (autoRotate ? 0.12F : 0.0F));
            previewPitch = Mth.m_14036_(previewPitch + pitchVelocity, -35.0F, 58.0F);
            // Yaw keeps 90% of its velocity per step and pitch keeps 86%. Example: a 10 px drag
            // leaves yawVelocity at 10 × 1.15 × 0.42 = 4.83, which falls below 0.01 after about 59
            // steps and is then zeroed.
            yawVelocity *= 0.90F;
            pitchVelocity *= 0.86F;

            if (Math.abs(yawVelocity) < 0.01F) {
                yawVelocity = 0.0F;
            }

            if (Math.abs(pitchVelocity) < 0.01F) {
                pitchVelocity = 0.0F;
            }
        }
    }

    protected abstract void updatePreviewEntity(Entity entity);

    protected abstract ResourceLocation getPreviewModelResource();

    /**
     * These model-space adjustments are read only by projectBone, so that the connector matches
     * how the subclass renders its model: a scale, a vertical offset in blocks, and an extra
     * connector shift in blocks.
     */
    protected float getPreviewModelRenderScale() {
        return 1.0F;
    }

    protected float getPreviewModelYOffsetBlocks() {
        return 0.0F;
    }

    protected float getPreviewConnectorVerticalCorrectionBlocks() {
        return 0.0F;
    }

    /**
     * Views are tied to menu slots by menuSlotIndex; an index outside the slot list is skipped
     * when the views are drawn and hit-tested.
     */
    protected abstract List<DroneAssemblySlotView> getComponentSlotViews();

    protected abstract List<DroneAssemblyStat> getEngineeringStats();

    protected abstract DroneAssemblyStatus getAssemblyStatus();

    /**
     * Draws the background in layer order: shadow, frame and header, component column, preview bay
     * with the entity, slot rows, connector, stats, the lower panels, inventory frames and
     * telemetry. The connector comes after the slot rows so it sits on top of them.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        int accent = opaque(definition.accentColor());

        // During a drag the angles are used as they are, because m_7979_ already sets the previous
        // angles equal to the current ones; otherwise they are blended between the last two steps.
        renderedPreviewYaw = draggingPreview
                ? previewYaw
                : Mth.m_14189_(partialTick, previousPreviewYaw, previewYaw);
        renderedPreviewPitch = draggingPreview
                ? previewPitch
                : Mth.m_14179_(partialTick, previousPreviewPitch, previewPitch);

        RenderSystem.enableBlend();
        // A dark rectangle 3 px wider on each side and shifted 4 px down acts as a drop shadow
        // behind the frame.
        g.m_280509_(x - 3, y + 4, x + f_97726_ + 3, y + f_97727_ + 4, 0x66000000);

        panel(g, x, y, f_97726_, f_97727_, 0xFF10171D, 0xFF40525C);
        g.m_280509_(x + 1, y + 1, x + f_97726_ - 1, y + HEADER_HEIGHT, 0xFF1B2932);
        g.m_280509_(x + 12, y + 10, x + 15, y + 27, accent);
        g.m_280509_(x + 12, y + 35, x + f_97726_ - 12, y + 36, 0xFF34464F);

        panel(g, x + 12, y + PREVIEW_TOP, 134, 164, 0xFF151F27, 0xFF2B3B46);
        fitText(g, Component.m_237115_("screen.mhwarfare.assembly.components"), x + 20, y + 51, 116, 0xFF8FA5B2);

        renderPreviewBay(g, partialTick, accent);
        renderComponentSlots(g, mouseX, mouseY, accent);
        renderConnectionLine(g, accent);
        renderStatsStrip(g, accent);

        panel(g, x + 12, y + INVENTORY_TOP, 172, 94, 0xFF151F27, 0xFF2B3B46);
        panel(g, x + 190, y + INVENTORY_TOP, 174, 94, 0xFF111A21, 0xFF2B3B46);
        panel(g, x + 370, y + INVENTORY_TOP, 178, 94, 0xFF151F27, 0xFF2B3B46);

        fitText(g, Component.m_237115_("container.inventory"), x + 196, y + INVENTORY_TOP + 5, 158, 0xFF8FA5B2);
        renderInventorySlots(g);
        renderDecorativeTelemetry(g, accent);

        g.m_280509_(x + 12, y + 347, x + f_97726_ - 12, y + 348, 0xFF2B3B46);
    }

    /**
     * Draws the bay backdrop, a 24 px grid, a title band and corner marks, then the entity, then
     * the footer with the zoom percentage.
     */
    private void renderPreviewBay(GuiGraphics g, float partialTick, int accent) {
        int x = f_97735_ + PREVIEW_LEFT;
        int y = f_97736_ + PREVIEW_TOP;
        int right = f_97735_ + PREVIEW_RIGHT;
        int bottom = f_97736_ + PREVIEW_BOTTOM;

        g.m_280024_(x, y, right, bottom, 0xFF111F29, 0xFF080F15);
        // Vertical grid lines start 16 px in and horizontal ones 38 px down; both stop above the
        // 17 px footer.
        for (int gx = x + 16; gx < right; gx += 24) g.m_280509_(gx, y + 30, gx + 1, bottom - 17, 0x152F5968);
        for (int gy = y + 38; gy < bottom - 17; gy += 24) g.m_280509_(x + 1, gy, right - 1, gy + 1, 0x152F5968);

        border(g, x, y, right - x, bottom - y, 0xFF3A505E);
        g.m_280509_(x + 1, y + 1, right - 1, y + 29, 0xFF192932);
        fitText(g, Component.m_237115_("screen.mhwarfare.assembly.model_view"), x + 10, y + 11, 140, 0xFFB5C8D2);
        corner(g, x + 5, bottom - 20, 9, accent, true, false);
        corner(g, right - 6, bottom - 20, 9, accent, false, false);

        renderDronePreview(g, partialTick);

        // The footer is pushed 400 units forward so it covers the entity, which is drawn at depth
        // 210 with depth testing on.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);

        g.m_280509_(x + 1, bottom - 17, right - 1, bottom - 1, 0xEF14222B);
        fitText(g, Component.m_237115_("screen.mhwarfare.assembly.view_hint"), x + 10, bottom - 12, 280, 0xFF8FA5B2);
        // Zoom is shown relative to the default scale: a previewScale 1.5 times the default prints
        // 150%.
        g.m_280056_(f_96547_,
                Math.round(previewScale / definition.defaultScale() * 100.0F) + "%",
                right - 38, bottom - 12, accent, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Renders the entity centred at (f_97735_ + 351, f_97736_ + 126 + previewYOffset), clipped to
     * the bay between the title band and the footer. The pose is moved to depth 210, scaled with a
     * negated Z, turned 180 degrees, then rotated by pitch and by yaw; projectBone repeats this
     * order so the connector lands on the same point.
     */
    private void renderDronePreview(GuiGraphics g, float partialTick) {
        if (previewEntity == null) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.mhwarfare.assembly.preview_unavailable"),
                    f_97735_ + 351, f_97736_ + 126, 0xFFFF7777);
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack pose = g.m_280168_();
        int previewCenterX = f_97735_ + (PREVIEW_LEFT + PREVIEW_RIGHT) / 2;
        int previewCenterY = f_97736_
                + (PREVIEW_TOP + PREVIEW_BOTTOM) / 2
                + definition.previewYOffset();

        enableResponsiveScissor(g,
                f_97735_ + PREVIEW_LEFT + 2,
                f_97736_ + PREVIEW_TOP + 30,
                f_97735_ + PREVIEW_RIGHT - 2,
                f_97736_ + PREVIEW_BOTTOM - 18
        );

        pose.m_85836_();
        pose.m_252880_(previewCenterX, previewCenterY, 210.0F);
        pose.m_85841_(previewScale, previewScale, -previewScale);
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(renderedPreviewPitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(renderedPreviewYaw));

        // A dispatcher flag is switched off for this draw. The finally block switches it back,
        // pops the pose and undoes the depth and clip state even if rendering throws, so later
        // frames do not inherit any of it.
        dispatcher.m_114468_(false);
        RenderSystem.enableDepthTest();

        try {
            dispatcher.m_114384_(
                    previewEntity,
                    0.0,
                    0.0,
                    0.0,
                    0.0F,
                    partialTick,
                    pose,
                    buffers,
                    LightTexture.f_228491_
            );
            buffers.m_109911_();
        } finally {
            dispatcher.m_114468_(true);
            pose.m_85849_();
            RenderSystem.disableDepthTest();
            g.m_280618_();
        }
    }

    /**
     * Draws one box for each valid component view at its menu slot's position. With six or fewer
     * views, each box also gets a 124×24 label row showing name and state; with more views only
     * the boxes are drawn, which matches the narrower hit area in hoveredComponentSlot.
     */
    private void renderComponentSlots(GuiGraphics g, int mouseX, int mouseY, int accent) {
        List<DroneAssemblySlotView> slots = getComponentSlotViews();

        for (DroneAssemblySlotView view : slots) {
            if (view.menuSlotIndex() < 0 || view.menuSlotIndex() >= f_97732_.f_38839_.size()) {
                continue;
            }

            Slot slot = f_97732_.f_38839_.get(view.menuSlotIndex());
            int slotX = f_97735_ + slot.f_40220_;
            int slotY = f_97736_ + slot.f_40221_;
            boolean selected = selectedComponentSlot == view.menuSlotIndex();
            // The hover region is the 16 px slot plus a 3 px margin on every side, so x runs from
            // slotX - 3 to slotX + 18.
            boolean hovered = mouseX >= slotX - 3 && mouseX < slotX + 19
                    && mouseY >= slotY - 3 && mouseY < slotY + 19;
            int color = slotColor(view);

            if (slots.size() <= 6) {
                int rowX = f_97735_ + 17;
                int rowY = slotY - 4;
                panel(g, rowX, rowY, 124, 24,
                        selected ? 0xFF263B45 : 0xFF1A2831,
                        selected ? mix(accent, 0xFF1A2831, 0.45F) : 0xFF30424D);
                g.m_280509_(rowX, rowY, rowX + 2, rowY + 24, color);
                fitText(g, view.fullLabel(), slotX + 24, slotY - 1, 92,
                        view.enabled() ? 0xFFDCE7ED : 0xFF788B97);
                fitText(g, slotState(view), slotX + 24, slotY + 10, 92, color);
            }

            panel(g, slotX - 2, slotY - 2, 20, 20, 0xFF0A1218, hovered ? 0xFFFFFFFF : color);
            g.m_280509_(slotX, slotY, slotX + 16, slotY + 16, 0xFF20313C);
            if (!view.installed()) {
                // An empty slot shows + when enabled and × when locked; an installed slot shows no
                // marker.
                g.m_280137_(f_96547_, view.enabled() ? "+" : "×", slotX + 8, slotY + 4, color);
            }
        }

        // The hint sits below the rows at 26 px per view: three views put it at f_97736_ + 156.
        if (slots.size() <= 4) {
            int hintY = f_97736_ + 78 + slots.size() * 26;
            fitText(g, Component.m_237115_("screen.mhwarfare.assembly.slot_hint"),
                    f_97735_ + 20, hintY, 116, 0xFF738C9B);
        }
    }

    /**
     * Links the selected slot to its bone in the preview with a shadowed Bezier curve and a small
     * square at the end.
     */
    private void renderConnectionLine(GuiGraphics g, int accent) {
        DroneAssemblySlotView selected = selectedSlotView();
        if (selected == null || selected.menuSlotIndex() >= f_97732_.f_38839_.size()) {
            return;
        }

        Slot slot = f_97732_.f_38839_.get(selected.menuSlotIndex());
        float startX = f_97735_ + slot.f_40220_ + 8.0F;
        float startY = f_97736_ + slot.f_40221_ + 8.0F;
        // Slots left of the bay centre (x 351) start the curve at their right edge and bend it
        // rightward; all others start 3 px left of the slot and bend it leftward.
        boolean slotOnLeft = startX < f_97735_ + 351.0F;
        float direction = slotOnLeft ? 1.0F : -1.0F;

        startX = f_97735_ + slot.f_40220_ + (slotOnLeft ? 19.0F : -3.0F);

        ProjectedBone projected = projectBone(selected);
        connectorTargetX = projected.x();
        connectorTargetY = projected.y();

        float endX = connectorTargetX;
        float endY = connectorTargetY;
        float distance = (float) Math.hypot(endX - startX, endY - startY);
        // Control handles grow with distance but stay within 30 to 82 px. A 150 px gap gives 51 px
        // at the start and 51 × 0.72 ≈ 36.7 px at the end.
        float handle = Mth.m_14036_(distance * 0.34F, 30.0F, 82.0F);

        float control1X = startX + direction * handle;
        float control1Y = startY;
        float control2X = endX - direction * handle * 0.72F;
        float control2Y = endY;

        // Curves that reach a resolved bone are drawn more opaque (0xD8) than fallback curves
        // (0x92).
        int baseAlpha = projected.exactBone() ? 0xD8 : 0x92;
        int lineColor = withAlpha(accent, baseAlpha);
        int shadowColor = 0x99000000;

        // The shadow goes first at thickness 3, then the 1 px line is drawn over it.
        drawBezier(g, startX, startY, control1X, control1Y, control2X, control2Y, endX, endY, shadowColor, 3);
        drawBezier(g, startX, startY, control1X, control1Y, control2X, control2Y, endX, endY, lineColor, 1);

        int targetX = Math.round(endX);
        int targetY = Math.round(endY);
        g.m_280509_(targetX - 3, targetY - 3, targetX + 4, targetY + 4, 0xFF101C24);
        border(g, targetX - 3, targetY - 3, 7, 7, withAlpha(accent, 0xC0));
    }

    /**
     * Screen position of a connector target; exactBone is false when the fallback position was
     * used.
     */
    private record ProjectedBone(float x, float y, float depth, boolean exactBone) {
    }

    /**
     * Rebuilds the preview pose without the depth offset, then applies the model's Y offset, its
     * scale, a 180 degree yaw turn, an X mirror and a 1/16 scale, and transforms the anchor
     * through the result. The screen point is then clamped to 7 px inside the preview bounds, so
     * the connector end cannot leave the bay.
     */
    private ProjectedBone projectBone(DroneAssemblySlotView selected) {
        Vec3 modelAnchor = DroneModelBoneAnchors.resolve(
                previewBoneAnchors,
                selected.previewBoneName()
        );
        if (modelAnchor == null) return fallbackProjection(selected);

        int previewCenterX = f_97735_ + (PREVIEW_LEFT + PREVIEW_RIGHT) / 2;
        int previewCenterY = f_97736_
                + (PREVIEW_TOP + PREVIEW_BOTTOM) / 2
                + definition.previewYOffset();
        PoseStack projection = new PoseStack();
        projection.m_252880_(previewCenterX, previewCenterY, 0.0F);
        projection.m_85841_(previewScale, previewScale, -previewScale);
        projection.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        projection.m_252781_(Axis.f_252529_.m_252977_(renderedPreviewPitch));
        projection.m_252781_(Axis.f_252436_.m_252977_(renderedPreviewYaw));
        projection.m_252880_(0.0F, getPreviewModelYOffsetBlocks(), 0.0F);
        float modelScale = getPreviewModelRenderScale();
        projection.m_85841_(modelScale, modelScale, modelScale);
        projection.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        projection.m_85841_(-1.0F, 1.0F, 1.0F);
        projection.m_85841_(0.0625F, 0.0625F, 0.0625F);

        Matrix4f matrix = projection.m_85850_().m_252922_();
        Vector4f point = new Vector4f(
                (float) modelAnchor.f_82479_,
                (float) modelAnchor.f_82480_,
                (float) modelAnchor.f_82481_,
                1.0F
        );
        matrix.transform(point);

        // The correction is given in blocks, so it is multiplied by both scales to turn it into
        // screen pixels.
        float connectorY = point.y + getPreviewConnectorVerticalCorrectionBlocks()
                * previewScale * modelScale;
        float clippedX = Mth.m_14036_(
                point.x,
                f_97735_ + PREVIEW_LEFT + 7.0F,
                f_97735_ + PREVIEW_RIGHT - 7.0F
        );
        float clippedY = Mth.m_14036_(
                connectorY,
                f_97736_ + PREVIEW_TOP + 7.0F,
                f_97736_ + PREVIEW_BOTTOM - 7.0F
        );
        return new ProjectedBone(clippedX, clippedY, point.z, true);
    }

    /**
     * Places the point by the view's fractional anchor across the whole bay: an anchor of (0.5,
     * 0.5) gives (f_97735_ + 351, f_97736_ + 126).
     */
    private ProjectedBone fallbackProjection(DroneAssemblySlotView selected) {
        float x = f_97735_ + PREVIEW_LEFT + (PREVIEW_RIGHT - PREVIEW_LEFT) * selected.previewAnchorX();
        float y = f_97736_ + PREVIEW_TOP + (PREVIEW_BOTTOM - PREVIEW_TOP) * selected.previewAnchorY();
        return new ProjectedBone(x, y, 0.0F, false);
    }

    /**
     * Approximates the cubic curve with 42 straight segments, each drawn with drawLine from the
     * previous rounded point to the next.
     */
    private static void drawBezier(
            GuiGraphics g,
            float p0x,
            float p0y,
            float p1x,
            float p1y,
            float p2x,
            float p2y,
            float p3x,
            float p3y,
            int color,
            int thickness
    ) {
        float lastX = p0x;
        float lastY = p0y;
        int segments = 42;

        for (int i = 1; i <= segments; i++) {
            float t = i / (float) segments;
            float x = cubic(p0x, p1x, p2x, p3x, t);
            float y = cubic(p0y, p1y, p2y, p3y, t);
            drawLine(g, Math.round(lastX), Math.round(lastY), Math.round(x), Math.round(y), color, thickness);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Computes the Bernstein form of a cubic Bezier coordinate; at t = 0.5 it yields (p0 + 3p1 +
     * 3p2 + p3) / 8.
     */
    private static float cubic(float p0, float p1, float p2, float p3, float t) {
        float inverse = 1.0F - t;
        return inverse * inverse * inverse * p0
                + 3.0F * inverse * inverse * t * p1
                + 3.0F * inverse * t * t * p2
                + t * t * t * p3;
    }

    /**
     * Walks the line one pixel at a time by comparing twice the error term with dx and dy,
     * stamping a square at each point. Thickness 3 gives radius 1 and a 3×3 stamp; thickness 1 or
     * less gives single pixels. It returns only after stamping the end point, so both ends are
     * included.
     */
    private static void drawLine(
            GuiGraphics g,
            int x0,
            int y0,
            int x1,
            int y1,
            int color,
            int thickness
    ) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        int radius = Math.max(0, thickness - 1) / 2;

        while (true) {
            g.m_280509_(x0 - radius, y0 - radius, x0 + radius + 1, y0 + radius + 1, color);
            if (x0 == x1 && y0 == y1) return;

            int doubled = error * 2;
            if (doubled >= dy) {
                error += dy;
                x0 += sx;
            }
            if (doubled <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Shows at most five stats across 536 px: three stats get 178 px cells, each drawn 174 px wide
     * with 155 px left for text.
     */
    private void renderStatsStrip(GuiGraphics g, int accent) {
        List<DroneAssemblyStat> stats = getEngineeringStats();
        int count = Math.min(5, stats.size());
        if (count == 0) return;

        int cellWidth = 536 / count;

        for (int index = 0; index < count; index++) {
            DroneAssemblyStat stat = stats.get(index);
            int x = f_97735_ + 12 + index * cellWidth;
            int y = f_97736_ + STATS_TOP;
            int valueAccent = stat.color();
            panel(g, x, y, cellWidth - 4, 30, 0xFF1A2832, 0xFF2E424D);
            g.m_280509_(x + 7, y + 7, x + 9, y + 23, withAlpha(accent, 0x90));
            fitText(g, stat.label(), x + 15, y + 5, cellWidth - 23, 0xFF879FAB);
            fitText(g, stat.value(), x + 15, y + 17, cellWidth - 23, valueAccent);
        }
    }

    /**
     * Draws 27 slot frames in three rows of nine starting at INVENTORY_TOP + 18, then nine more at
     * INVENTORY_TOP + 76, which is 4 px below the third row.
     */
    private void renderInventorySlots(GuiGraphics g) {
        int startX = f_97735_ + 196;
        int startY = f_97736_ + INVENTORY_TOP + 18;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                inventorySlot(g, startX + column * 18, startY + row * 18);
            }
        }

        for (int column = 0; column < 9; column++) {
            inventorySlot(g, startX + column * 18, f_97736_ + INVENTORY_TOP + 76);
        }
    }

    /**
     * Fills the left panel with the selected slot's name and state, and the right panel with the
     * status and the installed count. The required count covers enabled views, and the installed
     * count covers enabled views that are installed, so locked views affect neither.
     */
    private void renderDecorativeTelemetry(GuiGraphics g, int accent) {
        DroneAssemblyStatus status = getAssemblyStatus();
        DroneAssemblySlotView selected = selectedSlotView();

        int x = f_97735_ + 20;
        fitText(g, Component.m_237115_("screen.mhwarfare.assembly.selected"),
                x, f_97736_ + INVENTORY_TOP + 8, 154, 0xFF8FA5B2);

        if (selected != null) {
            fitText(g, selected.fullLabel(),
                    x, f_97736_ + INVENTORY_TOP + 25, 154, 0xFFE1EAF0);
            fitText(g, slotState(selected),
                    x, f_97736_ + INVENTORY_TOP + 41, 154, slotColor(selected));
        }

        fitText(g, Component.m_237115_("screen.mhwarfare.assembly.transfer_hint"),
                x, f_97736_ + INVENTORY_TOP + 68, 154, 0xFF849EAC);

        x = f_97735_ + 380;
        fitText(g, Component.m_237115_("screen.mhwarfare.assembly.status"),
                x, f_97736_ + INVENTORY_TOP + 8, 158, 0xFF8FA5B2);

        g.m_280509_(x, f_97736_ + INVENTORY_TOP + 27,
                x + 4, f_97736_ + INVENTORY_TOP + 41, status.color());
        fitText(g, status.text(), x + 11, f_97736_ + INVENTORY_TOP + 30, 147, status.color());

        List<DroneAssemblySlotView> slots = getComponentSlotViews();
        long required = slots.stream().filter(DroneAssemblySlotView::enabled).count();
        long installed = slots.stream().filter(s -> s.enabled() && s.installed()).count();
        fitText(g, Component.m_237110_("screen.mhwarfare.assembly.installed_count", installed, required),
                x, f_97736_ + INVENTORY_TOP + 51, 158, 0xFFB8CCD7);
    }

    /**
     * Draws the header texts; unlike m_7286_, these positions are not offset by f_97735_ and
     * f_97736_.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        fitText(g, definition.platformName(), 23, 9, 255, 0xFFF0F5F7);
        fitText(g, definition.platformClass(), 23, 22, 310, 0xFF8FA5B2);
        fitText(g, Component.m_237115_("screen.mhwarfare.assembly.terminal"),
                385, 15, 158, definition.accentColor());
    }

    /**
     * m_280273_ is drawn before delegating so it sits underneath the panel.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Shows the slot name as a tooltip only over an empty component slot, and only while the
     * menu's m_142621_() is empty.
     */
    @Override
    protected void renderResponsiveOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        DroneAssemblySlotView hovered = hoveredComponentSlot(mouseX, mouseY);
        if (hovered != null && f_97732_.m_142621_().m_41619_()) {
            Slot slot = f_97732_.f_38839_.get(hovered.menuSlotIndex());
            if (!slot.m_6657_()) {
                g.m_280557_(f_96547_, hovered.fullLabel(), mouseX, mouseY);
            }
        }
    }

    /**
     * Converts the pointer through the responsive layout and lets the two view buttons take their
     * clicks first. It then handles preview drag and double-click, and finally component
     * selection.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double layoutMouseX = responsiveMouseX(mouseX);
        double layoutMouseY = responsiveMouseY(mouseY);

        if ((resetButton != null && resetButton.m_5953_(layoutMouseX, layoutMouseY))
                || (rotateButton != null && rotateButton.m_5953_(layoutMouseX, layoutMouseY))) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        if (button == 0 && isMouseOverPreview(layoutMouseX, layoutMouseY) && f_97732_.m_142621_().m_41619_()) {
            long now = Util.m_137550_();
            // Two left clicks within 280 ms reset the view; clearing the timestamp stops a third
            // click from counting as another double click.
            if (now - lastPreviewClickMillis <= 280L) {
                resetPreviewView();
                lastPreviewClickMillis = 0L;
                return true;
            }
            lastPreviewClickMillis = now;
            // Starting a drag cancels any inertia so the model follows the pointer directly.
            draggingPreview = true;
            yawVelocity = 0.0F;
            pitchVelocity = 0.0F;
            return true;
        }

        DroneAssemblySlotView clicked = hoveredComponentSlot(layoutMouseX, layoutMouseY);
        if (clicked != null) {
            selectedComponentSlot = clicked.menuSlotIndex();
            Slot slot = f_97732_.f_38839_.get(clicked.menuSlotIndex());
            // A click on the label area, 19 px or more right of the slot, only selects; a click on
            // the slot box itself also reaches the base handler.
            if (layoutMouseX >= f_97735_ + slot.f_40220_ + 19) {
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While dragging, horizontal movement turns yaw by 1.15 degrees per pixel and vertical
     * movement tilts pitch by -0.78, clamped to -35..58. Setting the previous angles equal to the
     * current ones keeps interpolation from lagging, and a share of each step is stored as
     * velocity for inertia after release.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingPreview) {
            float responsiveDragX = (float) responsiveMouseDelta(dragX);
            float responsiveDragY = (float) responsiveMouseDelta(dragY);
            float yawDelta = responsiveDragX * 1.15F;
            float pitchDelta = -responsiveDragY * 0.78F;
            previewYaw = Mth.m_14177_(previewYaw + yawDelta);
            previewPitch = Mth.m_14036_(previewPitch + pitchDelta, -35.0F, 58.0F);
            previousPreviewYaw = previewYaw;
            previousPreviewPitch = previewPitch;
            yawVelocity = yawDelta * 0.42F;
            pitchVelocity = pitchDelta * 0.30F;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends a preview drag; m_181908_ then continues the inertia from the last drag step.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingPreview) {
            draggingPreview = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Scrolling over the preview zooms by 1.6 per unit of delta within the definition's limits and
     * consumes the event.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double layoutMouseX = responsiveMouseX(mouseX);
        double layoutMouseY = responsiveMouseY(mouseY);

        if (isMouseOverPreview(layoutMouseX, layoutMouseY)) {
            previewScale = Mth.m_14036_(previewScale + (float) delta * 1.60F,
                    definition.minimumScale(), definition.maximumScale());
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Sends the id together with the menu's f_38840_ through f_96541_.f_91072_; it does nothing if
     * either one is missing.
     */
    protected final void sendMenuButton(int id) {
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        }
    }

    /**
     * Also clears inertia so the view does not drift away from the defaults after a reset.
     */
    protected final void resetPreviewView() {
        previewYaw = definition.defaultYaw();
        previewPitch = definition.defaultPitch();
        previewScale = definition.defaultScale();
        previousPreviewYaw = previewYaw;
        previousPreviewPitch = previewPitch;
        yawVelocity = 0.0F;
        pitchVelocity = 0.0F;
    }

    /**
     * Covers the same vertical range the entity is clipped to (below the 30 px title band, above
     * the 18 px footer), but spans the full bay width.
     */
    private boolean isMouseOverPreview(double mouseX, double mouseY) {
        return mouseX >= f_97735_ + PREVIEW_LEFT && mouseX < f_97735_ + PREVIEW_RIGHT
                && mouseY >= f_97736_ + PREVIEW_TOP + 30 && mouseY < f_97736_ + PREVIEW_BOTTOM - 18;
    }

    /**
     * Uses the 124 px label row as the hit width when there are six or fewer views, matching what
     * renderComponentSlots draws. Returns the first view hit in list order, or null.
     */
    @Nullable
    private DroneAssemblySlotView hoveredComponentSlot(double mouseX, double mouseY) {
        for (DroneAssemblySlotView view : getComponentSlotViews()) {
            if (view.menuSlotIndex() < 0 || view.menuSlotIndex() >= f_97732_.f_38839_.size()) {
                continue;
            }
            Slot slot = f_97732_.f_38839_.get(view.menuSlotIndex());
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            int hitRight = getComponentSlotViews().size() <= 6
                    ? f_97735_ + 17 + 124
                    : x + 19;
            if (mouseX >= x - 3 && mouseX < hitRight && mouseY >= y - 3 && mouseY < y + 19) {
                return view;
            }
        }
        return null;
    }

    @Nullable
    private DroneAssemblySlotView selectedSlotView() {
        List<DroneAssemblySlotView> slots = getComponentSlotViews();
        if (slots.isEmpty()) return null;
        for (DroneAssemblySlotView view : slots) {
            if (view.menuSlotIndex() == selectedComponentSlot) return view;
        }
        selectedComponentSlot = slots.get(0).menuSlotIndex();
        return slots.get(0);
    }

    /**
     * Clears the drag, the preview entity and the anchors; m_7856_ creates them again if it runs
     * again.
     */
    @Override
    public void m_7861_() {
        draggingPreview = false;
        previewEntity = null;
        previewBoneAnchors = Collections.emptyMap();
        super.m_7861_();
    }

    private Component rotationLabel() {
        return Component.m_237115_(autoRotate
                ? "screen.mhwarfare.assembly.rotation_on"
                : "screen.mhwarfare.assembly.rotation_off");
    }

    private static int slotColor(DroneAssemblySlotView view) {
        if (!view.enabled()) return 0xFF70828D;
        if (view.installed()) return 0xFF71D5AF;
        return view.required() ? 0xFFF19982 : 0xFFE3C47B;
    }

    private static Component slotState(DroneAssemblySlotView view) {
        if (!view.enabled()) return Component.m_237115_("screen.mhwarfare.assembly.slot_locked");
        if (view.installed()) return Component.m_237115_("screen.mhwarfare.assembly.slot_installed");
        return view.required()
                ? Component.m_237115_("screen.mhwarfare.assembly.slot_required")
                : Component.m_237115_("screen.mhwarfare.assembly.slot_optional");
    }

    /**
     * Text wider than width is cut to width minus the ellipsis width, and the ellipsis is appended
     * so the result stays within width.
     */
    private void fitText(GuiGraphics g, Component text, int x, int y, int width, int color) {
        String value = text.getString();
        if (f_96547_.m_92895_(value) > width) {
            value = f_96547_.m_92834_(value, Math.max(0, width - f_96547_.m_92895_("…"))) + "…";
        }
        g.m_280056_(f_96547_, value, x, y, color, false);
    }

    private static void inventorySlot(GuiGraphics g, int x, int y) {
        g.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF05080A);
        g.m_280509_(x, y, x + 16, y + 16, 0xFF27323A);
        g.m_280509_(x + 1, y + 1, x + 15, y + 2, 0xFF35434D);
    }

    private static void panel(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        g.m_280509_(x, y, x + w, y + h, fill);
        border(g, x, y, w, h, border);
    }

    private static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Draws an L of two 2 px bars meeting at (x, y); left and top choose which way each bar
     * extends.
     */
    private static void corner(GuiGraphics g, int x, int y, int length, int color,
            boolean left, boolean top) {
        int horizontalStart = left ? x : x - length;
        int verticalStart = top ? y : y - length;
        g.m_280509_(horizontalStart, y, horizontalStart + length, y + 2, color);
        g.m_280509_(x, verticalStart, x + 2, verticalStart + length, color);
    }

    private static void horizontal(GuiGraphics g, int x1, int x2, int y, int color) {
        g.m_280509_(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    private static void vertical(GuiGraphics g, int x, int y1, int y2, int color) {
        g.m_280509_(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, color);
    }

    /**
     * Forces full alpha so an accent colour given without an alpha byte still draws.
     */
    private static int opaque(int color) {
        return color | 0xFF000000;
    }

    /**
     * Replaces the alpha byte: withAlpha(0xFF3366CC, 0x90) gives 0x903366CC.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Blends channel by channel, with ratio clamped to 0..1, and returns an opaque colour; a ratio
     * of 0.45 keeps 55% of the first colour.
     */
    private static int mix(int first, int second, float ratio) {
        float amount = Mth.m_14036_(ratio, 0.0F, 1.0F);
        int r = Math.round(((first >> 16) & 0xFF) * (1.0F - amount) + ((second >> 16) & 0xFF) * amount);
        int g = Math.round(((first >> 8) & 0xFF) * (1.0F - amount) + ((second >> 8) & 0xFF) * amount);
        int b = Math.round((first & 0xFF) * (1.0F - amount) + (second & 0xFF) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
