// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data;

import java.nio.file.Path;
import net.minecraft.resources.Identifier;

/** The folder the data generators write into, laid out as a resource pack and a data pack. */
public class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }

    /** The root of one pack kind: assets/ or data/. */
    public Path getOutputFolder(Target target) {
        return outputFolder.resolve(target.directory);
    }

    /** Paths for one kind of file, e.g. "models" or "recipe": root/namespace/kind/path.json. */
    public PathProvider createPathProvider(Target target, String kind) {
        return new PathProvider(getOutputFolder(target), kind);
    }

    /** The two pack kinds. */
    public enum Target {
        RESOURCE_PACK("assets"),
        DATA_PACK("data");

        private final String directory;

        Target(String directory) {
            this.directory = directory;
        }
    }

    /** Resolves ids to JSON files under one kind's folder. */
    public static final class PathProvider {
        private final Path root;
        private final String kind;

        PathProvider(Path root, String kind) {
            this.root = root;
            this.kind = kind;
        }

        public Path json(Identifier id) {
            return root.resolve(id.getNamespace()).resolve(kind).resolve(id.getPath() + ".json");
        }
    }
}
