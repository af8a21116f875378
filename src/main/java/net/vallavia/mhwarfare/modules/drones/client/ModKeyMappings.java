/*
 * Holds the module's three key bindings as shared static KeyMapping constants, all grouped under
 * one category translation key; ClientModEvents registers these exact instances.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class ModKeyMappings {
    /**
     * One category key groups all three bindings together under a single heading in the controls
     * list.
     */
    public static final String CATEGORY = "key.categories.mhwarfare";

    public static final KeyMapping OPEN_DRONE_ASSEMBLY = new KeyMapping(
            "key.mhwarfare.open_drone_assembly",
            InputConstants.Type.KEYSYM,
            79, // O
            CATEGORY
    );
    /**
     * Unlike the other two bindings, this one has no fixed key code; its default comes from
     * InputConstants.f_84822_.
     */
    public static final KeyMapping OPEN_DRONE_REGISTRY = new KeyMapping(
            "key.mhwarfare.open_drone_registry",
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            CATEGORY
    );
    public static final KeyMapping P1_SUN_DETONATE = new KeyMapping(
            "key.mhwarfare.p1_sun_detonate",
            InputConstants.Type.KEYSYM,
            75, // K
            CATEGORY
    );

    /**
     * Only holds constants, so it is never instantiated.
     */
    private ModKeyMappings() {
    }
}
