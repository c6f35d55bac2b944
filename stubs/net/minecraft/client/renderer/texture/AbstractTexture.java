// Stand-in for a game texture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    private boolean closed;

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
