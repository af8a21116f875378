// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderers (records block entity renderer providers).
package net.minecraft.client.renderer.blockentity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public static <T extends BlockEntity> void m_173590_(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /**
     * The game's class has no such accessor; it exists only in this stub.
     */
    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> registered() {
        return Collections.unmodifiableMap(PROVIDERS);
    }
}
