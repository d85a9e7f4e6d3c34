// Stand-in for Minecraft's Util: the members the mod calls, not the real class.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock; only differences mean anything. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
