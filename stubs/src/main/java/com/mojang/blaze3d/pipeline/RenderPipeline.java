// Stand-in for Minecraft (Blaze3D), written from what the Tubes mod calls.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

/** A named way of drawing (shader and state); here only its name. */
public final class RenderPipeline {
    private final Identifier location;

    public RenderPipeline(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
