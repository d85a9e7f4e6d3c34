// Stand-in for Minecraft's GameRenderer: the main camera, the first-person hands and the game's built-in shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
    /**
     * Created up front with no program in this stub; Minecraft loads its core shaders from
     * resources when they reload.
     */
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance ENTITY_TRANSLUCENT = new ShaderInstance("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return ENTITY_TRANSLUCENT;
    }
}
