/*
 * Checks how the brush is drawn on the client and checks the pose maths behind it. A static
 * listener records, after all other listeners, whether RenderHandEvent ended up canceled, so each
 * frame's hand visibility can be read afterwards. brushes() picks the brush-body batches out of
 * the recorded draws by texture and vertex count. The first test holds right click for the local
 * player, adds a second brush user, then lets both go, rendering a frame after each step. The
 * second test calls BrushPose.rotation directly.
 */
package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.core.BrushPose;
import java.util.List;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import standin.Draws;

class BrushClientTest {
    /**
     * Keeps the value from the most recent RenderHandEvent, and because the field is static it
     * carries over between frames and tests.
     */
    private static boolean handHidden;

    static {
        // LOWEST priority together with receiveCanceled set to true means the listener runs last
        // and still sees events an earlier listener canceled. It therefore records the final
        // canceled state.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderHandEvent.class, e -> handHidden = e.isCanceled());
    }

    /** Batches of the brush body: the block sheet, one quad list of the body model each. */
    private static List<Draws.Draw> brushes() {
        // The body model's unculled quads times four vertices a quad gives one brush's vertex
        // count. The seeded random keeps the quad choice the same from run to run.
        int body = HOST.client.minecraft.getModelManager().getModel(new ModelResourceLocation(Hematic.id("item/brush_body"), "standalone"))
                .getQuads(null, null, net.minecraft.util.RandomSource.create(42)).size() * 4;
        // A batch counts when it uses the block atlas and its vertex count is a whole multiple of
        // one body. If one body has 24 vertices, a batch of 48 holds two brushes.
        return Draws.named("entity_cutout").stream().filter(d -> InventoryMenu.BLOCK_ATLAS.equals(d.textures()[0])
                && d.vertices().size() % body == 0).toList();
    }

    @Test
    void aBrushOnASurfaceIsDrawnThereAndTheHandHides() {
        ServerLevel level = freshWorld();
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, Hematic.BRUSH.get().getDefaultInstance());
        // A pitch of 50 looks down and ahead, so the pick lands on the floor near the player.
        HOST.player.moveTo(0.5, 64, 0.5, 0, 50);
        // A tick before the press lets the client see the new item and pose, and the two ticks
        // after the press let use begin.
        HOST.tick(1);
        HOST.client.pressMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        HOST.tick(2);
        Draws.clear();
        HOST.client.frame(0);
        assertTrue(handHidden, "the hand is hidden while the brush touches");
        List<Draws.Draw> drawn = brushes();
        assertEquals(1, drawn.size());
        Vec3 eye = HOST.client.minecraft.player.getEyePosition(0);
        // Vertex positions are compared against this point, so the contact is taken relative to
        // the eye rather than in world coordinates.
        Vec3 contact = HOST.client.pick().getLocation().subtract(eye);
        float lowest = Float.MAX_VALUE;
        for (var v : drawn.getFirst().vertices()) {
            assertTrue(new Vec3(v.x, v.y, v.z).distanceTo(contact) < 0.8, "drawn at the contact point");
            lowest = Math.min(lowest, v.y);
        }
        // The lowest vertex must sit within 0.02 of the contact height, so no part of the body
        // sinks below the surface it touches.
        assertEquals(contact.y, lowest, 0.02, "with its bristles on the floor");

        // A second player four blocks east uses a brush of its own, and the server state reaches
        // the local client through the next ticks.
        ServerPlayer friend = new ServerPlayer(level, "Friend", 0);
        friend.moveTo(4.5, 64, 0.5, 0, 50);
        friend.setItemInHand(InteractionHand.MAIN_HAND, Hematic.BRUSH.get().getDefaultInstance());
        level.addFreshEntity(friend);
        friend.startUsingItem(InteractionHand.MAIN_HAND);
        HOST.tick(2);
        Draws.clear();
        HOST.client.frame(0);
        // Summing vertices across batches accepts the two brushes whether they are drawn in one
        // batch or in two.
        assertEquals(2 * drawn.getFirst().vertices().size(), brushes().stream().mapToInt(d -> d.vertices().size()).sum(),
                "a nearby player's brush too");

        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        friend.stopUsingItem();
        HOST.tick(2);
        Draws.clear();
        HOST.client.frame(0);
        // After release and two ticks, the recorded hand state must be shown and no brush batch
        // may remain.
        assertFalse(handHidden);
        assertTrue(brushes().isEmpty());
    }

    @Test
    void theBrushStandsOnTheNormalAndFacesTheViewer() {
        // With the floor normal up and a view looking down toward positive z, the model's up axis
        // must map onto the normal. The model's +z must map to -z, which turns its front back
        // toward the viewer.
        Quaternionf floor = BrushPose.rotation(new Vec3(0, 1, 0), new Vec3(0, -0.6, 0.8), new Vec3(0, 1, 0));
        assertEquals(1, floor.transform(new Vector3f(0, 1, 0)).y, 1e-5);
        assertEquals(-1, floor.transform(new Vector3f(0, 0, 1)).z, 1e-5, "its front turned back to the viewer");
        // Seen head-on, the view has no part along the wall's plane, so the third argument, world
        // up, decides the facing. The model's +z then maps to +y.
        Quaternionf wall = BrushPose.rotation(new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 1, 0));
        assertEquals(1, wall.transform(new Vector3f(0, 1, 0)).x, 1e-5, "on a wall seen head-on");
        assertEquals(1, wall.transform(new Vector3f(0, 0, 1)).y, 1e-5, "the up axis is the fallback");
    }
}
