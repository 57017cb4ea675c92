// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: inventory, abilities, the open menu, and the messages shown to them. */
public abstract class Player extends Entity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private boolean shiftKeyDown;
    private final List<Component> overlayMessages = new ArrayList<>();
    private final List<Component> chatMessages = new ArrayList<>();

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        // Creative here is just the instabuild ability, while Minecraft asks the player's game
        // mode.
        return abilities.instabuild;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public ItemStack getOffhandItem() {
        return inventory.getOffhand();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setSelectedItem(stack);
        } else {
            inventory.setOffhand(stack);
        }
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** Gives the stack to the player, dropping what does not fit. */
    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    public void drop(ItemStack stack) {
        // The item lands at the player's feet without motion in this stub, while Minecraft throws
        // it from eye height.
        Containers.dropItemStack(level, getX(), getY(), getZ(), stack);
    }

    /** A message shown above the hotbar. */
    public void sendOverlayMessage(Component message) {
        // Messages only pile up in these lists here, while Minecraft's server player sends them to
        // the client.
        overlayMessages.add(message);
    }

    /** A message in the chat. */
    public void sendSystemMessage(Component message) {
        chatMessages.add(message);
    }

    public List<Component> getOverlayMessages() {
        return overlayMessages;
    }

    public List<Component> getChatMessages() {
        return chatMessages;
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
