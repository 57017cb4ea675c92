/*
 * Hooks into NeoForge data generation for the "tubes" mod id, found through the subscriber
 * annotation. The client gather event registers the model provider, the block and item tag
 * providers, and recipes and loot tables as reloadable registry objects. The server handler
 * registers nothing.
 */
package dev.bridelor.mods.tubes.datagen;

import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.recipes.RecipeProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.data.event.GatherDataEvent;

@EventBusSubscriber(modid = "tubes")
public class DataGenerators {

    @SubscribeEvent
    public static void gatherClientData(GatherDataEvent.Client event) {
        addClientProviders(event);
    }

    @SubscribeEvent
    public static void gatherServerData(GatherDataEvent.Server event) {
    }

    private static void addClientProviders(GatherDataEvent.Client event) {
        event.createProvider(ModModelProvider::new);

        // Tags require the lookup provider, so chain them
        event.createBlockAndItemTags(
            ModBlockTagProvider::new,
            (packOutput, registries, blockTagProvider) -> new ModItemTagProvider(packOutput, registries)
        );

        // Register all reloadable registry objects
        event.createReloadableRegistryObjects(new RegistrySetBuilder()
            .add(RecipeProvider.asBootstrap(ModRecipeProvider::new))
            .add(Registries.LOOT_TABLE, new ModLootTableProvider())
        );
    }
}
