// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Block settings. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** What a block is made with. */
    public static class Properties {
        ResourceKey<Block> id;
        boolean occludes = true;
        float destroyTime;
        boolean requiresCorrectTool;
        final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public Properties noOcclusion() {
            this.occludes = false;
            return this;
        }

        public boolean occludes() {
            return occludes;
        }

        /**
         * Only the break time is set here, while Minecraft's strength(float) sets the explosion
         * resistance to the same value as well.
         */
        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectTool = true;
            return this;
        }

        /** A property the block's states carry, with its default value. */
        public <T extends Comparable<T>> Properties withProperty(Property<T> property, T defaultValue) {
            // Minecraft's Properties has no such method; there a block declares its state
            // properties in createBlockStateDefinition.
            defaults.put(property, defaultValue);
            return this;
        }

        public Map<Property<?>, Comparable<?>> defaults() {
            return defaults;
        }
    }
}
