// Stand-in for software.bernie.geckolib.cache.AnimatableIdCache (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.cache;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;

public final class AnimatableIdCache {
    private static final AtomicLong LAST_ID = new AtomicLong();

    private AnimatableIdCache() {
    }

    public static long getFreeId(ServerLevel level) {
        return LAST_ID.incrementAndGet();
    }
}
