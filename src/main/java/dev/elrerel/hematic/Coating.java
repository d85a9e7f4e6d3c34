/*
 * Holds one entity's coating: eight region amounts, each with a wet share and a pigment, plus a
 * separate sole amount, all persisted in the entity's "hematic" compound. New coating enters
 * through add. age works out elapsed time from lastTick, so it copes with any call interval, and
 * uses it to dry, wash and run coating downward. add and age bump revision and set dirty, and age
 * judges change through the 24-byte packed snapshot. save writes tag back, or removes the compound
 * once nothing is left.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.FluidPalette;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class Coating {
    /**
     * Region amounts, kept within 0..20 by the loader and by add.
     */
    public final float[] mass = new float[8];
    /**
     * Wet share of each region, never above its mass after loading; drying in age shrinks it
     * without reducing mass.
     */
    public final float[] wet = new float[8];
    /**
     * Palette ordinal per region, replaced only when an incoming amount exceeds 35% of the mass
     * already there.
     */
    public final byte[] pigments = new byte[8];
    public byte solePigment;
    public float sole, soleWet;
    public Vec3 lastStep;
    public int foot;

    // Incremented on every change so consumers can tell when the coating was updated.
    public int revision;
    /**
     * Game time of the last age call, saved as "time"; the gap to the current time drives drying.
     */
    public long lastTick;
    public long lastStepTick;
    public boolean dirty;

    public Coating(LivingEntity e) { this(e.getPersistentData().getCompound("hematic")); lastStep = e.position(); }

    public Coating(CompoundTag t) {
        // Values are clamped on load so a stored tag can never exceed capacity or hold more wet
        // than mass.
        for (int i = 0; i < 8; i++) { mass[i] = Math.clamp(t.getFloat("m" + i), 0, 20); wet[i] = Math.clamp(t.getFloat("w" + i), 0, mass[i]); }
        sole = Math.clamp(t.getFloat("sole"), 0, 10); soleWet = Math.clamp(t.getFloat("soleWet"), 0, sole);
        // A pigment array of any other length is ignored, leaving every region at byte zero.
        var p = t.getByteArray("pigments"); if (p.length == 8) System.arraycopy(p, 0, pigments, 0, 8); solePigment = t.getByte("solePigment");
        lastTick = t.getLong("time"); lastStep = Vec3.ZERO;
    }

    public float total() { float s = 0; for (float m : mass) s += m; return s; }
    public float add(int region, float amount, float water) { return add(region, amount, water, 0); }
    public float add(int region, float amount, float water, int pigment) {
        // Remaining room caps what is taken: with mass 18, adding 5 accepts 2, and 2 is returned.
        float accepted = Math.min(20 - mass[region], amount);
        // Adding 4 onto 10 switches the pigment (4 > 3.5); adding 3 onto 10 does not.
        if (accepted > mass[region] * .35f) pigments[region] = (byte) FluidPalette.of(pigment).ordinal();
        mass[region] += accepted; wet[region] += accepted * Math.clamp(water, 0, 1); dirty = true; revision++; return accepted;
    }
    public boolean empty() { return total() <= 0 && sole <= 0; }

    public void save(LivingEntity e) { if (empty()) e.getPersistentData().remove("hematic"); else e.getPersistentData().put("hematic", tag()); }
    public CompoundTag tag() {
        var t = new CompoundTag();
        for (int i = 0; i < 8; i++) { t.putFloat("m" + i, mass[i]); t.putFloat("w" + i, wet[i]); }
        t.putByteArray("pigments", pigments); t.putByte("solePigment", solePigment); t.putFloat("sole", sole);
        t.putFloat("soleWet", soleWet); t.putLong("time", lastTick); return t;
    }

    public void age(LivingEntity e) {
        byte[] before = packed(); long now = e.level().getGameTime(); int dt = Math.clamp(now - lastTick, 0, 72000); lastTick = now;
        // After DRY_SECONDS seconds the wet share falls to e^-3.5, about 3% of its start.
        float dry = (float) Math.exp(-dt * 3.5 / (HematicConfig.DRY_SECONDS.get() * 20));
        // Submersion keeps 65% per call, rain 96%, dry land all; rain only washes when RAIN_WASH
        // is on.
        float wash = e.isInWaterRainOrBubble() ? (e.isInWaterOrBubble() ? .65f : .96f) : 1;
        if (!HematicConfig.RAIN_WASH.get() && !e.isInWaterOrBubble()) wash = 1;
        // Mass under 0.001 is zeroed so regions do not keep invisible traces.
        for (int i = 0; i < 8; i++) { mass[i] *= wash; wet[i] *= dry * wash; if (mass[i] < .001) mass[i] = wet[i] = 0; }
        sole *= wash; soleWet *= dry * wash;
        // Wet coating slowly runs down into the regions below.
        runDown(0, 1, .005f); runDown(6, 4, .0025f); runDown(6, 5, .0025f); runDown(1, 4, .0025f); runDown(1, 5, .0025f);
        // Changes are judged on the quantised packed form, so tiny drift does not bump revision.
        // If washing made no visible change, the regions below the packed form's saturation at 6
        // are cleared outright; fuller regions and the sole are kept.
        if (!Arrays.equals(before, packed())) { dirty = true; revision++; } else if (wash < 1) { for (int i = 0; i < 8; i++) if (mass[i] < 6) mass[i] = wet[i] = 0; dirty = true; revision++; }
    }

    /**
     * Moves wet coating between two regions without flagging the change; age notices it through
     * packed.
     */
    private void runDown(int from, int to, float rate) {
        // Only regions at least 60% wet drip; the moved amount is capped by the target's room and
        // the source's mass and arrives fully wet.
        if (mass[from] <= 0 || wet[from] < mass[from] * .60f) return;
        float moving = wet[from] * rate;
        if (moving <= .0002f) return;
        float accepted = Math.min(Math.max(0, 20 - mass[to]), Math.min(moving, mass[from]));
        if (accepted <= 0) return; if (accepted > mass[to] * .35f) pigments[to] = pigments[from];
        mass[from] -= accepted; wet[from] = Math.max(0, wet[from] - accepted); mass[to] += accepted; wet[to] += accepted;
    }

    public byte[] packed() {
        var out = new byte[24];
        for (int i = 0; i < 8; i++) {
            // Mass saturates at 6: mass 3 packs to 128, anything from 6 to 20 to 255.
            out[i] = (byte) Math.round(Math.min(1, mass[i] / 6) * 255);
            out[i + 16] = pigments[i];
            out[i + 8] = (byte) Math.round(mass[i] > .0001 ? Math.clamp(wet[i] / mass[i], 0, 1) * 255 : 0);
        }
        return out;
    }
}
