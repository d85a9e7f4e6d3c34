// Stand-in for Minecraft's Util: the members the mod calls, not the real class.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds of the host's game clock; only differences mean anything. */
    public static long getMillis() {
        // In this stub the time comes from the host's clock, while vanilla Util.getMillis reads
        // the system's monotonic nanosecond timer.
        return standin.Clock.millis();
    }
}
