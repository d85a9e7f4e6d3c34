// Stand-in for Sable Player Ragdoll's client start: registers its part renderers and its key, not the real class.
package dev.leo.sableplayerragdoll.neoforge.client;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.mob.client.MobRagdollPartBlockEntityRenderer;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

public final class RagdollClient {
    private RagdollClient() {
    }

    /** For the host's loader when "sable_player_ragdoll" is present. */
    public static void register(BlockEntityRenderDispatcher dispatcher) {
        dispatcher.register(RagdollPartBlockEntity.TYPE, new RagdollPartBlockEntityRenderer());
        dispatcher.register(MobRagdollPartBlockEntity.TYPE, new MobRagdollPartBlockEntityRenderer());
    }

    /** For the host's loader when "sable_player_ragdoll" is present: the mod's key, R to go limp and get up. */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(new KeyMapping("key.sable_player_ragdoll.toggle_ragdoll", GLFW.GLFW_KEY_R, "key.categories.sable_player_ragdoll"));
    }

    /** The layers an entity renderer draws over its model; the part renderers draw them over parts. */
    @SuppressWarnings("unchecked")
    public static List<RenderLayer<?, ?>> layers(LivingEntityRenderer<?, ?> renderer) {
        try {
            Field field = LivingEntityRenderer.class.getDeclaredField("layers");
            field.setAccessible(true);
            return (List<RenderLayer<?, ?>>) field.get(renderer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
