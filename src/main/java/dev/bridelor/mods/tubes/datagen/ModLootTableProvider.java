package dev.bridelor.mods.tubes.datagen;

import dev.bridelor.mods.tubes.init.ModBlocks;
import dev.bridelor.mods.tubes.init.ModItems;

import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Registers the block loot tables. Broken with the right tool, the tube drops one tube item.
 */
public class ModLootTableProvider implements RegistrySetBuilder.RegistryBootstrap<LootTable> {

    @Override
    public void run(BootstrapContext<LootTable> context) {
        // Block loot tables live under blocks/, so the tube's table is tubes:blocks/tube
        context.register(
            ResourceKey.create(Registries.LOOT_TABLE, ModBlocks.TUBE.getId().withPrefix("blocks/")),
            LootTable.lootTable()
                .withPool(LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1.0F))
                    .add(LootItem.lootTableItem(ModItems.TUBE.get())))
                .build());
    }
}
