// Stand-in for Minecraft's Position: the members the mod calls, not the real interface.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
