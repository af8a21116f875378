/*
 * Reads optional JSON ordnance definitions from the "ordnance" resource folder and swaps them into
 * OrdnanceDefinitionManager as overrides on top of the built-in catalog. The reload callback
 * parses each resource on its own, so one bad file is logged and dropped while the rest still
 * load. Each good entry becomes an OrdnanceDefinition keyed by its resource location. The whole
 * parsed map is then handed to replaceOverrides in one call, so readers never see a half-applied
 * reload.
 */
package net.vallavia.mhwarfare.modules.ordnance.reload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDamageProfile;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDamageType;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDetonationProfile;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceFuseType;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceMassClass;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceRole;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads optional JSON ordnance definitions from data/{namespace}/ordnance/**.json.
 * Invalid entries are rejected and logged; the remaining valid entries replace the previous overrides.
 */
public final class OrdnanceDefinitionReloadListener extends SimpleJsonResourceReloadListener {
	/**
	 * Passed to the superclass together with the "ordnance" folder name.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public OrdnanceDefinitionReloadListener() {
		super(GSON, "ordnance");
	}

	/**
	 * Runs once per reload, and every reload starts again from an empty map. A datapack entry that
	 * is removed therefore drops back to its built-in definition instead of lingering from an
	 * earlier reload.
	 */
	protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
		Map<String, OrdnanceDefinition> parsed = new LinkedHashMap<>();
		resources.forEach((resourceId, element) -> {
			// The full namespaced location is the definition id, so overrides only replace a
			// built-in whose catalog id is written the same way.
			String definitionId = resourceId.toString();
			try {
				// A top-level value that is not a JSON object throws here and is rejected in the
				// same way as a field error.
				OrdnanceDefinition definition = parse(definitionId, element.getAsJsonObject());
				parsed.put(definitionId, definition);
			} catch (RuntimeException exception) {
				MHWarfare.LOGGER.error("Rejected ordnance definition {}: {}", definitionId, exception.getMessage());
			}
		});
		// This is called even when nothing parsed, which resets the registry to the built-ins
		// alone.
		OrdnanceDefinitionManager.replaceOverrides(parsed);
		// The first count includes built-ins as well as overrides. With 5 built-ins and 2 datapack
		// files, one of which overrides a built-in, the message reads 6 definitions and 2 datapack
		// entries.
		MHWarfare.LOGGER.info("Loaded {} ordnance definitions ({} datapack entries)", OrdnanceDefinitionManager.snapshot().size(), parsed.size());
	}

	/**
	 * mass_kg, mass_class, the damage and detonation objects, damage.type and detonation.fuse are
	 * read without fallbacks. Every other numeric or boolean field goes through the optional
	 * helpers and their defaults.
	 */
	private static OrdnanceDefinition parse(String id, JsonObject root) {
		double massKilograms = GsonHelper.m_144784_(root, "mass_kg");
		OrdnanceMassClass massClass = OrdnanceMassClass.fromSerializedName(GsonHelper.m_13906_(root, "mass_class"));
		EnumSet<OrdnanceRole> roles = EnumSet.noneOf(OrdnanceRole.class);
		// A missing "roles" key becomes an empty array, and that is rejected by the check further
		// down.
		JsonArray roleArray = root.has("roles") ? GsonHelper.m_13933_(root, "roles") : new JsonArray();
		for (JsonElement role : roleArray) {
			roles.add(OrdnanceRole.fromSerializedName(role.getAsString()));
		}

		// Absent damage values default to zero. drone_damage_multiplier defaults to 1.0, which
		// leaves drone damage unscaled.
		JsonObject damage = GsonHelper.m_13930_(root, "damage");
		OrdnanceDamageProfile damageProfile = new OrdnanceDamageProfile(
				OrdnanceDamageType.fromSerializedName(GsonHelper.m_13906_(damage, "type")),
				optionalDouble(damage, "base_damage", 0.0),
				optionalDouble(damage, "blast_damage", 0.0),
				optionalInt(damage, "fragmentation_rays", 0),
				optionalDouble(damage, "shaped_charge_score", 0.0),
				optionalDouble(damage, "drone_damage_multiplier", 1.0)
		);
		JsonObject detonation = GsonHelper.m_13930_(root, "detonation");
		OrdnanceDetonationProfile detonationProfile = new OrdnanceDetonationProfile(
				OrdnanceFuseType.fromSerializedName(GsonHelper.m_13906_(detonation, "fuse")),
				optionalDouble(detonation, "blast_radius", 0.0),
				optionalInt(detonation, "arming_delay_ticks", 0),
				optionalInt(detonation, "detonation_delay_ticks", 0),
				optionalDouble(detonation, "directional_cone_degrees", 0.0),
				optionalBoolean(detonation, "block_damage_allowed", false)
		);
		// This check runs only after damage and detonation have been parsed, so a file that is
		// also broken there reports that error instead of this one.
		if (roles.isEmpty()) {
			throw new JsonParseException("roles must contain at least one capability");
		}
		return new OrdnanceDefinition(id, massKilograms, massClass, roles, damageProfile, detonationProfile);
	}

	/**
	 * The fallback applies only when the key is absent. A present value of the wrong type throws
	 * from Gson and rejects the whole entry. The int and boolean helpers below follow the same
	 * rule.
	 */
	private static double optionalDouble(JsonObject object, String key, double fallback) {
		return object.has(key) ? object.get(key).getAsDouble() : fallback;
	}

	private static int optionalInt(JsonObject object, String key, int fallback) {
		return object.has(key) ? object.get(key).getAsInt() : fallback;
	}

	private static boolean optionalBoolean(JsonObject object, String key, boolean fallback) {
		return object.has(key) ? object.get(key).getAsBoolean() : fallback;
	}

	/**
	 * Overrides the superclass callback and forwards to apply, where the parsing and the registry
	 * swap happen.
	 */
	@Override
	protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
		apply(resources, resourceManager, profiler);
	}
}
