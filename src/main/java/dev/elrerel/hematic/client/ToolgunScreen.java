/*
 * Runs the radial picker: init builds the layout and translated labels, render advances the
 * animations and hands drawing to ToolMenuView through a Painter backed by GuiGraphics. Mouse and
 * key handlers hit-test through the layout and turn hits into ToolgunClient calls for selecting,
 * sliding, scrolling or resetting values. Leaving through onClose saves via ToolgunClient.save,
 * which also holds back shooting until the left button is released. drawIcon is shared with the
 * HUD plate.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.ToolgunMode;
import dev.elrerel.hematic.core.RadialMenu;
import dev.elrerel.hematic.core.ToolMenuView;
import dev.elrerel.hematic.core.ToolParams;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The radial mode picker, drawn with the vanilla 2D API. Geometry lives in
 * {@link RadialMenu}, chrome in {@link ToolMenuView}.
 *
 * <p>Left click selects a mode, drags a slider or follows a link; releasing the right
 * button over a mode selects it and closes. Keys 1-8 select and close.
 */
public final class ToolgunScreen extends Screen {

    /** Right-button releases sooner than this after opening are ignored. */
    private static final long HOLD_MS = 220L;

    /** Mode icon textures, built on first use. */
    private static ResourceLocation[] icons;

    /**
     * Builds paths for all modes from each mode's key on first call, then reuses them; indexed by
     * mode ordinal.
     */
    private static ResourceLocation icon(int mode) {
        if (icons == null) {
            ResourceLocation[] made = new ResourceLocation[ToolParams.MODES];
            for (int i = 0; i < made.length; i++) {
                made[i] = Hematic.id("textures/gui/toolgun/" + ToolgunMode.of(i).key + ".png");
            }
            icons = made;
        }
        return icons[mode];
    }

    /**
     * Recomputed in init from the current screen size.
     */
    private ToolMenuView.Layout layout;
    private ToolMenuView.Labels labels;

    /**
     * Per-mode hover growth from 0 to 1, eased each frame in render.
     */
    private final float[] grow = new float[ToolParams.MODES];
    /**
     * Opening animation progress, 0 to 1.
     */
    private float open;
    /**
     * Starts at 1 so opening shows no swap animation; set to 0 when the mode changes or is reset,
     * so it replays.
     */
    private float swap = 1f;
    /**
     * The hover, drag and link indices below use -1 for none.
     */
    private int hovered = -1;
    private int dragging = -1;
    private int hoveredSlider = -1;
    private int hoveredLink = -1;
    /**
     * Start of the right-button hold window; see HOLD_MS.
     */
    private long openedAt;
    /**
     * Frame time used to derive dt; 0 until the first frame.
     */
    private long lastFrame;

    public ToolgunScreen() {
        super(Component.translatable("toolgun.hematic.title"));
    }

    @Override
    protected void init() {
        layout = ToolMenuView.layout(width, height);
        // Set only once, so a later re-init does not restart the hold window.
        if (openedAt == 0L) openedAt = Util.getMillis();
        String[] modes = new String[ToolParams.MODES];
        String[] descriptions = new String[ToolParams.MODES];
        // Indexed by kind ordinal.
        String[] params = new String[ToolParams.Kind.values().length];
        for (int i = 0; i < modes.length; i++) {
            ToolgunMode mode = ToolgunMode.of(i);
            modes[i] = tr(mode.title() + ".short");
            descriptions[i] = tr(mode.description());
        }
        for (ToolParams.Kind kind : ToolParams.Kind.values()) {
            params[kind.ordinal()] = tr("toolgun.hematic.param." + kind.key);
        }
        labels = new ToolMenuView.Labels(modes, descriptions, params,
                tr("toolgun.hematic.group.apply"), tr("toolgun.hematic.group.remove"),
                tr("toolgun.hematic.reset_mode"), tr("toolgun.hematic.settings"),
                tr("toolgun.hematic.unit.meters"));
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the menu.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Keep the world fully live; no dim, no blur.
    }

