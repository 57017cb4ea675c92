// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Holds the providers added for one output folder and runs them in the order they were added. */
public class DataGenerator {
    private final PackOutput packOutput;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(Path outputFolder) {
        this.packOutput = new PackOutput(outputFolder);
    }

    public PackOutput getPackOutput() {
        return packOutput;
    }

    public <T extends DataProvider> T addProvider(T provider) {
        providers.add(provider);
        return provider;
    }

    /** Runs every provider and returns the files written. */
    public List<Path> run() {
        List<Path> written = new ArrayList<>();
        for (DataProvider provider : providers) {
            try {
                written.addAll(provider.run());
            } catch (IOException e) {
                throw new UncheckedIOException("Data provider " + provider.getName() + " failed", e);
            }
        }
        return written;
    }
}
