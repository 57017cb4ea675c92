package dev.bridelor.mods.tubes.block;

import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * Side configuration for a single side of a tube.
 * Stores a map of TubeTypeConfig instances keyed by TransferType ID.
 */
public class TubeSideConfig {
    private final Map<Identifier, TubeTypeConfig> typeConfigs = new HashMap<>();
    private TubeBlockEntity owningBlockEntity;

    /**
     * Prefills one config per registered type; if the registry throws, the map stays partly or
     * fully empty and getTypeConfig fills it lazily.
     */
    public TubeSideConfig() {
        // Initialize TubeTypeConfigs for all registered TransferTypes
        try {
            for (var entry : TransferTypeRegistry.getAll().entrySet()) {
                Identifier id = entry.getKey();
                typeConfigs.put(id, new TubeTypeConfig(id));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Set the owning block entity for callback notifications.
     */
    public void setOwningBlockEntity(TubeBlockEntity blockEntity) {
        // Configs created later by getTypeConfig get the same owner.
        this.owningBlockEntity = blockEntity;
        for (TubeTypeConfig config : typeConfigs.values()) {
            config.setOwningBlockEntity(blockEntity);
        }
    }

    /**
     * Get the per-type configuration for a transfer type.
     * 
     * @param typeId the transfer type ID
     * @return the per-type config for that type
     */
    public TubeTypeConfig getTypeConfig(Identifier typeId) {
        if (typeId == null) return null;
        // Unknown ids get a fresh default config that is kept and later saved.
        return typeConfigs.computeIfAbsent(typeId, id -> {
            TubeTypeConfig config = new TubeTypeConfig(id);
            config.setOwningBlockEntity(owningBlockEntity);
            return config;
        });
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<Identifier, TubeTypeConfig> entry : typeConfigs.entrySet()) {
            Identifier typeId = entry.getKey();
            TubeTypeConfig cfg = entry.getValue();
            if (cfg != null) {
                tag.put(typeId.toString(), cfg.save(registries));
            }
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null) return;
        // Saved types absent from the map get a config first, so their entries are loaded too.
        for (String key : tag.keySet()) {
            getTypeConfig(Identifier.parse(key));
        }
        for (Map.Entry<Identifier, TubeTypeConfig> entry : typeConfigs.entrySet()) {
            Identifier typeId = entry.getKey();
            TubeTypeConfig cfg = entry.getValue();
            if (cfg == null) continue;
            if (tag.contains(typeId.toString())) {
                CompoundTag cfgTag = tag.getCompoundOrEmpty(typeId.toString());
                cfg.load(cfgTag, registries);
            }
        }
    }
}
