// Stand-in for Minecraft's Font: measures, wraps and (through GuiGraphics) draws text with a java.awt font.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * A 9 px sans-serif face, whole-pixel advances and no antialiasing, so widths and lines are close
 * to the game's own font: capitals are about 7 px tall and a line about 9.
 */
public class Font {
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);

    /**
     * lineHeight and baseline are measured here from the java.awt face's capital H and descenders,
     * whereas the game's Font has a fixed lineHeight of 9.
     */
    public final int lineHeight;
    /** Distance from the top of a line to the baseline, the height of a capital. */
    final int baseline;
    private final FontMetrics plain;
    private final FontMetrics bold;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        hints(g);
        plain = g.getFontMetrics(PLAIN);
        bold = g.getFontMetrics(BOLD);
        var frc = g.getFontRenderContext();
        baseline = (int) Math.ceil(-PLAIN.createGlyphVector(frc, "H").getVisualBounds().getMinY());
        lineHeight = baseline + (int) Math.ceil(PLAIN.createGlyphVector(frc, "gjpqy").getVisualBounds().getMaxY());
        g.dispose();
    }

    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    static java.awt.Font face(Set<ChatFormatting> formats) {
        return formats.contains(ChatFormatting.BOLD) ? BOLD : PLAIN;
    }

    /** The advance of one character; drawing places characters by these advances. */
    int width(char c, Set<ChatFormatting> formats) {
        // The bold advance here comes from java.awt's bold face, whereas the game's font adds 1 px
        // to the plain advance of each bold glyph.
        return (formats.contains(ChatFormatting.BOLD) ? bold : plain).charWidth(c);
    }

    int width(String text, Set<ChatFormatting> formats) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += width(text.charAt(i), formats);
        return w;
    }

    public int width(String text) {
        return width(text, Set.of());
    }

    public int width(FormattedText text) {
        int[] w = {0};
        text.visit((run, formats) -> {
            w[0] += width(run, formats);
            return true;
        }, Set.of());
        return w[0];
    }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((run, formats) -> {
            w[0] += width(run, formats);
            return true;
        });
        return w[0];
    }

    /** The longest start of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += width(text.charAt(i), Set.of());
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /**
     * Wraps the text into lines no wider than maxWidth: at the last space that fits (the space is
     * dropped), inside a word only when the word alone is too wide, and at every newline.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        StringBuilder chars = new StringBuilder();
        List<Set<ChatFormatting>> styles = new ArrayList<>();
        text.visit((run, formats) -> {
            chars.append(run);
            for (int i = 0; i < run.length(); i++) styles.add(formats);
            return true;
        }, Set.of());
        int n = chars.length();
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int end = start;
            int width = 0;
            int space = -1;
            while (end < n && chars.charAt(end) != '\n') {
                int w = width(chars.charAt(end), styles.get(end));
                if (width + w > maxWidth && end > start) break;
                if (chars.charAt(end) == ' ') space = end;
                width += w;
                end++;
            }
            int next;
            if (end >= n || chars.charAt(end) == '\n' || chars.charAt(end) == ' ') {
                next = end + 1;
            } else if (space > start) {
                end = space;
                next = space + 1;
            } else {
                next = end;
            }
            lines.add(line(chars, styles, start, end));
            if (end >= n) return lines;
            start = next;
        }
    }

    /** A slice of styled characters as runs of equal formats. */
    private static FormattedCharSequence line(CharSequence chars, List<Set<ChatFormatting>> styles, int from, int to) {
        List<String> runs = new ArrayList<>();
        List<Set<ChatFormatting>> formats = new ArrayList<>();
        int run = from;
        for (int i = from + 1; i <= to; i++) {
            if (i == to || !styles.get(i).equals(styles.get(run))) {
                runs.add(chars.subSequence(run, i).toString());
                formats.add(styles.get(run));
                run = i;
            }
        }
        return visitor -> {
            for (int i = 0; i < runs.size(); i++) {
                if (!visitor.accept(runs.get(i), formats.get(i))) return false;
            }
            return true;
        };
    }
}
