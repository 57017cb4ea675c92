// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.data.loading;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.DataGenerator;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/**
 * Runs data generation for the loaded mods: posts GatherDataEvent.Client and then
 * GatherDataEvent.Server on each mod's bus, runs the providers they added in order, and writes
 * the files under the output folder (assets/... and data/...).
 */
public final class DatagenRunner {
    private DatagenRunner() {
    }

    /**
     * A client data run from the command line: loads the mods on the class path as the client
     * (configs from the working directory's config folder, if any) and generates into the folder
     * given as the first argument, "generated" when none is given.
     */
    public static void main(String[] args) {
        Path output = Path.of(args.length > 0 ? args[0] : "generated");
        ModLoader.load(Dist.CLIENT, Path.of("."));
        List<Path> written = run(output);
        written.forEach(file -> System.out.println("Wrote " + file));
        System.out.println(written.size() + " files written to " + output.toAbsolutePath().normalize());
    }

    /** Generates into the folder and returns the files written. Mods must be loaded first. */
    public static List<Path> run(Path outputDir) {
        List<ModContainer> mods = ModLoader.getMods();
        if (mods.isEmpty()) {
            throw new IllegalStateException("No mods loaded; call ModLoader.load first");
        }
        DataGenerator generator = new DataGenerator(outputDir);
        CompletableFuture<HolderLookup.Provider> lookup = CompletableFuture.completedFuture(RegistryAccess.BUILT_IN);
        for (ModContainer mod : mods) {
            mod.getEventBus().post(new GatherDataEvent.Client(mod, generator, lookup));
            mod.getEventBus().post(new GatherDataEvent.Server(mod, generator, lookup));
        }
        return generator.run();
    }
}
