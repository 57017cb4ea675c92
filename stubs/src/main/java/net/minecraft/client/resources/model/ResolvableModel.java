// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

/** A model that names the other models it needs loaded before it bakes. */
public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    /** Collects the model ids a model depends on. */
    interface Resolver {
        void markDependency(Identifier model);
    }
}
