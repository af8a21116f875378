// Stand-in for net.minecraft.world.level.storage.loot.LootTable: a block loot table's item pools and their conditions, bound by id.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(new JsonObject());
    private static final Map<ResourceLocation, LootTable> TABLES = new HashMap<>();
    private final JsonObject json;

    public LootTable(JsonObject json) {
        this.json = json;
    }

    public static void bind(ResourceLocation id, LootTable table) {
        TABLES.put(id, table);
    }

    public static LootTable get(ResourceLocation id) {
        return TABLES.getOrDefault(id, f_79105_);
    }

    /** The drops of a block state; explosionRadius is set for a block that a decaying explosion destroys, else null. */
    public List<ItemStack> roll(BlockState state, Float explosionRadius, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (!json.has("pools")) return drops;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!passes(pool, state, explosionRadius, random)) continue;
            // Rolls must be a plain integer here; Minecraft also takes number providers.
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            for (int i = 0; i < rolls; i++) {
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    // Only item entries count, and each roll takes the first entry that passes;
                    // Minecraft picks among entries by weight and applies functions.
                    if (!entry.get("type").getAsString().equals("minecraft:item") || !passes(entry, state, explosionRadius, random)) continue;
                    Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
                    if (item != null) drops.add(new ItemStack(item));
                    break;
                }
            }
        }
        return drops;
    }

    private static boolean passes(JsonObject owner, BlockState state, Float explosionRadius, RandomSource random) {
        if (!owner.has("conditions")) return true;
        for (JsonElement c : owner.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            switch (condition.get("condition").getAsString()) {
                case "minecraft:survives_explosion" -> {
                    if (explosionRadius != null && random.m_188501_() > 1.0F / explosionRadius) return false;
                }
                case "minecraft:block_state_property" -> {
                    if (!state.m_60734_().equals(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(condition.get("block").getAsString())))) return false;
                    for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
                        boolean match = state.m_61148_().entrySet().stream().anyMatch(v -> v.getKey().m_61708_().equals(wanted.getKey())
                                && v.getKey().m_6215_(wanted.getValue().getAsString()).equals(java.util.Optional.of(v.getValue())));
                        if (!match) return false;
                    }
                }
                // Only these two condition types are known, and any other throws; Minecraft
                // supports many more.
                default -> throw new IllegalStateException("loot condition " + condition.get("condition") + " not in the stand-in");
            }
        }
        return true;
    }
}
