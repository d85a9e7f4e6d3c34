// Stand-in for Minecraft's PlayerSkin: a player's skin texture and arm model, not the real record.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's record also holds cape and elytra textures.
 */
public record PlayerSkin(ResourceLocation texture, Model model) {
    /** Wide arms are 4 pixels across, slim ones 3. */
    public enum Model {
        SLIM("slim"),
        WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }
}
