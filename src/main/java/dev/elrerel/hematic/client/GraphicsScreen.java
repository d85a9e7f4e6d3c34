/*
 * Shows a four-tab settings screen that copies every config value into its own fields, lets
 * keyboard and mouse rows edit those copies, and writes them back only on save. Each call to
 * init() rebuilds the tabs, footer buttons and the visible window of rows, from suppliers that
 * page() returns for the active tab, and it is called again on any tab change, scroll or reset.
 * Rows read and write the staged fields through lambdas, so the fields are the single shared state
 * between rows, the preview and save(). Saving always writes the client values, and writes the
 * server values only when local() holds. It then records the time, and render() closes the screen
 * about 450 ms later. Blood drops are spawned by splash() on edits and saves, and drawDrops()
 * animates them on top of every frame.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.HematicConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Hematic's settings: a dark, flat screen that splashes blood wherever something is
 * toggled, picked or saved. Controls are keyboard-operable and every row shows a
 * description below the list while hovered or focused.
 */
public final class GraphicsScreen extends Screen {
    /**
     * Upper bound on the row column width; init() uses min(width - 24, 300), so narrow windows
     * keep 12 px on each side.
     */
    private static final int COLUMN_WIDTH = 300;
    /**
     * Row height in pixels and also the unit of scrolling; visibleRows is the row area height
     * divided by this.
     */
    private static final int ROW = 20;

    private static final int BG = 0xFF131011;
    private static final int LINE = 0xFF2A2224;
    private static final int TEXT = 0xFFE8E2E0;
    private static final int LABEL = 0xFFDDD5D3;
    private static final int MUTED = 0xFF8D8285;
    private static final int FAINT = 0xFF6F6568;
    private static final int RED = 0xFF9E1429;
    private static final int RED_HOT = 0xFFB3182F;
    private static final int RED_DARK = 0xFF6E0F1E;
    private static final int BORDER = 0xFF3B3134;
    private static final int BORDER_HOT = 0xFF5A4A4E;
    private static final int TRACK = 0xFF2E2628;
    private static final int PANEL = 0xFF1A1617;
    private static final int WHITE = 0xFFF3EEEC;

    /**
     * Swatch colours are kept as lowercase hex without '#', the same form hex() produces, so
     * Swatches can match the staged colour by plain string equality.
     */
    private static final String[] BLOOD = {"940616", "5c0510", "2a5d9e", "3f8f2a"};
    private static final String[] OUTLINE = {"21040a", "000000", "4a0a14"};

    /**
     * Indexed as [setting][preset]: row 0 is distance, row 1 surfaces, row 2 client drops, row 3
     * mesh detail, and each column is one preset index 0..3. For example, preset 1 gives 48, 192,
     * 192 and 1.
     */
    private static final int[][] PRESETS = {{24, 48, 64, 96}, {96, 192, 320, 512}, {64, 192, 192, 256}, {0, 1, 2, 2}};

    /**
     * Position in this array is the tab index used by the tab field and by the switch in page(),
     * and each name also forms the "tab." translation key.
     */
    private static final String[] TABS = {"blood", "graphics", "puddles", "world"};

    /**
     * Downward acceleration for splash drops in pixels per second squared, applied in drawDrops().
     */
    private static final float GRAVITY = 650f;

    /** A 28x14 puddle silhouette used by the preview. */
    private static final int MASK_W = 28;
    private static final int MASK_H = 14;
    /**
     * Row-major mask values, one per cell, built once when the class loads.
     */
    private static final float[] MASK = mask();

    /**
     * Every translation key on this screen is prefixed with graphics.hematic., so callers pass
     * only the suffix.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("graphics.hematic." + key, args);
    }

    private final Screen parent;

    /**
     * Eased animation values keyed by row key. The map survives init(), so a toggle keeps easing
     * smoothly while rows are rebuilt.
     */
    private final Map<String, Float> anim = new HashMap<>();
    /**
     * Live splash drops; splash() caps the list at 80 and drawDrops() removes faded stains.
     */
    private final List<Drop> drops = new ArrayList<>();
    private final Random random = new Random();

    private final List<Row> rows = new ArrayList<>();

    /**
     * tab indexes TABS; scroll is the page index of the first visible row.
     */
    private int tab;
    private int scroll;

    /**
     * Layout values that init() recomputes from the window size on each rebuild.
     */
    private int colX;
    private int colW;
    private int headX;
    private int headW;
    private int rowsTop;
    private int rowsBottom;
    private int visibleRows;
    private int descY;

    /**
     * A negative value means the tab underline has not been placed yet; the first render snaps it
     * to the active tab instead of easing from zero.
     */
    private float indicator = -1;
    private float indicatorW;

    /**
     * Seconds since the previous frame, capped at 0.05, shared by every easing and drop update.
     */
    private float dt;
    private long lastFrame;
    /**
     * Stays -1 until save() runs. After that, the Done button reads "saved", further saves are
     * ignored and render() closes the screen 450 ms later.
     */
    private long savedAt = -1;

    /** The slider currently receiving mouse drags, cleared on release. */
    private Slider drag;

    // All settings read up front; cancel simply closes without touching anything.
    private HematicConfig.BloodStyle style = HematicConfig.STYLE.get();
    private HematicConfig.Renderer renderer = HematicConfig.RENDERER.get();
    private int distance = HematicConfig.RENDER_DISTANCE.get();
    private int surfaces = HematicConfig.RENDER_FILMS.get();
    private int clientDrops = HematicConfig.CLIENT_DROPS.get();
    private int detail = HematicConfig.MESH_DETAIL.get();
    private boolean enabled = HematicConfig.VISIBLE.get();
    private boolean coats = HematicConfig.COATINGS.get();
    private boolean items = HematicConfig.ITEM_STAINS.get();
    private boolean gore = HematicConfig.GORE.get();
    private boolean gloss = HematicConfig.GLOSS.get();
    private boolean smooth = HematicConfig.SMOOTHING.get();
    private boolean lod = HematicConfig.LOD.get();
    private boolean diagnostics = HematicConfig.DIAGNOSTICS.get();

    private double budget = HematicConfig.SIM_BUDGET.get();
    private double amount = HematicConfig.AMOUNT.get();
    private HematicConfig.SpatterStyle spatter = HematicConfig.SPATTER.get();
    private int simSurfaces = HematicConfig.SIM_SURFACES.get();
    private int serverDrops = HematicConfig.MAX_DROPS.get();

    private double opacity = HematicConfig.OPACITY.get();
    private double softness = HematicConfig.EDGE_SOFTNESS.get();
    private double outline = HematicConfig.OUTLINE_STRENGTH.get();
    /**
     * Colours are staged in normalised hex form so they compare equal to the swatch presets.
     */
    private String bloodColor = hex(HematicConfig.BLOOD_COLOR.get());
    private String outlineColor = hex(HematicConfig.OUTLINE_COLOR.get());