    /** Primitives onto the vanilla 2D batch; fully transparent ones are skipped. */
    private ToolMenuView.Painter painter(GuiGraphics g) {
        return new ToolMenuView.Painter() {
            @Override public void fill(int left, int top, int right, int bottom, int color) {
                // Colours with a zero alpha byte draw nothing, so they are skipped outright.
                if ((color >>> 24) != 0) g.fill(left, top, right, bottom, color);
            }

            @Override
            public void arc(double x, double y, double inner, double outer,
                            double start, double end, int color) {
                if ((color >>> 24) != 0) sector(g, x, y, inner, outer, start, end, color);
            }

            @Override public void text(String s, int x, int y, int color) {
                if ((color >>> 24) != 0) g.drawString(font, s, x, y, color, false);
            }

            @Override
            public int textWidth(String s) {
                return font.width(s);
            }

            @Override
            public void icon(int mode, int x, int y, int scale, boolean dim) {
                // Unselected icons are drawn at 0.55 alpha.
                drawIcon(g, mode, x, y, scale, dim ? 0.55f : 1f);
            }
        };
    }

    /** Draws one mode icon (16px texture), scaled and optionally dimmed. */
    static void drawIcon(GuiGraphics g, int mode, int x, int y, int scale, float alpha) {
        // Queued geometry is flushed first so the blend and tint set below do not apply to it.
        g.flush();
        RenderSystem.enableBlend();
        // Tints only dimmed icons; full-alpha icons draw untinted.
        if (alpha < 1f) g.setColor(0.82f, 0.78f, 0.80f, alpha);
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(scale, scale, 1f);
        g.blit(icon(mode), 0, 0, 0f, 0f, 16, 16, 16, 16);
        g.pose().popPose();
        // Resets the shader colour so later draws are not tinted.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // dt is in seconds and capped at 0.05 so a stall does not jump the animations; the first
        // frame uses 0.
        float dt = lastFrame == 0L ? 0f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Full after 0.16 s of frames, so a 0.016 s frame adds 0.1.
        open = Math.min(1f, open + dt / 0.16f);
        swap = Math.min(1f, swap + dt / 0.18f);
        int mode = ToolgunClient.mode.ordinal();
        // Hover easing lives here because it is animation state.
        hovered = dragging >= 0 ? -1 : layout.modeAt(mouseX, mouseY);
        // While dragging, the highlighted slider stays the dragged row even after the cursor
        // leaves it.
        hoveredSlider = dragging >= 0 ? dragging
                : layout.sliderAt(mouseX, mouseY, ToolParams.kinds(mode).length);
        hoveredLink = layout.linkAt(mouseX, mouseY, font.width(labels.reset()),
                font.width(labels.settings()));
        for (int i = 0; i < grow.length; i++) {
            float target = i == hovered ? 1f : 0f;
            // Each frame closes a share 1 - e^(-22 dt) of the gap to the target, about 30% at dt =
            // 0.016.
            grow[i] += (target - grow[i]) * (1f - (float) Math.exp(-dt * 22f));
        }
        ToolMenuView.draw(painter(g), layout, new ToolMenuView.State(
                mode, hovered, dragging, hoveredSlider, hoveredLink,
                ToolgunClient.values(mode), open, grow, swap), labels, mouseX, mouseY);
        super.render(g, mouseX, mouseY, partialTick);
    }

    /** Selects a mode, optionally closing the menu. */
    private void select(int mode, boolean close) {
        // The swap animation replays only on a real mode change.
        if (mode != ToolgunClient.mode.ordinal()) swap = 0f;
        ToolgunClient.select(ToolgunMode.of(mode));
        if (close) onClose();
    }

    // --- Input ---------------------------------------------------------------

