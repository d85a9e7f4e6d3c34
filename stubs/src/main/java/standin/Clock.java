// Stand-in host machinery: the client's clock: 50 ms a game tick, as the game runs at 20 ticks a second.
package standin;

public final class Clock {
    /** Any origin will do; not zero, which callers use for "not yet". */
    private static final long ORIGIN = 1_000_000L;
    private static long ticks;

    private Clock() {
    }

    public static void tick() {
        ticks++;
    }

    public static long millis() {
        // Moves only with tick(), unlike real time.
        return ORIGIN + ticks * 50;
    }
}
