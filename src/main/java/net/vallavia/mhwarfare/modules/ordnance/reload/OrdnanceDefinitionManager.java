package net.vallavia.mhwarfare.modules.ordnance.reload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceCatalog;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;

/**
 * Registry for immutable ordnance definitions used from the common runtime.
 * Built-in entries are loaded first so missing datapacks cannot leave a weapon
 * without damage, radius, or mass authority. Datapack entries may override built-ins,
 * while corrupt optional definitions are rejected by the reload listener.
 */
public final class OrdnanceDefinitionManager {
	/**
	 * Swapped as a whole on reload, so readers see either the old map or the new one, never a
	 * partial merge. Built-ins are present from class load.
	 */
	private static volatile Map<String, OrdnanceDefinition> definitions = OrdnanceCatalog.all();

	private OrdnanceDefinitionManager() {
	}

	public static Optional<OrdnanceDefinition> get(String id) {
		return Optional.ofNullable(definitions.get(id));
	}

	public static OrdnanceDefinition getOrBuiltIn(String id) {
		return get(id).orElseGet(() -> OrdnanceCatalog.require(id));
	}

	public static Map<String, OrdnanceDefinition> snapshot() {
		return definitions;
	}

	/**
	 * Rebuilt from the built-ins every time, so a datapack entry that disappears reverts to its
	 * built-in. A null map yields built-ins only. Entries whose key differs from the definition's
	 * own id are dropped.
	 */
	public static void replaceOverrides(Map<String, OrdnanceDefinition> overrides) {
		Map<String, OrdnanceDefinition> merged = new LinkedHashMap<>(OrdnanceCatalog.all());
		if (overrides != null) {
			overrides.forEach((id, definition) -> {
				if (id != null && definition != null && id.equals(definition.id())) {
					merged.put(id, definition);
				}
			});
		}
		// The published map is immutable, so snapshot() callers cannot alter the registry.
		definitions = Map.copyOf(merged);
	}
}
