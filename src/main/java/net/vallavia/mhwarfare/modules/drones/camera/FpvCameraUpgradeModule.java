/*
 * Recognizes stacks that hold a Wild Hornets CAMERA component whose module is NIGHT_VISION, and
 * reads values from that component's specification. Every accessor runs isNightVision first and
 * returns a neutral value for any other or null stack: ItemStack.f_41583_, 0.0 grams or tier 0.
 */
package net.vallavia.mhwarfare.modules.drones.camera;

import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentType;
import net.minecraft.world.item.ItemStack;

public final class FpvCameraUpgradeModule {
    private FpvCameraUpgradeModule() {
    }

    public static boolean isNightVision(ItemStack stack) {
        // The null test comes first, so null input returns false instead of throwing.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof WildHornetsComponentItem component
                && component.getComponentType() == WildHornetsComponentType.CAMERA
                && component.getSpecification().cameraModule() == WildHornetsCameraModule.NIGHT_VISION;
    }

    public static ItemStack copyOne(ItemStack stack) {
        if (!isNightVision(stack)) {
            return ItemStack.f_41583_;
        }
        ItemStack result = stack.m_41777_();
        result.m_41764_(1);
        return result;
    }

    public static double massGrams(ItemStack stack) {
        if (!isNightVision(stack)) {
            return 0.0D;
        }
        // The cast cannot fail here because isNightVision has already matched the item as a
        // WildHornetsComponentItem.
        return ((WildHornetsComponentItem) stack.m_41720_()).getSpecification().massGrams();
    }

    public static int tier(ItemStack stack) {
        if (!isNightVision(stack)) {
            return 0;
        }
        return ((WildHornetsComponentItem) stack.m_41720_()).getSpecification().tier();
    }
}
