/*
 * Maps model bone names to entity textures in the mhwarfare namespace, using a table built once at
 * class load.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Khizhak13TextureLayer {
	private static final Map<String, ResourceLocation> TEXTURES = textures();

	private Khizhak13TextureLayer() {}

	public static ResourceLocation textureForBone(String boneName) {
		return TEXTURES.get(boneName);
	}

	private static Map<String, ResourceLocation> textures() {
		HashMap<String, ResourceLocation> out = new HashMap<>();
		String[] groups = {
				"mortar_shell_82mm_o832du",
				"mortar_shell_82mm_3_o_12d",
				"mortar_shell_82mm_3_o_12_radio"
		};
		for (int i = 0; i < groups.length; i++) {
			for (String body : new String[]{"body", "tail", "nose"}) {
				// Group 0 uses the bare names and later groups append i + 1, so body, body2 and
				// body3 map to the three shell textures in order. For example, nose2 resolves to
				// textures/entity/mortar_shell_82mm_3_o_12d.png.
				out.put(body + (i == 0 ? "" : String.valueOf(i + 1)), texture(groups[i]));
			}
		}
		for (int kilometers : new int[]{5, 10, 15, 20}) {
			out.put("fiber_spool_" + kilometers + "km", texture("fiber_spool_" + kilometers + "km"));
		}
		// The copy cannot be modified. Names outside its 13 keys return null, and a null name
		// throws NullPointerException.
		return Map.copyOf(out);
	}

	private static ResourceLocation texture(String name) {
		return new ResourceLocation("mhwarfare", "textures/entity/" + name + ".png");
	}
}
