// Stand-in for Mojang's ByteBufferBuilder: the memory a buffer source builds into; here only its size.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Frees nothing, unlike Mojang's class, which releases its native memory.
     */
    @Override
    public void close() {
    }
}
