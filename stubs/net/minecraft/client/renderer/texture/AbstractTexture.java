// Stand-in for a game texture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public void close() {}
}
