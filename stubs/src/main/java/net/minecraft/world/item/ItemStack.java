// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/** A count of one item kind with its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Saved as {id, count, components}; an empty stack cannot be saved. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::save, ItemStack::load);

    /**
     * Unlike the game's STREAM_CODEC, which refuses empty stacks, this one sends an empty stack as
     * count 0 and any other stack as its saved NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = FriendlyByteBuf.readVarInt(buf);
            return count <= 0 ? EMPTY : load(FriendlyByteBuf.readNbt(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack value) {
            FriendlyByteBuf.writeVarInt(buf, value.isEmpty() ? 0 : value.getCount());
            if (!value.isEmpty()) {
                FriendlyByteBuf.writeNbt(buf, (CompoundTag) save(value));
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public int getMaxStackSize() {
        // Uses only the item's default; in the game a stack's own max stack size component can
        // override it.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // Only components set on this stack are seen; a type never set gives null here, while the
        // game falls back to the item's default components.
        return (T) components.get(type);
    }

    /**
     * Returns nothing, while the game's set returns the value it replaced.
     */
    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) {
            components.remove(type);
        } else {
            components.put(type, value);
        }
    }

    public Component getHoverName() {
        // Ignores any custom name, which the game's getHoverName shows in place of the item's
        // name.
        return getItem().getName(this);
    }

    public Stream<TagKey<Item>> tags() {
        return getItem().getTags().stream();
    }

    /** Called when a machine made this stack; nothing to record here. */
    public void onCraftedBySystem(ServerLevel level) {
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    private static Tag save(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Empty stack cannot be encoded");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        tag.putInt("count", stack.count);
        if (!stack.components.isEmpty()) {
            CompoundTag comps = new CompoundTag();
            for (DataComponentType<?> type : DataComponents.ALL) {
                Object value = stack.components.get(type);
                if (value != null) {
                    comps.put(type.id().toString(), encode(type, value));
                }
            }
            tag.put("components", comps);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        return type.codec().encodeTag((T) value);
    }

    private static ItemStack load(Tag tag) {
        // Input that is not a compound gives null here, where the game's codec gives an error
        // result.
        if (!(tag instanceof CompoundTag compound)) {
            return null;
        }
        Identifier id = Identifier.tryParse(compound.getStringOr("id", ""));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + compound.get("id"));
        }
        ItemStack stack = new ItemStack(item, compound.getIntOr("count", 1));
        CompoundTag comps = compound.getCompoundOrEmpty("components");
        for (DataComponentType<?> type : DataComponents.ALL) {
            if (comps.contains(type.id().toString())) {
                stack.components.put(type, type.codec().decodeTag(comps.get(type.id().toString())));
            }
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
