package dev.elrerel.hematic.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The wheel's presentation: its geometry, palette, motion curves and
 * parameter panel, without a single Minecraft import. Drawing goes through
 * {@link Painter}, and state through plain data records.
 */
public final class ToolMenuView {
	// ── palette (ARGB) ───────────────────────────────────────────────
	public static final int TEXT       = 0xFFF3EEEC;
	public static final int LABEL      = 0xFFDDD5D3;
	public static final int MUTED      = 0xFF8D8285;
	public static final int FAINT      = 0xFF6F6568;
	public static final int LINE       = 0xFF2A2224;
	public static final int TRACK      = 0xFF2E2628;
	public static final int PANEL      = 0xFF151012;
	public static final int PANEL_EDGE = 0xFF2A1F22;
	public static final int CORE       = 0xFF100C0D;
	public static final int SECTOR     = 0xF0120E0F;
	public static final int SECTOR_SELECTED = 0xFF221A1C;
	public static final int SECTOR_HOT  = 0xFF2A2023;

	/** One accent per mode. */
	public static final int[] COLORS = {
		0xFFD83B50, 0xFFE2604F, 0xFFA72042, 0xFFF07A5A,
		0xFFC9789B, 0xFF7FC4B8, 0xFF6FB2DC, 0xFFDCBD82
	};

	public static final int PANEL_W = 124;
	public static final int PANEL_H = 150;
	public static final int ROW     = 22;
	/** The side of a mode glyph at scale 1. */
	public static final int ICON    = 16;

	// ── text/draw seam implemented at the client edge ────────────────

	public interface Painter {
		void fill(int x0, int y0, int x1, int y1, int color);

		/** An annular sector between two radii and two angles. */
		void arc(double cx, double cy, double r0, double r1,
				double a0, double a1, int color);

		void text(String text, int x, int y, int color);

		int textWidth(String text);

		/** Mode glyph drawn from its top-left corner at the given scale. */
		void icon(int slot, int x, int y, int size, boolean dim);
	}

	/** Screen geometry of the wheel and its panel. */
	public record Layout(int width, int height, double cx, double cy,
			double outer, int panelX, int panelY) {
		public double inner() {
			return outer * 0.46;
		}

		public double core() {
			return inner() - 3;
		}

		/** The radius at which the glyphs sit. */
		public double ring() {
			return (inner() + outer) / 2;
		}

		public boolean inWheel(double mx, double my) {
			return Math.hypot(mx - cx, my - cy) <= outer + 6;
		}

		public boolean inPanel(double mx, double my) {
			return mx >= panelX && mx < panelX + PANEL_W
				&& my >= panelY && my < panelY + PANEL_H;
		}

		/** The mode under the pointer, or -1 over the core or outside. */
		public int modeAt(double mx, double my) {
			double dist = Math.hypot(mx - cx, my - cy);
			if (dist < inner() || dist > outer + 6) return -1;
			return RadialMenu.index(mx - cx, my - cy);
		}

		public int rowY(int row) {
			return panelY + 60 + row * ROW;
		}

		public int trackX() {
			return panelX + 8;
		}

		public int trackWidth() {
			return PANEL_W - 16;
		}

		/** The row under the pointer, including a small grabbing margin. */
		public int sliderAt(double mx, double my, int rows) {
			for (int row = 0; row < rows; row++) {
				// Rows accept 4px beyond either track end and cover [rowY − 2, rowY + 20), so
				// adjacent rows never overlap.
				if (mx >= trackX() - 4 && mx <= trackX() + trackWidth() + 4
					&& my >= rowY(row) - 2 && my < rowY(row) + ROW - 2) {
					return row;
				}
			}
			return -1;
		}

		public double fraction(double mx) {
			return Math.max(0, Math.min(1, (mx - trackX()) / trackWidth()));
		}

		public int footerY() {
			return panelY + PANEL_H - 14;
		}

		/** 0 = reset, 1 = settings, -1 elsewhere. */
		public int linkAt(double mx, double my, int resetWidth, int settingsWidth) {
			if (my < footerY() - 3 || my > footerY() + 11) return -1;
			if (mx >= panelX + 8 && mx < panelX + 8 + resetWidth) return 0;
			if (mx >= panelX + PANEL_W - 8 - settingsWidth && mx < panelX + PANEL_W - 8) return 1;
			return -1;
		}
	}

	/** Per-frame presentation state handed in by the client. {@code grow}
	    holds each mode's hover growth; {@code swap} how fresh the panel's
	    contents are after a mode change. */
	public record State(int selected, int hovered, int dragging, int hoveredSlider,
			int hoveredLink, float[] values,
			float open, float[] grow, float swap) {}

	/** Localized wording, passed in by the client. */
	public record Labels(String[] modes, String[] descriptions, String[] params,
			String apply, String remove, String reset, String settings,
			String meters) {}

