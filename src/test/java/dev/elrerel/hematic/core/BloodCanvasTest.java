/*
 * Checks that a stroke starting on deposited fluid removes some mass and reports the pigment the
 * canvas held when that fluid was deposited.
 */
package dev.elrerel.hematic.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BloodCanvasTest {
    @Test
    void aStrokeCarriesThePigmentItPickedUp() {
        BloodCanvas canvas = new BloodCanvas();
        canvas.paintPigment = (byte) FluidPalette.SLIME.ordinal();
        canvas.deposit(0.3, 0.5, 0.2, 0.2, 4f, 1f, 1L);
        // The stroke begins at the deposit's point, (0.3, 0.5), and runs along y = 0.5 to x = 0.9.
        BloodCanvas.Removed kept = canvas.stroke(0.3, 0.5, 0.9, 0.5, 0.2, 0.5f);
        assertTrue(kept.mass() > 0);
        assertEquals(FluidPalette.SLIME.ordinal(), kept.pigment());
    }
}
