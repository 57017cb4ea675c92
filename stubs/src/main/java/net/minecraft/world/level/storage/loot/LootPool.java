// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** One pool of a loot table: each roll picks one of its entries. */
public class LootPool {
    private final NumberProvider rolls;
    private final List<LootItem> entries;

    private LootPool(NumberProvider rolls, List<LootItem> entries) {
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    public static Builder lootPool() {
        return new Builder();
    }

    void addRandomItems(RandomSource random, List<ItemStack> drops) {
        if (entries.isEmpty()) {
            return;
        }
        int count = rolls.getInt(random);
        for (int i = 0; i < count; i++) {
            // Each roll picks an entry with equal odds here. Minecraft weighs entries by weight
            // and quality and also applies conditions, functions and bonus rolls, none of which
            // this stub has.
            drops.add(entries.get(random.nextInt(entries.size())).createItemStack());
        }
    }

    JsonObject toJson() {
        JsonArray entriesJson = new JsonArray();
        entries.forEach(entry -> entriesJson.add(entry.toJson()));
        JsonObject json = new JsonObject();
        json.add("rolls", rolls.toJson());
        json.add("entries", entriesJson);
        return json;
    }

    /** Collects the rolls and entries of a pool; one roll unless set. */
    public static class Builder {
        private NumberProvider rolls = ConstantValue.exactly(1.0F);
        private final List<LootItem> entries = new ArrayList<>();

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootItem.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(rolls, entries);
        }
    }
}
