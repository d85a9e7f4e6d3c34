// Stand-in for Minecraft's Screen: a full-window GUI with widgets, opened through Minecraft.setScreen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * The host sizes it with {@link #init(Minecraft, int, int)}, draws it with {@link #render} and
 * hands it the mouse and keys through the handlers of {@link AbstractContainerEventHandler}.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_TAB = 258;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and builds its widgets afresh; runs on opening and again on every return. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Dims whatever lies behind the screen. */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A flat fill here, whereas the game draws a vertical gradient that darkens toward the
        // bottom, or a menu background when no world is loaded.
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** Esc closes; Tab (Shift+Tab backwards) moves the focus; other keys go to the focused child. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (super.keyPressed(key, scanCode, modifiers)) return true;
        // Only Tab moves the focus here, and only among active, visible AbstractWidget children in
        // list order, whereas the game also moves it with the arrow keys.
        return key == KEY_TAB && moveFocus((modifiers & 1) != 0 ? -1 : 1);
    }

    private boolean moveFocus(int direction) {
        List<AbstractWidget> focusable = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.active && widget.visible) focusable.add(widget);
        }
        if (focusable.isEmpty()) return false;
        int at = focusable.indexOf(getFocused());
        int next = at < 0 ? (direction > 0 ? 0 : focusable.size() - 1) : Math.floorMod(at + direction, focusable.size());
        setFocused(focusable.get(next));
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when another screen, or none, takes this one's place. */
    public void removed() {
    }
}
