/*
 * Maps a living entity to the FluidPalette it bleeds and to size factors for how much it spills.
 * The override list from config is parsed inside profile and cached in static state until the
 * config returns another string.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.FluidPalette;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;

/**
 * Picks the fluid an entity bleeds: config overrides first, then entity type tags,
 * then known mob types and registry name suffixes, with blood as the fallback.
 */
public final class EntityBlood {
    /**
     * One entity type tag per palette, named blood/ plus the lowercased palette name under the
     * mod's namespace.
     */
    private static final Map<FluidPalette, TagKey<EntityType<?>>> TAGS = new EnumMap<>(FluidPalette.class);
    /**
     * Last config string parsed; it is compared by reference, so parsing repeats only when the
     * config hands back a different String instance.
     */
    private static String previous;
    private static final Map<String, FluidPalette> OVERRIDES = new HashMap<>();
    static {
        for (var p : FluidPalette.values())
            TAGS.put(p, TagKey.create(Registries.ENTITY_TYPE, Hematic.id("blood/" + p.name().toLowerCase(Locale.ROOT))));
    }

    public static FluidPalette profile(LivingEntity e) {
        String entries = HematicConfig.ENTITY_PROFILES.get();
        if (entries != previous) {
            previous = entries; OVERRIDES.clear();
            // Entries are comma-separated id=palette pairs. Pieces without '=' and unknown palette
            // names are skipped, and a later duplicate id overwrites an earlier one.
            for (String entry : entries.split(",")) {
                String[] parts = entry.split("=", 2);
                if (parts.length != 2) continue;
                try { OVERRIDES.put(parts[0].trim(), FluidPalette.valueOf(parts[1].trim().toUpperCase(Locale.ROOT))); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        var override = OVERRIDES.get(id.toString());
        // An exact type id wins over a namespace:* wildcard entry.
        if (override == null) override = OVERRIDES.get(id.getNamespace() + ":*");
        if (override != null) return override;
        // Tags are checked in palette order, so a type in several tags takes the first palette.
        for (var p : FluidPalette.values()) if (e.getType().is(TAGS.get(p))) return p;
        if (e instanceof MagmaCube || e instanceof Blaze || e instanceof Ghast) return FluidPalette.MAGMA;
        if (e instanceof Slime) return FluidPalette.SLIME;
        if (e instanceof EnderMan || e instanceof Endermite) return FluidPalette.ENDER;
        if (e instanceof Spider || e instanceof Silverfish) return FluidPalette.ICHOR;
        // Modded entities are matched by the end of their registry path.
        if (!id.getNamespace().equals("minecraft")) {
            String path = id.getPath();
            if (path.endsWith("enderman") || path.endsWith("endermite") || path.endsWith("shulker")) return FluidPalette.ENDER;
            if (path.endsWith("magma_cube") || path.endsWith("blaze") || path.endsWith("ghast")) return FluidPalette.MAGMA;
            if (path.endsWith("slime")) return FluidPalette.SLIME;
            if (path.endsWith("spider")) return FluidPalette.ICHOR;
        }
        return FluidPalette.BLOOD;
    }

    /** Square root of the hitbox volume relative to a player's, clamped to 1..4. */
    public static float volumeScale(LivingEntity e) {
        // 0.648 is the player hitbox volume (0.6 x 0.6 x 1.8).
        double volume = Math.max(.001, e.getBbWidth() * e.getBbWidth() * e.getBbHeight());
        // A player-sized 0.6 x 1.8 box gives 1. A 1.4 cube gives sqrt(2.744 / 0.648), about 2.06,
        // and its stain scale is then about 2.95.
        return (float) Math.clamp(Math.sqrt(volume / .648), 1, 4);
    }

    /** Volume scale raised to the power 1.5, never below 1. */
    public static float stainScale(LivingEntity e) { return (float) Math.max(1, Math.pow(volumeScale(e), 1.5)); }
    private EntityBlood() {}
}
