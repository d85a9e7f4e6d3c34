// Stand-in for Minecraft's ArmorMaterial: the texture layers an armour material is drawn with, not the real record.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the layers are held here, unlike Minecraft's record, which also carries defense, toughness,
 * enchantability, equip sound and repair ingredient.
 */
public record ArmorMaterial(List<Layer> layers) {
    /** One texture layer: textures/models/armor/<name>_layer_<1 outer, 2 inner><suffix>.png. */
    public static final class Layer {
        private final ResourceLocation assetName;
        private final String suffix;
        private final boolean dyeable;

        public Layer(ResourceLocation assetName) {
            this(assetName, "", false);
        }

        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
            this.assetName = assetName;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        public ResourceLocation texture(boolean innerModel) {
            return assetName.withPath(p -> "textures/models/armor/" + p + "_layer_" + (innerModel ? 2 : 1) + suffix + ".png");
        }
    }
}