    private void slide(int row, double x) {
        // Converts x to a track fraction through the layout and then to a value with kind.at;
        // set() clamps it.
        int mode = ToolgunClient.mode.ordinal();
        ToolParams.Kind kind = ToolParams.kinds(mode)[row];
        ToolgunClient.set(mode, kind, kind.at(layout.fraction(x)));
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Right click cancels, like escape.
        if (button == InputConstants.MOUSE_BUTTON_RIGHT) {
            // onClose saves the current state as well.
            onClose();
            return true;
        }
        // Other buttons get the default handling.
        if (button != InputConstants.MOUSE_BUTTON_LEFT) return super.mouseClicked(x, y, button);
        // The wheel is hit-tested first, then sliders, then links.
        int mode = layout.modeAt(x, y);
        if (mode >= 0) {
            select(mode, false);
            return true;
        }
        int row = layout.sliderAt(x, y, ToolParams.kinds(ToolgunClient.mode.ordinal()).length);
        if (row >= 0) {
            // Remembered so mouseDragged and mouseReleased keep steering this row.
            dragging = row;
            slide(row, x);
            return true;
        }
        int link = layout.linkAt(x, y, font.width(labels.reset()), font.width(labels.settings()));
        // Link 0 resets the selected mode's values and replays the swap animation.
        if (link == 0) {
            ToolgunClient.reset(ToolgunClient.mode.ordinal());
            swap = 0f;
            return true;
        }
        if (link == 1) {
            // This path replaces the screen with setScreen instead of onClose, so the values are
            // saved here first.
            ToolgunClient.save();
            minecraft.setScreen(new GraphicsScreen(this));
            return true;
        }
        // A click outside both the wheel and the panel closes the menu; dead space
        // inside them keeps it open.
        if (!layout.inWheel(x, y) && !layout.inPanel(x, y)) onClose();
        // Every left click is consumed here, even one that hits nothing.
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Releasing the left button ends a slider drag.
        if (button == InputConstants.MOUSE_BUTTON_LEFT && dragging >= 0) {
            dragging = -1;
            return true;
        }
        // Before the hold window ends, a right release falls through to the default handling. This
        // keeps the release of the press that opened the menu from selecting anything.
        if (button == InputConstants.MOUSE_BUTTON_RIGHT
                && Util.getMillis() - openedAt > HOLD_MS) {
            // A right release after the hold window selects the mode under it and closes.
            int mode = layout.modeAt(x, y);
            if (mode >= 0) select(mode, true);
            else if (!layout.inPanel(x, y)) onClose();
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (button == InputConstants.MOUSE_BUTTON_LEFT && dragging >= 0) {
            slide(dragging, x);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return scroll(mouseX, mouseY, scrollY);
    }

    /** Scrolling nudges the hovered slider's value, or the first one when none is hovered. */
    private boolean scroll(double mouseX, double mouseY, double scrollY) {
        int mode = ToolgunClient.mode.ordinal();
        ToolParams.Kind[] kinds = ToolParams.kinds(mode);
        // With no slider hovered the row is -1, and Math.max turns it into the first kind.
        int row = layout.sliderAt(mouseX, mouseY, kinds.length);
        // Any scroll amount moves one step in its direction.
        ToolgunClient.adjust(mode, kinds[Math.max(0, row)], Math.signum(scrollY));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Keys 1 to 8 map to modes 0 to 7.
        if (key >= InputConstants.KEY_1 && key <= InputConstants.KEY_8) {
            select(key - InputConstants.KEY_1, true);
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Saving here persists the state and blocks the closing click from shooting.
        ToolgunClient.save();
        super.onClose();
    }

    // --- Geometry --------------------------------------------------------------

    /**
     * Fills a ring sector from {@code a0} to {@code a1}, split into segments about 3px
     * long on the outer edge.
     */
    private static void sector(GuiGraphics g, double cx, double cy,
                               double inner, double outer, double a0, double a1, int color) {
        // Quads go into the gui render type batch at the current pose.
        VertexConsumer out = g.bufferSource().getBuffer(RenderType.gui());
        PoseStack.Pose pose = g.pose().last();
        // Splits the arc so each piece spans about 3 px on the outer edge, with at least 4. A
        // quarter turn at outer radius 60 gives ceil(π/2 × 60 / 3) = 32 pieces.
        int segments = Math.max(4,
                (int) Math.ceil((a1 - a0) * outer / 3.0));
        for (int i = 0; i < segments; i++) {
            double a = a0 + (a1 - a0) * i / segments;
            double b = a0 + (a1 - a0) * (i + 1) / segments;
            // Each piece is the quad RadialMenu.quad returns for that sub-angle, emitted vertex by
            // vertex in the given colour.
            for (float[] p : RadialMenu.quad(cx, cy, inner, outer, a, b)) {
                out.addVertex(pose, p[0], p[1], 0f).setColor(color);
            }
        }
    }

}
