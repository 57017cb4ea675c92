// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** The player's 36 inventory slots as an item handler, with the vanilla way of handing items back. */
public class PlayerInventoryWrapper extends VanillaContainerWrapper {
    private final Player player;
    private final List<ItemStack> pendingDrops = new ArrayList<>();
    private final SnapshotJournal<List<ItemStack>> dropJournal = new SnapshotJournal<>() {
        @Override
        protected List<ItemStack> createSnapshot() {
            return new ArrayList<>(pendingDrops);
        }

        @Override
        protected void revertToSnapshot(List<ItemStack> snapshot) {
            pendingDrops.clear();
            pendingDrops.addAll(snapshot);
        }

        @Override
        protected void onRootCommit(List<ItemStack> originalState) {
            for (ItemStack stack : pendingDrops) {
                player.drop(stack);
            }
            pendingDrops.clear();
        }
    };

    private PlayerInventoryWrapper(Player player) {
        super(player.getInventory());
        this.player = player;
    }

    public static PlayerInventoryWrapper of(Player player) {
        return new PlayerInventoryWrapper(player);
    }

    /**
     * Gives items back to the player: into the selected slot when it holds the same item, then
     * slots with the same item, then empty slots; the rest is dropped at the player's feet when
     * the root transaction commits.
     */
    public void placeItemBackInInventory(ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0) {
            return;
        }
        Inventory inventory = player.getInventory();
        int selected = inventory.getSelectedSlot();
        int placed = 0;
        if (resource.matches(inventory.getItem(selected))) {
            placed += insert(selected, resource, amount, transaction);
        }
        placed += ResourceHandlerUtil.insertStacking(this, resource, amount - placed, transaction);
        if (placed < amount) {
            dropJournal.updateSnapshots(transaction);
            pendingDrops.add(resource.toStack(amount - placed));
        }
    }
}