    private boolean rain = HematicConfig.RAIN_WASH.get();
    private int rainTime = HematicConfig.RAIN_SECONDS.get();
    private int fade = HematicConfig.FADE_SECONDS.get();

    public GraphicsScreen(Screen parent) {
        super(tr("title"));
        this.parent = parent;
    }

    /**
     * Removes every '#' and lowercases with the root locale, so "#AB12CD" becomes "ab12cd" on any
     * system locale.
     */
    private static String hex(String value) {
        return value.replace("#", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Parses the normalised hex and keeps the low 24 bits. Input that Integer.parseInt rejects
     * throws a NumberFormatException, which is caught here and yields the first blood swatch
     * colour instead, so drawing never fails on a bad config string.
     */
    private static int rgb(String hex) {
        try {
            return Integer.parseInt(hex(hex), 16) & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return 0x940616;
        }
    }

    /** Server values are only editable outside a world or when this machine runs its own server. */
    private boolean local() {
        // True on the title screen, where there is no level, or in singleplayer. It is false while
        // minecraft is still null before the screen is initialised.
        return minecraft != null && (minecraft.level == null || minecraft.hasSingleplayerServer());
    }

    // ------------------------------------------------------------------ layout

    @Override
    protected void init() {
        // The header band is up to 440 px wide and centred; the tabs and footer buttons align to
        // its edges.
        headW = Math.min(width - 24, 440);
        headX = (width - headW) / 2;
        colW = Math.min(width - 24, COLUMN_WIDTH);
        colX = (width - colW) / 2;
        descY = height - 50;
        // The puddles tab starts rows 60 px lower to leave room for the preview, which is drawn at
        // y 42 with a height of 52.
        rowsTop = tab == 2 ? 102 : 42;
        rowsBottom = descY - 6;
        // At least one row even in tiny windows. For example, at height 240, descY is 190 and
        // rowsBottom 184, so (184 - 42) / 20 gives 7 rows.
        visibleRows = Math.max(1, (rowsBottom - rowsTop) / ROW);

        // Everything is rebuilt from scratch. drag is cleared because the slider it pointed at is
        // discarded with the old widgets.
        clearWidgets();
        rows.clear();
        drag = null;

        // Tabs are placed right to left from the header's right edge; x is reduced before each
        // construction, so the last tab ends up rightmost.
        int x = headX + headW;
        for (int i = TABS.length - 1; i >= 0; i--) {
            int w = font.width(tr("tab." + TABS[i])) + 16;
            addRenderableWidget(new Tab(i, x -= w, w));
        }

        // Only the suppliers for the visible window are invoked, so rows scrolled out of view are
        // never constructed.
        List<Supplier<Row>> page = page();
        // Re-clamps the scroll because the page size or visibleRows may have changed through a
        // resize, a reset or a tab switch.
        scroll = Mth.clamp(scroll, 0, Math.max(0, page.size() - visibleRows));
        for (int i = scroll; i < Math.min(page.size(), scroll + visibleRows); i++) {
            Row row = page.get(i).get();
            row.setY(rowsTop + (i - scroll) * ROW);
            // Sets the widget message to "label: value" before the row is shown, so narration is
            // correct from the first frame.
            row.refresh();
            rows.add(addRenderableWidget(row));
        }

        int y = height - 26;
        // Done is at least 70 px wide. Both button widths pad their label text by 24 px.
        int done = Math.max(70, font.width(tr("done")) + 24);
        int cancel = font.width(tr("cancel")) + 24;

        // Reset only overwrites the staged fields; nothing reaches the config until save(). init()
        // rebuilds the rows so they show the defaults, and Swatches recompute their lists.
        addRenderableWidget(new Flat(0, headX, y, font.width(tr("reset_all")) + 4, () -> tr("reset_all"), () -> {
            defaults();
            init();
        }));
        // Cancel sits to the left of Done with a 6 px gap between them.
        addRenderableWidget(new Flat(1, headX + headW - done - 6 - cancel, y, cancel, () -> tr("cancel"), this::onClose));
        // The label is a supplier that Flat re-reads each frame, so it switches to "saved" without
        // a rebuild.
        addRenderableWidget(new Flat(2, headX + headW - done, y, done,
                () -> tr(savedAt < 0 ? "done" : "saved"), this::save));
    }

    /** The interactive rows of the active page; the puddle preview is not one. */
    private List<Supplier<Row>> page() {
        // The order of additions is the on-screen row order and the index space that scroll counts
        // in.
        List<Supplier<Row>> page = new ArrayList<>();
        switch (tab) {
            case 0 -> {
                page.add(() -> new Toggle("enabled", () -> enabled, value -> enabled = value));
                page.add(() -> new Choice("style",
                        new Component[]{tr("style.short.pixel"), tr("style.short.real")},
                        () -> style == HematicConfig.BloodStyle.PIXEL ? 0 : 1,
                        index -> style = index == 0 ? HematicConfig.BloodStyle.PIXEL : HematicConfig.BloodStyle.REALISTIC));
                // Spatter and amount are server values. Their rows stay visible but inactive when
                // not local(), which also stops mouse and key input.
                page.add(() -> {
                    Choice choice = new Choice("spatter",
                            new Component[]{tr("spatter.short.real"), tr("spatter.short.arcade")},
                            () -> spatter.ordinal(), index -> spatter = HematicConfig.SpatterStyle.values()[index]);
                    choice.active = local();
                    return choice;
                });
                // selectedPreset() returns -1 when the staged values match no preset, and Choice
                // then shows the custom label.
                page.add(() -> new Choice("preset",
                        new Component[]{tr("preset.0"), tr("preset.1"), tr("preset.2"), tr("preset.3")},
                        this::selectedPreset, this::preset));
                page.add(() -> {
                    // Amount is handled as hundredths: 0..500 in steps of 10 covers 0.0 to 5.0 in
                    // steps of 0.1. A staged 1.25 reads back as 125 and displays as "1.3".
                    Slider slider = new Slider("amount", 0, 500, 10, () -> (int) Math.round(amount * 100),
                            value -> amount = value / 100.0, value -> tr("amount.value", String.format(Locale.ROOT, "%.1f", value / 100.0)));
                    slider.active = local();
                    return slider;
                });
                page.add(() -> new Toggle("coats", () -> coats, value -> coats = value));
                page.add(() -> new Toggle("items", () -> items, value -> items = value));
                page.add(() -> new Toggle("gore", () -> gore, value -> gore = value));
            }
            case 1 -> {
                // Slider ranges are in integer units with snapping steps; distance runs 8..128 in
                // steps of 8.
                page.add(() -> new Slider("distance", 8, 128, 8, () -> distance,
                        value -> distance = value, value -> tr("distance.value", value)));
                page.add(() -> new Slider("surfaces", 16, 1024, 16, () -> surfaces,
                        value -> surfaces = value, value -> Component.literal(String.valueOf(value))));
                page.add(() -> new Slider("drops", 32, 384, 32, () -> clientDrops,
                        value -> clientDrops = value, value -> Component.literal(String.valueOf(value))));
                page.add(() -> new Choice("detail",
                        new Component[]{tr("detail.short.0"), tr("detail.short.1"), tr("detail.short.2")},
                        () -> detail, value -> detail = value));
                page.add(() -> new Toggle("gloss", () -> gloss, value -> gloss = value));
                page.add(() -> new Toggle("smooth", () -> smooth, value -> smooth = value));
                page.add(() -> new Toggle("lod", () -> lod, value -> lod = value));
                // Option labels come from the enum itself, so the choice lists every renderer in
                // ordinal order, matching the ordinal getter and the modes[index] setter.
                HematicConfig.Renderer[] modes = HematicConfig.Renderer.values();
                Component[] names = new Component[modes.length];
                for (int i = 0; i < modes.length; i++) {
                    names[i] = tr("renderer.short." + modes[i].name().toLowerCase(Locale.ROOT));
                }
                page.add(() -> new Choice("renderer", names, () -> renderer.ordinal(), index -> renderer = modes[index]));
                page.add(() -> new Toggle("diagnostics", () -> diagnostics, value -> diagnostics = value));
            }
            case 2 -> {
                // Fractions from 0 to 1 are edited as whole percentages; opacity is held at 10% or
                // above.
                page.add(() -> new Slider("opacity", 10, 100, 5, () -> (int) Math.round(opacity * 100),
                        value -> opacity = value / 100.0, value -> tr("percent", value)));
                page.add(() -> new Slider("softness", 0, 100, 5, () -> (int) Math.round(softness * 100),
                        value -> softness = value / 100.0, value -> tr("percent", value)));
                // Each swatch row offers the fixed presets, plus the staged colour if it is not
                // one of them.
                page.add(() -> new Swatches("blood_color", BLOOD, () -> bloodColor, value -> bloodColor = value));
                page.add(() -> new Swatches("outline_color", OUTLINE, () -> outlineColor, value -> outlineColor = value));
                page.add(() -> new Slider("outline", 0, 100, 5, () -> (int) Math.round(outline * 100),
                        value -> outline = value / 100.0, value -> tr("percent", value)));
            }
            default -> {
                // When not local() the world page has no rows, so scrolling is disabled and
                // render() shows an explanation instead.
                if (local()) {
                    // Budget is handled in tenths of a millisecond: 2..10 maps to 0.2..1.0 ms.
                    page.add(() -> new Slider("budget", 2, 10, 1, () -> (int) Math.round(budget * 10),
                            value -> budget = value / 10.0,
                            value -> Component.literal(String.format(Locale.ROOT, "%.1f ms", value / 10.0))));
                    page.add(() -> new Slider("sim_surfaces", 1, 32, 1,
                            () -> simSurfaces, value -> simSurfaces = value, value -> Component.literal(String.valueOf(value))));
                    page.add(() -> new Slider("server_drops", 16, 96, 8,
                            () -> serverDrops, value -> serverDrops = value, value -> Component.literal(String.valueOf(value))));
                    page.add(() -> new Toggle("rain", () -> rain, value -> rain = value));
                    page.add(() -> new Slider("rain_time", 5, 600, 5,
                            () -> rainTime, value -> rainTime = value, value -> tr("seconds", value)));
                    // Fade is stored in seconds and moves in steps of one minute. Zero reads as
                    // "never", and 3600 reads as 60 minutes.
                    page.add(() -> new Slider("fade", 0, 7200, 60, () -> fade, value -> fade = value,
                            value -> value == 0 ? tr("never") : tr("minutes", value / 60)));
                }
            }
        }
        return page;
    }

    /** Number of rows on the active page. */
    private int pageSize() {
        // Builds a fresh supplier list but invokes none of the suppliers, so no rows are
        // constructed just to count them.
        return page().size();
    }

    /**
     * Applies one column of PRESETS and forces smoothing and LOD on, with gloss only above preset
     * 0. selectedPreset() must test exactly these same rules or a preset would never read back.
     */
    private void preset(int preset) {
        distance = PRESETS[0][preset];
        surfaces = PRESETS[1][preset];
        clientDrops = PRESETS[2][preset];
        detail = PRESETS[3][preset];
        gloss = preset > 0;
        smooth = true;
        lod = true;
    }

    /** A preset reads back only while the staged values still are that preset. */
    private int selectedPreset() {
        // Returns the first matching preset. For example, after preset(2) the values 64, 192, 192,
        // 2 with gloss, smoothing and LOD on return 2. Changing any one of them returns -1.
        for (int p = 0; p < 4; p++) {
            if (distance == PRESETS[0][p] && surfaces == PRESETS[1][p] && clientDrops == PRESETS[2][p]
                    && detail == PRESETS[3][p] && gloss == (p > 0) && smooth && lod) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Resets every staged field, server ones included, whether or not local() holds; save() still
     * writes server values only when local().
     */
    private void defaults() {
        opacity = HematicConfig.OPACITY.getDefault();
        softness = HematicConfig.EDGE_SOFTNESS.getDefault();
        outline = HematicConfig.OUTLINE_STRENGTH.getDefault();
        bloodColor = hex(HematicConfig.BLOOD_COLOR.getDefault());
        outlineColor = hex(HematicConfig.OUTLINE_COLOR.getDefault());
        rain = HematicConfig.RAIN_WASH.getDefault();
        rainTime = HematicConfig.RAIN_SECONDS.getDefault();
        fade = HematicConfig.FADE_SECONDS.getDefault();
        style = HematicConfig.STYLE.getDefault();
        renderer = HematicConfig.RENDERER.getDefault();
        distance = HematicConfig.RENDER_DISTANCE.getDefault();
        surfaces = HematicConfig.RENDER_FILMS.getDefault();
        clientDrops = HematicConfig.CLIENT_DROPS.getDefault();
        detail = HematicConfig.MESH_DETAIL.getDefault();
        enabled = HematicConfig.VISIBLE.getDefault();
        coats = HematicConfig.COATINGS.getDefault();
        items = HematicConfig.ITEM_STAINS.getDefault();
        gore = HematicConfig.GORE.getDefault();
        gloss = HematicConfig.GLOSS.getDefault();
        smooth = HematicConfig.SMOOTHING.getDefault();
        lod = HematicConfig.LOD.getDefault();
        diagnostics = HematicConfig.DIAGNOSTICS.getDefault();
        spatter = HematicConfig.SPATTER.getDefault();
        budget = HematicConfig.SIM_BUDGET.getDefault();
        amount = HematicConfig.AMOUNT.getDefault();
        simSurfaces = HematicConfig.SIM_SURFACES.getDefault();
        serverDrops = HematicConfig.MAX_DROPS.getDefault();
    }

    private void save() {
        // Ignores repeated presses during the 450 ms close delay, so the config is written once.
        if (savedAt >= 0) {
            return;
        }
        HematicConfig.OPACITY.set(opacity);
        HematicConfig.EDGE_SOFTNESS.set(softness);
        HematicConfig.OUTLINE_STRENGTH.set(outline);
        HematicConfig.BLOOD_COLOR.set(bloodColor);
        HematicConfig.OUTLINE_COLOR.set(outlineColor);
        HematicConfig.STYLE.set(style);
        HematicConfig.RENDERER.set(renderer);
        HematicConfig.RENDER_DISTANCE.set(distance);
        HematicConfig.RENDER_FILMS.set(surfaces);
        HematicConfig.CLIENT_DROPS.set(clientDrops);
        HematicConfig.MESH_DETAIL.set(detail);
        HematicConfig.VISIBLE.set(enabled);
        HematicConfig.COATINGS.set(coats);
        HematicConfig.ITEM_STAINS.set(items);
        HematicConfig.GORE.set(gore);
        HematicConfig.GLOSS.set(gloss);
        HematicConfig.SMOOTHING.set(smooth);
        HematicConfig.LOD.set(lod);
        HematicConfig.DIAGNOSTICS.set(diagnostics);
        // Client values are persisted as one batch after all the set calls.
        HematicConfig.CLIENT.save();

        // Server-side values are written only when local(); otherwise any staged edits to them are
        // dropped.
        if (local()) {
            HematicConfig.RAIN_WASH.set(rain);
            HematicConfig.RAIN_SECONDS.set(rainTime);
            HematicConfig.FADE_SECONDS.set(fade);
            HematicConfig.SIM_BUDGET.set(budget);
            HematicConfig.AMOUNT.set(amount);
            HematicConfig.SPATTER.set(spatter);
            HematicConfig.SIM_SURFACES.set(simSurfaces);
            HematicConfig.MAX_DROPS.set(serverDrops);
            HematicConfig.COMMON.save();
        }

        BloodMaterials.clear();
        // Stamping the time starts the delayed close in render(), giving the splash time to play
        // and the button time to show "saved".
        savedAt = Util.getMillis();
        // Finds the Done button, which is Flat kind 2, and splashes ten drops from its top centre.
        for (var listener : children()) {
            if (listener instanceof Flat flat && flat.kind == 2) {
                splash(flat.getX() + flat.getWidth() / 2f, flat.getY() + 4, 10);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses unless opened from the toolgun screen.
        return !(parent instanceof ToolgunScreen);
    }

    @Override
    public void onClose() {
        // Returns to the opening screen. Staged values that were not saved are simply discarded
        // with this screen.
        minecraft.setScreen(parent);
    }

    // ----------------------------------------------------------------- input

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Only the slider grabbed by Slider.press receives drags, and only the horizontal position
        // matters.
        if (drag != null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            drag.dragTo(x);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The release splashes at the thumb, then drag and the screen's dragging flag are both
        // cleared so later drags go to normal widgets.
        if (drag != null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            drag.release();
            drag = null;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the vertical wheel delta scrolls.
        return scrollBy(mouseX, mouseY, deltaY);
    }

    private boolean scrollBy(double mouseX, double mouseY, double amount) {
        int total = pageSize();
        int max = Math.max(0, total - visibleRows);
        // Wheel input counts only over the column, including 8 px to the left and 12 px to the
        // right for the scrollbar, and only when the page overflows; otherwise it is reported as
        // unhandled.
        if (mouseX < colX - 8 || mouseX > colX + colW + 12 || mouseY < rowsTop || mouseY > rowsBottom || max == 0) {
            return false;
        }
        // Moves one row per event whatever the delta's size. A positive delta, from wheel up,
        // decreases scroll, so scroll 3 with delta 2.5 becomes 2.
        int next = Mth.clamp(scroll - (int) Math.signum(amount), 0, max);
        if (next != scroll) {
            scroll = next;
            // The window of rows is rebuilt only when the offset actually changed.
            init();
        }
        return true;
    }

    // ----------------------------------------------------------------- render

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background is filled in render().
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // The first frame gets dt 0. The 0.05 s cap keeps easing and drops from jumping after a
        // stall.
        dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;

        // This is the delayed close that save() arms. It returns before drawing, so nothing
        // renders on the closing frame.
        if (savedAt >= 0 && now - savedAt > 450) {
            onClose();
            return;
        }

        // Opaque full-screen fill; renderBackground is left empty so this is the only background.
        g.fill(0, 0, width, height, BG);
        g.drawString(font, Component.literal("Hematic").withStyle(ChatFormatting.BOLD), headX, 16, TEXT, false);
        g.fill(headX, 30, headX + headW, 31, LINE);

        // Sliding tab underline eases toward the active tab.
        for (var listener : children()) {
            if (listener instanceof Tab tab && tab.index == this.tab) {
                // First frame: place the underline directly on the active tab.
                if (indicator < 0) {
                    indicator = tab.getX();
                    indicatorW = tab.getWidth();
                }
                // Frame-rate independent easing, k = 1 - e^(-18 dt). At 60 fps, dt is about
                // 0.0167, so k is about 0.26 and the underline covers about a quarter of the
                // remaining distance per frame.
                float k = 1 - (float) Math.exp(-dt * 18);
                indicator += (tab.getX() - indicator) * k;
                indicatorW += (tab.getWidth() - indicatorW) * k;
                g.fill(Math.round(indicator), 29, Math.round(indicator + indicatorW), 31, RED);
            }
        }

        if (tab == 2) {
            preview(g, colX, 42, colW, 52);
        }
        // The world page is empty for remote players, so a heading and a wrapped, centred
        // explanation fill the row area.
        if (tab == 3 && !local()) {
            center(g, tr("simulation.remote"), rowsTop + 8, TEXT);
            int y = rowsTop + 24;
            for (var line : font.split(tr("simulation.remote.desc"), colW)) {
                g.drawString(font, line, colX + (colW - font.width(line)) / 2, y, MUTED, false);
                y += 10;
            }
        }

        // Scrollbar, only when the column overflows.
        int max = Math.max(0, pageSize() - visibleRows);
        if (max > 0) {
            // The thumb length is proportional to the visible share, with a 10 px minimum. For
            // example, with 7 visible rows and max 3, the track is 140, the thumb 140 * 7 / 10 =
            // 98, and at scroll 3 its top sits at rowsTop + 42.
            int track = visibleRows * ROW;
            int thumb = Math.max(10, track * visibleRows / (visibleRows + max));
            int y = rowsTop + (track - thumb) * scroll / max;
            g.fill(colX + colW + 8, rowsTop, colX + colW + 9, rowsTop + track, LINE);
            g.fill(colX + colW + 8, y, colX + colW + 9, y + thumb, MUTED);
        }

        // Description of whatever is under the cursor or has focus, otherwise a
        // standing warning for the realistic style.
        Row about = null;
        // The last hovered row wins, and hover takes priority over focus, so the mouse overrides
        // keyboard focus for the description.
        for (Row row : rows) {
            if (row.isHovered()) {
                about = row;
            }
        }
        if (about == null) {
            for (Row row : rows) {
                if (row.isFocused()) {
                    about = row;
                }
            }
        }
        // Shown only when nothing is hovered or focused on the blood tab with the realistic style.
        // It uses the same two-line layout as descriptions, in its own colour.
        if (about == null && tab == 0 && style == HematicConfig.BloodStyle.REALISTIC) {
            var warning = font.split(tr("style.alpha_warning"), Math.min(width - 24, headW));
            int warningY = descY + (warning.size() > 1 ? 0 : 5);
            for (int i = 0; i < Math.min(2, warning.size()); i++) {
                var line = warning.get(i);
                g.drawString(font, line, (width - font.width(line)) / 2, warningY + i * 10, 0xFFE0A040, false);
            }
        }
        if (about != null) {
            var lines = font.split(about.tip(), Math.min(width - 24, headW));
            // At most two lines; a single line is shifted down to sit centred in that space.
            int y = descY + (lines.size() > 1 ? 0 : 5);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                var line = lines.get(i);
                g.drawString(font, line, (width - font.width(line)) / 2, y + i * 10, MUTED, false);
            }
        }

        // Widgets draw over the background and text, then the drops draw last so splashes land on
        // top of the controls.
        super.render(g, mouseX, mouseY, partialTick);
        drawDrops(g);
    }

    private void center(GuiGraphics g, Component text, int y, int color) {
        g.drawString(font, text, (width - font.width(text)) / 2, y, color, false);
    }

    /**
     * Draws a 1 px outline. The side strips skip the top and bottom rows, which the horizontal
     * strips already cover.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * A key seen for the first time starts at its target, so nothing animates on first appearance.
     * Values ease at rate 16 and snap once within 0.01, so they settle exactly on 0 or 1.
     */
    private float animate(String key, float target) {
        float value = anim.getOrDefault(key, target);
        value += (target - value) * (1 - (float) Math.exp(-dt * 16));
        if (Math.abs(target - value) < 0.01f) {
            value = target;
        }
        anim.put(key, value);
        return value;
    }

    /**
     * Blends each channel linearly and forces full alpha. Input alpha is ignored. t = 0.5 between
     * 0x000000 and 0xFFFFFF gives 0x7F in each channel.
     */
    private static int mix(int a, int b, float t) {
        int red = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int green = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int blue = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    // ---------------------------------------------------------------- preview

    /** A puddle preview drawn from the staged settings. */
    private void preview(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL);

        // Each mask cell is drawn as a 3 px block: 84 by 42 px, centred in the panel.
        final int cell = 3;
        int ox = x + (w - MASK_W * cell) / 2;
        int oy = y + (h - MASK_H * cell) / 2;
        int base = rgb(bloodColor);
        int edgeColor = rgb(outlineColor);
        float soft = (float) softness;
        float line = (float) outline;
        float alpha = (float) opacity;

        for (int cy = 0; cy < MASK_H; cy++) {
            for (int cx = 0; cx < MASK_W; cx++) {
                float m = MASK[cy * MASK_W + cx];
                // Cells at or below 0.02 lie outside the puddle and are skipped.
                if (m <= 0.02f) {
                    continue;
                }
                // The soft edge ramp widens with softness, spanning 0.08 at softness 0 and 0.63 at
                // 1. For example, at softness 0.5 and m 0.2, edge is 0.18 / 0.355, about 0.51.
                float edge = Mth.clamp((m - 0.02f) / (0.08f + soft * 0.55f), 0, 1);
                // At softness 0 the edge becomes a hard cutoff at m > 0.06.
                float a = alpha * (soft > 0 ? edge : (m > 0.06f ? 1 : 0));
                if (a <= 0) {
                    continue;
                }
                // Rim cells with m below 0.2 blend toward the outline colour by the outline
                // strength; the interior keeps the base colour.
                int c = m < 0.2f && line > 0 ? mix(base, edgeColor, line) : 0xFF000000 | base;
                // The rim is darkened: 0.8 brightness at m 0, rising to full at m of 0.625 and
                // above.
                float depth = 0.8f + 0.2f * Math.min(1, m * 1.6f);
                int red = (int) (((c >> 16) & 0xFF) * depth);
                int green = (int) (((c >> 8) & 0xFF) * depth);
                int blue = (int) ((c & 0xFF) * depth);
                // Gloss adds highlights to a fixed scatter of thick cells where (7cx + 3cy) is a
                // multiple of 13, brightening each channel with a clamp at 255.
                if (gloss && m > 0.6f && (cx * 7 + cy * 3) % 13 == 0) {
                    red = Math.min(255, red + 90);
                    green = Math.min(255, green + 60);
                    blue = Math.min(255, blue + 64);
                }
                // Opacity becomes the top byte of the ARGB colour passed to fill.
                g.fill(ox + cx * cell, oy + cy * cell, ox + cx * cell + cell, oy + cy * cell + cell,
                        ((int) (a * 255) << 24) | (red << 16) | (green << 8) | blue);
            }
        }
    }

    /** Metaball silhouette with a little deterministic rim noise. */
    private static float[] mask() {
        // Each cell takes its strongest blob falloff, 1 - distance / radius, with y stretched by
        // 1.3 so blobs look flatter. It then adds noise of ±0.08 from a Park-Miller generator with
        // a fixed seed, so the shape is the same every run. The seed stays below 2^31, so the
        // product with 16807 fits in a long.
        float[] out = new float[MASK_W * MASK_H];
        // Each blob is {centre x, centre y, radius} in cell units.
        float[][] blobs = {{11f, 7f, 6.5f}, {17.5f, 6.5f, 4.6f}, {13.5f, 10f, 4.0f}, {6f, 9f, 2.4f}, {22f, 9.5f, 1.8f}};
        long seed = 17;
        for (int y = 0; y < MASK_H; y++) {
            for (int x = 0; x < MASK_W; x++) {
                float m = 0;
                for (float[] b : blobs) {
                    m = Math.max(m, 1 - (float) Math.hypot(x + 0.5 - b[0], (y + 0.5 - b[1]) * 1.3) / b[2]);
                }
                seed = seed * 16807 % 2147483647;
                m += ((seed / 2147483647f) - 0.5f) * 0.16f;
                // Values are capped at 1 but can be negative far from every blob; the preview
                // skips those cells.
                out[y * MASK_W + x] = Math.min(1, m);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ drops

    private static final class Drop {
        float x;
        float y;
        float vx;
        float vy;
        float flight;
        float age;
        int size;
        int color;
    }

    private void splash(float x, float y, int count) {
        int base = rgb(bloodColor);
        for (int i = 0; i < count; i++) {
            Drop drop = new Drop();
            // Angles run from -0.2π to -0.8π, a 108° fan centred on straight up, since negative y
            // is up on screen. Speeds run from 45 to 120 px/s.
            double a = -Math.PI * (0.2 + 0.6 * random.nextDouble());
            double speed = 45 + 75 * random.nextDouble();
            drop.x = x;
            drop.y = y;
            drop.vx = (float) (Math.cos(a) * speed);
            drop.vy = (float) (Math.sin(a) * speed);
            // Each drop flies for 0.35 to 0.6 s before it turns into a stain.
            drop.flight = 0.35f + 0.25f * random.nextFloat();
            drop.size = 1 + random.nextInt(2);
            float shade = 0.75f + 0.4f * random.nextFloat();
            // Each channel is scaled by a shade of 0.75 to 1.15, with red also raised by 24, and
            // every channel is clamped at 255.
            drop.color = (Math.min(255, (int) (((base >> 16) & 0xFF) * shade) + 24) << 16)
                    | (Math.min(255, (int) (((base >> 8) & 0xFF) * shade)) << 8)
                    | Math.min(255, (int) ((base & 0xFF) * shade));
            drops.add(drop);
        }
        // Oldest drops are removed first to keep at most 80.
        while (drops.size() > 80) {
            drops.remove(0);
        }
    }

    /**
     * Age advances only here, so drops progress only while the screen renders. Position uses
     * closed-form projectile motion, frozen at t = flight where the drop lands.
     */
    private void drawDrops(GuiGraphics g) {
        Iterator<Drop> iterator = drops.iterator();
        while (iterator.hasNext()) {
            Drop drop = iterator.next();
            drop.age += dt;
            float t = Math.min(drop.age, drop.flight);
            float px = drop.x + drop.vx * t;
            float py = drop.y + drop.vy * t + GRAVITY * 0.5f * t * t;
            if (drop.age < drop.flight) {
                int x = Math.round(px);
                int y = Math.round(py);
                g.fill(x, y, x + drop.size, y + drop.size, 0xFF000000 | drop.color);
                continue;
            }
            float stain = drop.age - drop.flight;
            if (stain > 1.4f) {
                iterator.remove();
                continue;
            }
            // The stain fades in to 0.9 over 0.14 s, then fades out linearly to 0 at 1.4 s. For
            // example, at 0.77 s alpha is 0.9 * (1 - 0.63 / 1.26) = 0.45.
            float alpha = stain < 0.14f ? stain / 0.14f * 0.9f : 0.9f * (1 - (stain - 0.14f) / 1.26f);
            // A stain is twice as wide as its drop and is centred on the landing x.
            int x = Math.round(px - drop.size * 0.5f);
            int y = Math.round(py);
            g.fill(x, y, x + drop.size * 2, y + drop.size, ((int) (alpha * 255) << 24) | drop.color);
        }
    }

    // ------------------------------------------------------------------ rows

    /** A labelled control row with a description. Rows handle their own keyboard input. */
    private abstract class Row extends AbstractWidget {
        /**
         * Base translation key for the label; it is also the anim key and the prefix of the tip
         * key.
         */
        final String key;

        Row(String key) {
            // Reads colX and colW from the outer screen, so rows must be built after init() sets
            // them. The y position is set by init() right after construction.
            super(colX, 0, colW, ROW, tr(key));
            this.key = key;
        }

        abstract Component value();

        /** Width of the control area on the right edge of the row. */
        abstract int controlWidth();

        abstract void control(GuiGraphics g, int mouseX, int mouseY);

        /**
         * Returns true only when the value changed, and the caller plays the click sound only
         * then.
         */
        abstract boolean press(double mouseX, double mouseY);

        /**
         * By default arrow keys do nothing, but keyPressed still consumes them.
         */
        boolean step(int direction) {
            return false;
        }

        boolean activate() {
            return false;
        }

        Component tip() {
            return tr(key + ".tip");
        }

        int right() {
            return getX() + getWidth();
        }

        int mid() {
            return getY() + ROW / 2;
        }

        void refresh() {
            // The message is "label: value", which the default button narration reads.
            setMessage(tr(key).append(": ").append(value()));
        }

        void changed() {
            refresh();
        }

        void click() {
            playDownSound(minecraft.getSoundManager());
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Any left click inside an active row is consumed even when press changes nothing, so
            // it never falls through to other widgets.
            if (!active || !visible || button != GLFW.GLFW_MOUSE_BUTTON_LEFT || !isMouseOver(mouseX, mouseY)) {
                return false;
            }
            if (press(mouseX, mouseY)) {
                click();
            }
            return true;
        }

        @Override
        public boolean keyPressed(int key, int scanCode, int modifiers) {
            if (!active) {
                return false;
            }
            // Enter and Space return false when activate() has nothing to do, as with sliders, so
            // the screen can handle the key instead.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
                if (activate()) {
                    click();
                    return true;
                }
                return false;
            }
            // These step backward (left) or forward. The event is consumed even when the value is
            // already at its limit, so it is not passed on.
            if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
                if (step(key == GLFW.GLFW_KEY_LEFT ? -1 : 1)) {
                    click();
                }
                return true;
            }
            return false;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hot = active && (isHovered() || isFocused());
            if (isFocused()) {
                // Keyboard focus is marked by a 2 px red bar just left of the row.
                g.fill(getX() - 5, getY() + 5, getX() - 3, getY() + ROW - 5, RED);
            }
            // Clip the label so long translations can't run underneath the control.
            String label = font.plainSubstrByWidth(tr(key).getString(), Math.max(10, getWidth() - controlWidth() - 8));
            g.drawString(font, label, getX(), getY() + 6, !active ? FAINT : hot ? 0xFFFFFFFF : LABEL, false);
            control(g, mouseX, mouseY);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private final class Toggle extends Row {
        private final BooleanSupplier get;
        private final Consumer<Boolean> set;

        Toggle(String key, BooleanSupplier get, Consumer<Boolean> set) {
            super(key);
            this.get = get;
            this.set = set;
        }

        @Override
        Component value() {
            return tr(get.getAsBoolean() ? "on" : "off");
        }

        @Override
        int controlWidth() {
            return 20;
        }

        @Override
        boolean press(double mouseX, double mouseY) {
            // A click anywhere in the row toggles it, not only on the switch.
            return activate();
        }

        @Override
        boolean activate() {
            // Flips the value through the setter, then refreshes the message. The splash happens
            // only on turning on.
            boolean on = !get.getAsBoolean();
            set.accept(on);
            changed();
            if (on) {
                // A stain blooms when the switch is turned on.
                splash(right() - 4, mid() - 1, 6);
            }
            return true;
        }

        @Override
        void control(GuiGraphics g, int mouseX, int mouseY) {
            boolean on = get.getAsBoolean();
            // t eases between 0 and 1. The fill grows from the left, and the knob slides from x +
            // 2 to x + 12 while its colour blends from muted to white.
            float t = animate(key, on ? 1 : 0);
            int w = 20;
            int h = 10;
            int x = right() - w;
            int y = getY() + (ROW - h) / 2;
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1B1618);
            g.fill(x + 1, y + 1, x + 1 + Math.round(t * (w - 2)), y + h - 1, RED);
            frame(g, x, y, w, h, t > 0.5f ? RED_DARK : BORDER);
            int knob = x + 2 + Math.round(t * (w - 10));
            g.fill(knob, y + 2, knob + 6, y + h - 2, mix(MUTED, WHITE, t));
        }
    }

    private final class Slider extends Row {
        /**
         * From the right edge, a row reserves 44 px for the value text, a 6 px gap, then the 80 px
         * track.
         */
        private static final int TRACK_W = 80;
        private static final int VALUE_W = 44;

        /**
         * min and max bound the integer value; step is both the arrow-key increment and the drag
         * snapping grid.
         */
        private final int min;
        private final int max;
        private final int step;
        private final IntSupplier get;
        private final IntConsumer set;
        private final IntFunction<Component> text;

        Slider(String key, int min, int max, int step, IntSupplier get, IntConsumer set, IntFunction<Component> text) {
            super(key);
            this.min = min;
            this.max = max;
            this.step = step;
            this.get = get;
            this.set = set;
            this.text = text;
        }

        int trackX() {
            return right() - VALUE_W - 6 - TRACK_W;
        }

        float fraction() {
            // Clamped because a staged value loaded from config may lie outside the slider range.
            return Mth.clamp((float) (get.getAsInt() - min) / (max - min), 0, 1);
        }

        @Override
        Component value() {
            // Inactive sliders show the server text instead of the staged value.
            return active ? text.apply(get.getAsInt()) : tr("amount.server");
        }

        @Override
        Component tip() {
            return active ? super.tip() : tr(key + ".server.tip");
        }

        @Override
        int controlWidth() {
            return 130;
        }

        @Override
        boolean press(double mouseX, double mouseY) {
            // A press within 4 px of the track grabs the slider and jumps to the pointer. It
            // returns false, so grabbing plays no click sound.
            if (mouseX >= trackX() - 4 && mouseX <= trackX() + TRACK_W + 4) {
                drag = this;
                dragTo(mouseX);
                return false;
            }
            return false;
        }

        void dragTo(double mouseX) {
            // Snaps to the step grid from min: min + round(t * (max - min) / step) * step. For
            // distance 8..128 step 8, t = 0.5 gives round(7.5) = 8, so the value is 72.
            double t = Mth.clamp((mouseX - trackX()) / TRACK_W, 0, 1);
            put(min + (int) Math.round(t * (max - min) / step) * step);
        }

        void release() {
            // Splashes two drops from the thumb's current position.
            splash(trackX() + fraction() * TRACK_W, mid() - 3, 2);
        }

        private boolean put(int value) {
            // Clamps first, then skips unchanged values, so dragging inside one step causes no
            // refresh. The return value decides the click sound for arrow keys.
            value = Mth.clamp(value, min, max);
            if (value == get.getAsInt()) {
                return false;
            }
            set.accept(value);
            changed();
            return true;
        }

        @Override
        boolean step(int direction) {
            return put(get.getAsInt() + direction * step);
        }

        @Override
        void control(GuiGraphics g, int mouseX, int mouseY) {
            int x = trackX();
            int y = mid() - 1;
            int fill = Math.round(fraction() * TRACK_W);
            g.fill(x, y, x + TRACK_W, y + 2, TRACK);
            if (active) {
                g.fill(x, y, x + fill, y + 2, RED);
            }
            // The thumb is 4 px wide, centred on the fill end and kept inside the track.
            int thumb = Mth.clamp(x + fill - 2, x, x + TRACK_W - 4);
            g.fill(thumb, y - 3, thumb + 4, y + 5, active ? (drag == this || isHovered() ? 0xFFFFFFFF : WHITE) : FAINT);
            Component v = value();
            // The value text is right-aligned to the row edge.
            int vx = right() - font.width(v);
            g.drawString(font, v, vx, getY() + 6, active ? MUTED : FAINT, false);
        }
    }

    private final class Choice extends Row {
        /**
         * Horizontal gap between option labels.
         */
        private static final int GAP = 8;

        private final Component[] options;
        private final IntSupplier get;
        private final IntConsumer set;

        Choice(String key, Component[] options, IntSupplier get, IntConsumer set) {
            super(key);
            this.options = options;
            this.get = get;
            this.set = set;
        }

        @Override
        Component value() {
            int i = get.getAsInt();
            // A negative index shows the custom label; of the choice getters on this screen, only
            // selectedPreset returns one.
            return i < 0 ? tr("preset.custom") : options[i];
        }

        @Override
        Component tip() {
            return active ? super.tip() : tr(key + ".server.tip");
        }

        @Override
        int controlWidth() {
            // Starts at -GAP, so n labels get n - 1 gaps between them.
            int w = -GAP;
            for (Component option : options) {
                w += font.width(option) + GAP;
            }
            return w;
        }

        /**
         * Walks left from the row edge, subtracting each label's width plus a gap, with no gap
         * after the last option. For labels 20 and 30 px wide, optionX(1) = right - 30 and
         * optionX(0) = right - 58.
         */
        int optionX(int index) {
            int x = right();
            for (int i = options.length - 1; i >= index; i--) {
                x -= font.width(options[i]) + (i == options.length - 1 ? 0 : GAP);
            }
            return x;
        }

        /**
         * Re-picking the selected option does nothing; otherwise it sets the value, refreshes and
         * splashes under the label.
         */
        boolean pick(int index) {
            if (index == get.getAsInt()) {
                return false;
            }
            set.accept(index);
            changed();
            splash(optionX(index) + font.width(options[index]) / 2f, mid() - 2, 3);
            return true;
        }

        @Override
        boolean press(double mouseX, double mouseY) {
            for (int i = 0; i < options.length; i++) {
                int x = optionX(i);
                // Each label's hit area extends 3 px beyond its text on both sides.
                if (mouseX >= x - 3 && mouseX < x + font.width(options[i]) + 3) {
                    return pick(i);
                }
            }
            return false;
        }

        @Override
        boolean step(int direction) {
            int c = get.getAsInt();
            // Arrows wrap with floorMod, so left from index 0 of four options picks 3. From the
            // custom state, either direction picks option 0.
            return pick(c < 0 ? 0 : Math.floorMod(c + direction, options.length));
        }

        @Override
        boolean activate() {
            // Enter and Space advance to the next option, wrapping around.
            return step(1);
        }

        @Override
        void control(GuiGraphics g, int mouseX, int mouseY) {
            int sel = get.getAsInt();
            for (int i = 0; i < options.length; i++) {
                int x = optionX(i);
                int w = font.width(options[i]);
                // Hover highlight applies only when the pointer is over that label's padded area.
                boolean hover = isHovered() && mouseX >= x - 3 && mouseX < x + w + 3
                        && mouseY >= getY() && mouseY < getY() + ROW;
                g.drawString(font, options[i], x, getY() + 5, i == sel ? WHITE : hover ? TEXT : MUTED, false);
                if (i == sel) {
                    g.fill(x, getY() + ROW - 5, x + w, getY() + ROW - 4, RED);
                }
            }
        }
    }

    /** Preset blood swatches plus whatever custom colour the config already holds. */
    private final class Swatches extends Row {
        private static final int SIZE = 9;
        private static final int GAP = 4;

        private final String[] colors;
        private final Supplier<String> get;
        private final Consumer<String> set;

        Swatches(String key, String[] preset, Supplier<String> get, Consumer<String> set) {
            super(key);
            this.get = get;
            this.set = set;
            String current = get.get();
            // A staged colour that is not a preset is appended as an extra swatch so it stays
            // selectable. The list is fixed at construction, and init() builds new rows after a
            // reset.
            this.colors = Arrays.asList(preset).contains(current) ? preset : append(preset, current);
        }

        private static String[] append(String[] preset, String extra) {
            String[] out = Arrays.copyOf(preset, preset.length + 1);
            out[preset.length] = extra;
            return out;
        }

        @Override
        Component value() {
            return Component.literal("#" + get.get());
        }

        @Override
        int controlWidth() {
            // n swatches at SIZE with GAP between them; four swatches give 4 * 13 - 4 = 48 px.
            return colors.length * (SIZE + GAP) - GAP;
        }

        int swatchX(int index) {
            // Swatches are right-aligned, in list order from left to right.
            return right() - controlWidth() + index * (SIZE + GAP);
        }

        int index() {
            // Returns -1 when the staged colour is not in the list, in which case stepping picks
            // the first swatch.
            return Arrays.asList(colors).indexOf(get.get());
        }

        boolean pick(int index) {
            if (colors[index].equals(get.get())) {
                return false;
            }
            set.accept(colors[index]);
            changed();
            splash(swatchX(index) + SIZE / 2f, mid() - 2, 4);
            return true;
        }

        @Override
        boolean press(double mouseX, double mouseY) {
            for (int i = 0; i < colors.length; i++) {
                int x = swatchX(i);
                if (mouseX >= x - 2 && mouseX < x + SIZE + 2) {
                    return pick(i);
                }
            }
            return false;
        }

        @Override
        boolean step(int direction) {
            int c = index();
            return pick(c < 0 ? 0 : Math.floorMod(c + direction, colors.length));
        }

        @Override
        boolean activate() {
            return step(1);
        }

        @Override
        void control(GuiGraphics g, int mouseX, int mouseY) {
            String sel = get.get();
            for (int i = 0; i < colors.length; i++) {
                int x = swatchX(i);
                int y = mid() - SIZE / 2;
                if (colors[i].equals(sel)) {
                    // The selected swatch gets a 1 px white frame 2 px outside it.
                    frame(g, x - 2, y - 2, SIZE + 4, SIZE + 4, WHITE);
                }
                // Each swatch is parsed with rgb(), so a malformed string still draws using the
                // fallback colour.
                g.fill(x, y, x + SIZE, y + SIZE, 0xFF000000 | rgb(colors[i]));
            }
        }
    }

    // ------------------------------------------------------------------ chrome

    private final class Tab extends AbstractButton {
        /**
         * Position in TABS; compared with the screen's tab field to pick the colour and the
         * underline.
         */
        final int index;

        Tab(int index, int x, int w) {
            // Tabs sit at y 10, 20 px high, above the divider line and the underline drawn at y 29
            // to 31.
            super(x, 10, w, 20, tr("tab." + TABS[index]));
            this.index = index;
        }

        @Override
        public void onPress() {
            // Clicking the active tab does nothing. Switching resets the scroll and rebuilds the
            // rows for the new page.
            if (tab != index) {
                tab = index;
                scroll = 0;
                init();
            }
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The active tab is white, a hovered or focused tab is lighter, and the others are
            // muted.
            int color = index == tab ? WHITE : isHoveredOrFocused() ? TEXT : MUTED;
            g.drawString(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2, getY() + 6, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private final class Flat extends AbstractButton {
        /**
         * kind picks the style: 0 is plain text (reset), 1 is outlined (cancel), and any other is
         * filled red (done). save() locates the Done button by kind 2.
         */
        final int kind;
        private final Supplier<Component> label;
        private final Runnable action;

        Flat(int kind, int x, int y, int w, Supplier<Component> label, Runnable action) {
            // The initial message comes from the supplier; renderWidget re-reads it each frame so
            // the label can change.
            super(x, y, w, 18, label.get());
            this.kind = kind;
            this.label = label;
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            setMessage(label.get());
            boolean hot = isHoveredOrFocused();
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            Component text = getMessage();
            // Kind 0 text is left-aligned; the other kinds are centred.
            int tx = kind == 0 ? x : x + (w - font.width(text)) / 2;

            switch (kind) {
                case 0 -> g.drawString(font, text, tx, y + 5, hot ? LABEL : FAINT, false);
                case 1 -> {
                    frame(g, x, y, w, h, hot ? BORDER_HOT : BORDER);
                    g.drawString(font, text, tx, y + 5, hot ? 0xFFFFFFFF : LABEL, false);
                }
                default -> {
                    g.fill(x, y, x + w, y + h, hot ? RED_HOT : RED);
                    // A translucent 1 px highlight along the top edge of the filled button.
                    g.fill(x, y, x + w, y + 1, 0x33FFFFFF);
                    g.drawString(font, text, tx, y + 5, 0xFFFFFFFF, false);
                }
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