	/** Places the wheel and the panel side by side, centred on screen. */
	public static Layout layout(int width, int height) {
		// The wheel shrinks to leave room for the panel and a margin.
		double outer = Math.max(34, Math.min(66,
			Math.min((height - 48) / 2.0, (width - PANEL_W - 44) / 2.0)));
		// Example at 427×240: outer is capped at 66 and total = 132 + 20 + 124 = 276. That gives
		// left 75.5, wheel centre x 141.5 and panelX 228.
		double total = outer * 2 + 20 + PANEL_W;
		double left = (width - total) / 2.0;
		double cy = height / 2.0;
		// The panel stays 4px inside the screen. If the screen is shorter than PANEL_H + 8, the
		// outer max wins and the panel sits at 4, running past the bottom.
		int panelTop = (int) Math.max(4, Math.min(height - PANEL_H - 4,
			Math.round(cy - PANEL_H / 2.0)));
		return new Layout(width, height, left + outer, cy, outer,
			(int) Math.round(left + outer * 2 + 20), panelTop);
	}

	/** Paints one frame. */
	public static void draw(Painter painter, Layout frame, State state,
			Labels labels, int mouseX, int mouseY) {
		float open = ease(state.open);
		painter.fill(0, 0, frame.width, frame.height, alpha(0xA0080607, open));

		// The wheel grows from 88% to full size as the eased open goes from 0 to 1.
		double scale = 0.88 + 0.12 * open;
		double outer = frame.outer * scale;
		double inner = frame.inner() * scale;
		int cx = (int) Math.round(frame.cx), cy = (int) Math.round(frame.cy);

		centered(painter, labels.apply, cx, (int) Math.round(frame.cy - outer - 14), alpha(FAINT, open));
		centered(painter, labels.remove, cx, (int) Math.round(frame.cy + outer + 6), alpha(FAINT, open));

		for (int mode = 0; mode < ToolParams.MODES; mode++) {
			boolean selected = mode == state.selected;
			boolean hovered = mode == state.hovered;
			double grow = state.grow[mode] * 3 * scale;
			// Each mode gets an eighth of a turn starting at π, with a 0.03 rad gap trimmed from
			// both ends.
			double a0 = Math.PI + mode * Math.PI / 4 + 0.03;
			double a1 = Math.PI + (mode + 1) * Math.PI / 4 - 0.03;
			painter.arc(frame.cx, frame.cy, inner, outer + grow, a0, a1,
				alpha(hovered ? SECTOR_HOT : selected ? SECTOR_SELECTED : SECTOR, open));
			// The outer rim: only the selected mode shows its hue.
			painter.arc(frame.cx, frame.cy, outer + grow - 1.5, outer + grow, a0, a1,
				alpha(selected ? COLORS[mode] : hovered ? MUTED : LINE, open));
		}
		for (int mode = 0; mode < ToolParams.MODES; mode++) {
			double radius = (frame.ring() + state.grow[mode] * 1.5) * scale;
			double angle = RadialMenu.angle(mode);
			int x = (int) Math.round(frame.cx + Math.cos(angle) * radius);
			int y = (int) Math.round(frame.cy + Math.sin(angle) * radius);
			// Glyphs stay dimmed until the menu is half open, and afterwards unless selected or
			// hovered.
			painter.icon(mode, x - ICON / 2, y - ICON / 2, 1,
				!(mode == state.selected || mode == state.hovered) || open < 0.5f);
		}
		// The centre disc shows the glyph and name of the hovered or
		// selected mode.
		painter.arc(frame.cx, frame.cy, 0, frame.core() * scale, 0, Math.PI * 2,
			alpha(CORE, open));
		// Hover takes precedence. selected must be a valid mode, because it indexes labels.modes
		// directly.
		int active = state.hovered < 0 ? state.selected : state.hovered;
		if (open > 0.5f) {
			painter.icon(active, cx - ICON, cy - ICON - 5, 2, false);
			centered(painter, fit(painter, labels.modes[active],
				(int) (frame.core() * 2 - 6)), cx, cy + 14, TEXT);
		}

		// The panel slides in from 8px left of its rest position, reaching it when fully open.
		panel(painter, frame, state, labels, Math.round((1 - open) * -8), open);
	}

