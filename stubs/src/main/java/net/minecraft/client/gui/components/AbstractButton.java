// Stand-in for Minecraft's AbstractButton: a widget that does one thing when clicked or activated by key.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    /** Enter, keypad Enter and Space press an active, visible button. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!active || !visible || (key != 257 && key != 335 && key != 32)) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress();
        return true;
    }
}
