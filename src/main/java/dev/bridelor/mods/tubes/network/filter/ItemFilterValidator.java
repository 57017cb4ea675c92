/*
 * Decides whether an item stack may pass a tube filter, using the match mode fixed at
 * construction. test lets everything through when no filter upgrade is present, and uses the
 * mode's empty-list rule when there are no entries. Otherwise it looks for any entry that
 * matchesFilter accepts, then applies whitelist or blacklist to that result.
 */
package dev.bridelor.mods.tubes.network.filter;

import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemFilterValidator {

    private final ApplyTubeFilterPacket.MatchMode matchMode;

    public ItemFilterValidator(ApplyTubeFilterPacket.MatchMode matchMode) {
        this.matchMode = matchMode;
    }

    public boolean test(ItemStack resource, FilterMode filterMode, List<?> filterEntries, boolean hasFilterUpgrade) {
        if (!hasFilterUpgrade) {
            return true;
        }

        // The cast is unchecked, so entries are only checked as ItemStack when the loop reads
        // them.
        @SuppressWarnings("unchecked")
        List<ItemStack> filterItems = (List<ItemStack>) filterEntries;
        if (filterItems.isEmpty()) {
            return filterMode.allowsWhenEmpty();
        }

        boolean matched = false;
        for (ItemStack filterItem : filterItems) {
            if (matchesFilter(resource, filterItem)) {
                matched = true;
                break;
            }
        }
        // Whitelist with a match gives true == true, so the stack passes; blacklist with a match
        // gives false == true, so it is refused.
        return (filterMode == FilterMode.WHITELIST) == matched;
    }

    private boolean matchesFilter(ItemStack stack, ItemStack filterItem) {
        // Tag matching compares different items, so it runs before the same-item check
        if (matchMode == ApplyTubeFilterPacket.MatchMode.TAG_BASED) {
            return matchesAnyTag(stack, filterItem);
        }

        if (!stack.is(filterItem.getItem())) return false;

        if (matchMode == ApplyTubeFilterPacket.MatchMode.EXACT) {
            return ItemStack.isSameItemSameComponents(stack, filterItem);
        }
        return stack.getItem() == filterItem.getItem();
    }

    private boolean matchesAnyTag(ItemStack stack, ItemStack filterItem) {
        List<TagKey<Item>> stackTags = stack.tags().toList();
        List<TagKey<Item>> filterTags = filterItem.tags().toList();
        for (TagKey<Item> stackTag : stackTags) {
            if (filterTags.contains(stackTag)) return true;
        }
        return false;
    }
}
