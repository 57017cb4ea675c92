// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** One data generator step: it collects what it defines and writes it as files. */
public interface DataProvider {
    /** Writes this provider's files and returns their paths. */
    List<Path> run() throws IOException;

    String getName();

    /** Writes JSON to a file, pretty printed, creating the folders. */
    static Path saveJson(Path file, JsonElement json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json) + "\n");
        return file;
    }
}
