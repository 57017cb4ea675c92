// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;

/** The argument checks every handler makes: a non-empty resource and a non-negative amount. */
public final class TransferPreconditions {
    private TransferPreconditions() {
    }

    public static void check(Resource resource, int amount) {
        if (resource == null || resource.isEmpty()) {
            throw new IllegalArgumentException("Resource must not be empty: " + resource);
        }
        if (amount < 0) {
            throw new IllegalArgumentException("Amount must not be negative: " + amount);
        }
    }

    public static void check(int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Amount must not be negative: " + amount);
        }
    }
}
