// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage.loot;

/** What a block drops when broken; filled in with the data generators. */
public class LootTable {
}
