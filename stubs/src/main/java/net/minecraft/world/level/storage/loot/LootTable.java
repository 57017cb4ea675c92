// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/** What something drops: pools, each rolling its entries a number of times. */
public class LootTable {
    private final List<LootPool> pools;

    private LootTable(List<LootPool> pools) {
        this.pools = List.copyOf(pools);
    }

    public static Builder lootTable() {
        return new Builder();
    }

    /** The table as data pack JSON. */
    public JsonObject toJson() {
        JsonArray poolsJson = new JsonArray();
        pools.forEach(pool -> poolsJson.add(pool.toJson()));
        JsonObject json = new JsonObject();
        json.add("pools", poolsJson);
        return json;
    }

    /** Collects the pools of a table. */
    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public LootTable build() {
            return new LootTable(pools);
        }
    }
}
