/*
 * Turns map snapshots into GPU textures and draws them as screen quads. It keeps one texture per
 * snapshot in an access-ordered cache of at most 128. A tile is rebuilt when its snapshot's
 * content revision or its sharpening level changes, with at most two rebuilds per frame, a budget
 * that beginFrame restores. rasterize shades each sample from its neighbors' heights and colors,
 * and close frees every texture.
 */
package net.vallavia.mhwarfare.modules.drones.client.groundstation;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;

import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapVisuals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class GroundStationMapTextureCache implements AutoCloseable {
    private static final int MAX_TILES = 128;
    /**
     * Caps how many snapshots are rasterized and uploaded in one frame, spreading the work over
     * frames.
     */
    private static final int UPDATES_PER_FRAME = 2;

    /**
     * Keys are snapshot records whose arrays compare by reference, so each new copy from apply
     * gets its own texture while in-place refreshes reuse the old one.
     */
    private final LinkedHashMap<GroundStationMapClientState.MapSnapshot, Tile> tiles =
            new LinkedHashMap<>(MAX_TILES, 0.75F, true);
    /**
     * Must be reset by beginFrame each frame; otherwise, once two rebuilds are spent, no texture
     * is ever built or updated again.
     */
    private int updatesLeft;

    public void beginFrame() {
        updatesLeft = UPDATES_PER_FRAME;
    }

    public void draw(GuiGraphics graphics, GroundStationMapClientState.MapSnapshot snapshot,
                     double x, double y, double width, double height, double zoom) {
        if (snapshot.width() <= 0 || snapshot.height() <= 0) return;
        Tile tile = tiles.get(snapshot);
        long revision = GroundStationMapClientState.contentRevision(snapshot);
        // Only step-1 tiles are sharpened: level 1 below zoom 1.5 and level 2 from 1.5 up; 0 means
        // none.
        int sharpness = snapshot.sampleStep() == 1 ? (zoom < 1.5 ? 1 : 2) : 0;
        // When the budget is spent, a stale tile is still drawn as it is, and a new snapshot is
        // skipped until a later frame.
        if ((tile == null || tile.revision != revision || tile.sharpness != sharpness)
                && updatesLeft > 0) {
            updatesLeft--;
            if (tile == null) {
                // Evicts least recently used tiles first, releasing their textures, so adding one
                // stays within 128.
                while (tiles.size() >= MAX_TILES) {
                    GroundStationMapClientState.MapSnapshot eldest = tiles.keySet().iterator().next();
                    release(tiles.remove(eldest));
                }
                // One texture pixel per map sample.
                DynamicTexture texture = new DynamicTexture(snapshot.width(), snapshot.height(), true);
                ResourceLocation id = Minecraft.m_91087_().m_91097_()
                        .m_118490_("ground_station_terrain", texture);
                tile = new Tile(texture, id);
                tiles.put(snapshot, tile);
            }
            // NativeImage pixels are ABGR; Minecraft map colors are ARGB.
            rasterize(snapshot, tile.texture.m_117991_(), sharpness);
            tile.texture.m_117985_();
            tile.texture.m_117960_(false, false);
            tile.revision = revision;
            tile.sharpness = sharpness;
        }
        // Reached with no tile only when the budget was already spent for a new snapshot.
        if (tile == null) return;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, tile.id);
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Texture v of 0 sits at y, so texture row 0, the snapshot's first row, is drawn at the
        // top edge.
        buffer.m_252986_(matrix, (float) x, (float) (y + height), 0).m_7421_(0F, 1F).m_5752_();
        buffer.m_252986_(matrix, (float) (x + width), (float) (y + height), 0).m_7421_(1F, 1F).m_5752_();
        buffer.m_252986_(matrix, (float) (x + width), (float) y, 0).m_7421_(1F, 0F).m_5752_();
        buffer.m_252986_(matrix, (float) x, (float) y, 0).m_7421_(0F, 0F).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.disableBlend();
    }

    /**
     * Fills one pixel per sample. Missing samples stay transparent; each other sample's color is
     * adjusted using the heights of its four neighbors, with a separate method for step 4. It is
     * then sharpened against neighbor colors with weight 0.34 for level 1 or 0.20 for level 2.
     */
    static void rasterize(GroundStationMapClientState.MapSnapshot snapshot, NativeImage image, int sharpness) {
        int width = snapshot.width();
        int height = snapshot.height();
        int[] colors = snapshot.colors();
        short[] heights = snapshot.heights();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int i = row * width + column;
                // Negative colors count as missing, as do Short.MIN_VALUE heights and indices past
                // either array.
                if (i >= colors.length || i >= heights.length || colors[i] < 0 || heights[i] == Short.MIN_VALUE) {
                    // Missing samples stay transparent.
                    image.m_84988_(column, row, 0);
                    continue;
                }
                int north = heightAt(heights, width, height, row - 1, column);
                int south = heightAt(heights, width, height, row + 1, column);
                int west = heightAt(heights, width, height, row, column - 1);
                int east = heightAt(heights, width, height, row, column + 1);
                int color = snapshot.sampleStep() == 4
                        ? GroundStationMapVisuals.enhanceRegionalColor(colors[i], heights[i], north, south, west, east)
                        : GroundStationMapVisuals.enhanceColor(colors[i], heights[i], north, south, west, east);
                if (sharpness != 0) {
                    color = GroundStationMapVisuals.sharpenFineSample(color,
                            colorAt(colors, width, height, row - 1, column),
                            colorAt(colors, width, height, row + 1, column),
                            colorAt(colors, width, height, row, column - 1),
                            colorAt(colors, width, height, row, column + 1),
                            sharpness == 1 ? 0.34 : 0.20);
                }
                // Swaps the red and blue bytes and forces full alpha: 0x112233 becomes 0xFF332211.
                image.m_84988_(column, row,
                        0xFF000000
                                | (color & 0xFF) << 16
                                | (color & 0xFF00)
                                | ((color >>> 16) & 0xFF));
            }
        }
    }

    /**
     * Neighbors outside the grid or marked missing come back as Integer.MIN_VALUE rather than
     * failing.
     */
    private static int heightAt(short[] values, int width, int height, int row, int col) {
        return row < 0 || row >= height || col < 0 || col >= width || row * width + col >= values.length
                || values[row * width + col] == Short.MIN_VALUE
                ? Integer.MIN_VALUE
                : values[row * width + col];
    }

    /**
     * Neighbors outside the grid give -1, the same negative value that marks a missing color.
     */
    private static int colorAt(int[] values, int width, int height, int row, int col) {
        return row < 0 || row >= height || col < 0 || col >= width || row * width + col >= values.length
                ? -1
                : values[row * width + col];
    }

    private static void release(Tile tile) {
        Minecraft.m_91087_().m_91097_().m_118513_(tile.id);
    }

    /**
     * Frees every texture and empties the cache; later draws create new textures as needed.
     */
    @Override
    public void close() {
        tiles.values().forEach(GroundStationMapTextureCache::release);
        tiles.clear();
    }

    /**
     * Starting values of -1 never match a real revision (0 or more) or sharpness (0 to 2), so the
     * first draw with budget always rasterizes.
     */
    private static final class Tile {
        final DynamicTexture texture;
        final ResourceLocation id;
        long revision = -1L;
        int sharpness = -1;

        Tile(DynamicTexture texture, ResourceLocation id) {
            this.texture = texture;
            this.id = id;
        }
    }
}
