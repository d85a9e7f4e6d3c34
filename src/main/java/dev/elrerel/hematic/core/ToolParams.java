package dev.elrerel.hematic.core;

import java.util.Locale;

/**
 * Per-mode tool parameters: the sliders each mode shows, their defaults and
 * a string codec. Decoding rejects non-finite values and clamps the rest.
 */
public final class ToolParams {
	/** Channel index of the radius value. */
	public static final int RADIUS = 0;
	/** Channel index of the flow value. */
	public static final int FLOW = 1;
	/** Channel index of the pressure value. */
	public static final int PRESSURE = 2;
	public static final int MODES = 8;

	/**
	 * A slider kind: the channel it drives, its range, a stable lowercase
	 * key and whether it reads in meters.
	 */
	public enum Kind {
		/**
		 * Kinds on the same channel share one range (radius 0.04–2.5, flow 0.05–3.0), which is why
		 * decode() can clamp with any one of them.
		 */
		PRESSURE(ToolParams.PRESSURE, 0.2, 2.0, "pressure", false),
		FLOW(ToolParams.FLOW, 0.05, 3.0, "flow", false),
		SPREAD(ToolParams.RADIUS, 0.04, 2.5, "spread", true),
		WIDTH(ToolParams.RADIUS, 0.04, 2.5, "width", true),
		FORCE(ToolParams.FLOW, 0.05, 3.0, "force", false),
		SIZE(ToolParams.RADIUS, 0.04, 2.5, "size", true);

		/** Which stored channel this slider drives. */
		public final int channel;
		public final double min, max;
		/** Stable lowercase key. */
		public final String key;
		/** Whether the value renders in meters instead of ×magnitude. */
		public final boolean meters;

		Kind(int channel, double min, double max, String key, boolean meters) {
			this.channel = channel;
			this.min = min;
			this.max = max;
			this.key = key;
			this.meters = meters;
		}

		public double clamp(double value) {
			return Math.max(min, Math.min(max, value));
		}

		public double fraction(double value) {
			// Example: FLOW at 1.525 gives (1.525 − 0.05) / 2.95 = 0.5.
			return (clamp(value) - min) / (max - min);
		}

		public double at(double fraction) {
			return min + Math.max(0, Math.min(1, fraction)) * (max - min);
		}

		/** A fortieth of the range. */
		public double step() {
			// Example: the radius kinds step by (2.5 − 0.04) / 40 = 0.0615.
			return (max - min) / 40;
		}

		/** Renders meters with the caller's unit word, others as ×magnitude. */
		public String format(double value, String meters) {
			return this.meters
				? String.format(Locale.ROOT, "%.2f", value) + meters
				: "×" + String.format(Locale.ROOT, "%.1f", value);
		}
	}

	/** Slider rows per mode; the same kind may repeat across modes. */
	private static final Kind[][] KINDS = {
		{Kind.PRESSURE, Kind.FLOW},
		{Kind.SPREAD, Kind.PRESSURE, Kind.FLOW},
		{Kind.WIDTH, Kind.FLOW},
		{Kind.FORCE},
		{Kind.SIZE, Kind.FORCE},
		{Kind.SIZE, Kind.FORCE},
		{Kind.SIZE, Kind.FORCE},
		{Kind.SIZE, Kind.FORCE}
	};

	public static Kind[] kinds(int mode) {
		// Out-of-range modes are clamped here, while defaults(int) indexes directly and throws.
		return KINDS[Math.max(0, Math.min(MODES - 1, mode))];
	}

	// ── state ────────────────────────────────────────────────────────

	private static final float[][] DEFAULTS = {
		{0.25f, 0.60f, 1.0f},
		{0.30f, 0.60f, 0.8f},
		{0.25f, 0.80f, 1.0f},
		{0.25f, 1.00f, 1.0f},
		{0.35f, 0.60f, 1.0f},
		{0.35f, 0.60f, 1.0f},
		{0.50f, 0.60f, 1.0f},
		{0.50f, 0.80f, 1.0f}
	};

	public static float[][] defaults() {
		float[][] copy = new float[DEFAULTS.length][];
		// The rows are copied so callers can edit the result without touching DEFAULTS.
		for (int i = 0; i < DEFAULTS.length; i++) copy[i] = DEFAULTS[i].clone();
		return copy;
	}

	public static float[] defaults(int mode) {
		return DEFAULTS[mode].clone();
	}

	/** ASCII roundtrip form: {@code "r:f:p;r:f:p;..."} in mode order. */
	public static String encode(float[][] values) {
		StringBuilder builder = new StringBuilder();
		for (int mode = 0; mode < MODES; mode++) {
			if (mode > 0) builder.append(';');
			// Locale.ROOT keeps '.' as the decimal mark, which is what decode() and valid()
			// accept. values needs 8 rows of at least 3. Example: defaults for mode 0 give
			// "0.250:0.600:1.000".
			builder.append(String.format(Locale.ROOT, "%.3f:%.3f:%.3f",
				values[mode][0], values[mode][1], values[mode][2]));
		}
		return builder.toString();
	}

	/** Missing or malformed modes keep their defaults; parsed values are
	    clamped to their ranges. */
	public static float[][] decode(String raw) {
		float[][] values = defaults();
		if (raw == null || raw.isBlank()) return values;
		String[] modes = raw.split(";");
		// Modes beyond the eighth are ignored.
		for (int mode = 0; mode < Math.min(MODES, modes.length); mode++) {
			String[] triplet = modes[mode].split(":");
			if (triplet.length != 3) continue;
			try {
				float radius = Float.parseFloat(triplet[0]);
				float flow = Float.parseFloat(triplet[1]);
				float pressure = Float.parseFloat(triplet[2]);
				// Non-finite values are rejected rather than clamped, since Math.max and Math.min
				// pass NaN through.
				if (!Float.isFinite(radius) || !Float.isFinite(flow) || !Float.isFinite(pressure)) continue;
				// Example: a radius of 9 is stored as 2.5.
				values[mode] = new float[] {
					(float) Kind.SIZE.clamp(radius),
					(float) Kind.FLOW.clamp(flow),
					(float) Kind.PRESSURE.clamp(pressure)
				};
			} catch (NumberFormatException ignored) {
				// A garbled field keeps this mode's defaults only.
			}
		}
		return values;
	}

	/** Structural gate before a string reaches the parser: only short
	    strings of number and separator characters are accepted. */
	public static boolean valid(Object value) {
		return value instanceof String text
			&& text.matches("[0-9.:;eE+-]{0,400}");
	}

	private ToolParams() {}
}
