// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item;

import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An item kind. */
public class Item implements ItemLike {
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final Set<TagKey<Item>> tags;

    public Item(Properties properties) {
        if (properties.id == null) {
            throw new IllegalStateException("Item id not set");
        }
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.tags = properties.tags;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ResourceKey<Item> getId() {
        return id;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public String getDescriptionId() {
        return "item." + id.location().getNamespace() + "." + id.location().getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /**
     * Tags here are fixed when the item is built from its Properties, while the game reads item
     * tags from loaded data.
     */
    public Set<TagKey<Item>> getTags() {
        return tags;
    }

    /** Called when a player uses this item on a block; does nothing unless an item says otherwise. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this) == null ? id.location().toString() : BuiltInRegistries.ITEM.getKey(this).toString();
    }

    /** What an item is made with. */
    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private Set<TagKey<Item>> tags = Set.of();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** The item tags the game's data puts this item in. */
        public Properties tags(Set<TagKey<Item>> tags) {
            this.tags = tags;
            return this;
        }

        public static Properties of(String vanillaName) {
            return new Properties().setId(ResourceKey.create(Registries.ITEM, net.minecraft.resources.Identifier.withDefaultNamespace(vanillaName)));
        }
    }

    /** Where a tooltip is being built. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        Level level();

        static TooltipContext of(Level level) {
            return () -> level;
        }
    }
}
