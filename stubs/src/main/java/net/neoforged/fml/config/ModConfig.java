// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A config a mod registered: its kind, spec and file name. */
public record ModConfig(Type type, ModConfigSpec spec, String modId) {
    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml";
    }

    /** When a config is loaded: common on both dists, client only on the client. */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
