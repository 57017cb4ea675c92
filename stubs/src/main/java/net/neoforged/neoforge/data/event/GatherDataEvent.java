// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.data.event;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.data.registries.RegistryObjectsProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.data.BlockTagsProvider;
import net.neoforged.neoforge.common.data.ItemTagsProvider;

/** Posted on a mod's bus when data is generated; the mod adds its providers to the generator. */
public abstract class GatherDataEvent extends Event implements IModBusEvent {
    private final ModContainer modContainer;
    private final DataGenerator generator;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;

    protected GatherDataEvent(ModContainer modContainer, DataGenerator generator, CompletableFuture<HolderLookup.Provider> lookupProvider) {
        this.modContainer = modContainer;
        this.generator = generator;
        this.lookupProvider = lookupProvider;
    }

    /** Makes a provider for the generator's output and adds it. */
    public <T extends DataProvider> T createProvider(Function<PackOutput, T> factory) {
        return generator.addProvider(factory.apply(generator.getPackOutput()));
    }

    /** Adds a block tags provider, then an item tags provider that is handed the block one. */
    public <B extends BlockTagsProvider> void createBlockAndItemTags(BiFunction<PackOutput, CompletableFuture<HolderLookup.Provider>, B> blockTags, ItemTagsFactory<B> itemTags) {
        B blocks = generator.addProvider(blockTags.apply(generator.getPackOutput(), lookupProvider));
        generator.addProvider(itemTags.create(generator.getPackOutput(), lookupProvider, blocks));
    }

    /** Adds a provider that runs the builder's bootstraps and writes every entry they register. */
    public void createReloadableRegistryObjects(RegistrySetBuilder builder) {
        generator.addProvider(new RegistryObjectsProvider(generator.getPackOutput(), lookupProvider, builder));
    }

    /** Makes the item tags provider from the block tags one. */
    @FunctionalInterface
    public interface ItemTagsFactory<B extends BlockTagsProvider> {
        ItemTagsProvider create(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider, B blockTags);
    }

    /** Gathering for a client data run (assets and data). */
    public static class Client extends GatherDataEvent {
        public Client(ModContainer modContainer, DataGenerator generator, CompletableFuture<HolderLookup.Provider> lookupProvider) {
            super(modContainer, generator, lookupProvider);
        }
    }

    /** Gathering for a server data run (data only). */
    public static class Server extends GatherDataEvent {
        public Server(ModContainer modContainer, DataGenerator generator, CompletableFuture<HolderLookup.Provider> lookupProvider) {
            super(modContainer, generator, lookupProvider);
        }
    }
}
