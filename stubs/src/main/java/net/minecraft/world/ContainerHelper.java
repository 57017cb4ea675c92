// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves and loads a container's slots as a list of stacks tagged with their slot number. */
public final class ContainerHelper {
    private record SlotStack(int slot, ItemStack stack) {
    }

    private static final Codec<List<SlotStack>> SLOTS_CODEC = Codec.of(ContainerHelper::encode, ContainerHelper::decode);

    private ContainerHelper() {
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        List<SlotStack> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                slots.add(new SlotStack(i, items.get(i)));
            }
        }
        output.store("Items", SLOTS_CODEC, slots);
    }

    /** Empties the list, then puts back the saved stacks. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        items.clear();
        for (SlotStack saved : input.read("Items", SLOTS_CODEC).orElse(List.of())) {
            if (saved.slot() >= 0 && saved.slot() < items.size()) {
                items.set(saved.slot(), saved.stack());
            }
        }
    }

    private static Tag encode(List<SlotStack> slots) {
        ListTag list = new ListTag();
        for (SlotStack slot : slots) {
            CompoundTag tag = (CompoundTag) ItemStack.CODEC.encodeTag(slot.stack());
            // The slot goes in as an int tag in this stub, while Minecraft stores it as a byte.
            tag.putInt("Slot", slot.slot());
            list.add(tag);
        }
        return list;
    }

    private static List<SlotStack> decode(Tag tag) {
        if (!(tag instanceof ListTag list)) {
            return null;
        }
        List<SlotStack> slots = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            slots.add(new SlotStack(entry.getIntOr("Slot", -1), ItemStack.CODEC.decodeTag(entry)));
        }
        return slots;
    }
}