	private static void panel(Painter painter, Layout frame, State state,
			Labels labels, int slideX, float open) {
		int x = frame.panelX + slideX;
		int y = frame.panelY;
		int mode = state.selected;
		// COLORS is indexed without the clamping that ToolParams.kinds applies, so selected must
		// be in 0..7.
		int dye = COLORS[mode];
		painter.fill(x, y, x + PANEL_W, y + PANEL_H, alpha(PANEL_EDGE, open));
		painter.fill(x + 1, y + 1, x + PANEL_W - 1, y + PANEL_H - 1, alpha(PANEL, open));

		// Header: the mode's dye + name slide in on change.
		float enter = open * ease(state.swap);
		int rise = Math.round((1 - ease(state.swap)) * 3);
		painter.fill(x + 8, y + 10 + rise, x + 12, y + 14 + rise, alpha(dye, enter));
		painter.text(fit(painter, labels.modes[mode], PANEL_W - 26),
			x + 17, y + 8 + rise, alpha(TEXT, enter));
		List<String> lines = wrap(painter, labels.descriptions[mode],
			PANEL_W - 16);
		// At most three description lines are drawn; the rest are dropped.
		for (int i = 0; i < Math.min(3, lines.size()); i++) {
			painter.text(lines.get(i), x + 8, y + 23 + i * 10 + rise,
				alpha(MUTED, enter));
		}

		var rows = ToolParams.kinds(mode);
		for (int row = 0; row < rows.length; row++) {
			var kind = rows[row];
			// Sliders read values by channel, so kinds sharing a channel (SPREAD, WIDTH, SIZE)
			// show the same stored value.
			double value = state.values[kind.channel];
			int rowY = frame.rowY(row) + rise;
			int px = frame.trackX() + slideX;
			int w = frame.trackWidth();
			String name = labels.params[kind.ordinal()];
			String read = kind.format(value, labels.meters);
			painter.text(name, px, rowY, alpha(LABEL, enter));
			painter.text(read, px + w - painter.textWidth(read),
				rowY, alpha(MUTED, enter));
			// The bar uses the clamped fraction, while the readout above shows the raw value.
			int fill = (int) Math.round(kind.fraction(value) * w);
			painter.fill(px, rowY + 12, px + w, rowY + 14, alpha(TRACK, enter));
			painter.fill(px, rowY + 12, px + fill, rowY + 14, alpha(dye, enter));
			// The knob turns white while dragged or hovered.
			int knob = Math.max(px, Math.min(px + w - 4, px + fill - 2));
			boolean lit = state.dragging == row || state.hoveredSlider == row;
			painter.fill(knob, rowY + 9, knob + 4, rowY + 17,
				alpha(lit ? 0xFFFFFFFF : 0xFFD8D0CE, enter));
		}

		// Footer: reset on the left, settings on the right.
		int fy = frame.footerY();
		painter.fill(x + 8, fy - 6, x + PANEL_W - 8, fy - 5, alpha(LINE, open));
		painter.text(labels.reset, x + 8, fy,
			alpha(state.hoveredLink == 0 ? LABEL : FAINT, open));
		painter.text(labels.settings, x + PANEL_W - 8 - painter.textWidth(labels.settings), fy,
			alpha(state.hoveredLink == 1 ? LABEL : FAINT, open));
	}

	/** Cubic ease-out on a clamped progress. */
	public static float ease(float progress) {
		float v = Math.max(0, Math.min(1, progress));
		// Example: progress 0.5 gives 1 − 0.125 = 0.875.
		return 1 - (1 - v) * (1 - v) * (1 - v);
	}

	/** Scales an ARGB color's alpha; sub-5 results become fully transparent. */
	public static int alpha(int color, float factor) {
		float f = Math.max(0, Math.min(1, factor));
		int a = (int) ((color >>> 24) * f);
		// Example: alpha 0xF0 at factor 0.02 gives 4.8, truncated to 4 and zeroed. A zero alpha
		// lets centered() skip the text entirely.
		return (a < 5 ? 0 : a) << 24 | (color & 0xFFFFFF);
	}

	/** Greedy word wrap that never breaks a word. */
	public static List<String> wrap(Painter painter, String text, int width) {
		List<String> lines = new ArrayList<>();
		String line = "";
		// Consecutive spaces yield empty words. A single word wider than width still gets its own
		// overflowing line. Blank-free input that never fits returns one line per word.
		for (String word : text.split(" ")) {
			String next = line.isEmpty() ? word : line + " " + word;
			if (painter.textWidth(next) > width && !line.isEmpty()) {
				lines.add(line);
				line = word;
			} else {
				line = next;
			}
		}
		if (!line.isEmpty()) lines.add(line);
		return lines;
	}

	private static void centered(Painter painter, String text, int cx, int y, int color) {
		// Text at zero alpha is not drawn at all.
		if ((color >>> 24) > 0) painter.text(text, cx - painter.textWidth(text) / 2, y, color);
	}

	/** Ellipsizes overflow rather than clipping it. */
	public static String fit(Painter painter, String text, int width) {
		if (painter.textWidth(text) <= width) return text;
		String result = text;
		// Trims one char at a time until text plus the ellipsis fits. If the ellipsis alone is too
		// wide, only the ellipsis is returned.
		while (!result.isEmpty() && painter.textWidth(result + "…") > width) {
			result = result.substring(0, result.length() - 1);
		}
		return result + "…";
	}

	private ToolMenuView() {}
}
