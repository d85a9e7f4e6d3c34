/*
 * Builds two NeoForge config specs in one static initializer: COMMON for spill simulation, storage
 * limits, drying, rain washing, fluid profiles and spatter style, and CLIENT for rendering, visual
 * toggles, puddle look and toolgun settings. Each public field is a typed handle into one of the
 * specs, and the spec checks each value against the range or predicate given when it was defined.
 * A fresh builder is created after COMMON is built, so every define between the two build() calls
 * belongs to CLIENT. Config keys often differ from field names, so look up the key at the
 * definition.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.ToolParams;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HematicConfig {
    public static final ModConfigSpec COMMON;
    public static final ModConfigSpec CLIENT;

    public static final ModConfigSpec.ConfigValue<String> ENTITY_PROFILES;
    public static final ModConfigSpec.IntValue MAX_DROPS;
    public static final ModConfigSpec.IntValue MAX_FILMS;
    public static final ModConfigSpec.IntValue PER_CHUNK;
    public static final ModConfigSpec.IntValue DRY_SECONDS;
    public static final ModConfigSpec.IntValue RAIN_SECONDS;
    public static final ModConfigSpec.IntValue FADE_SECONDS;
    public static final ModConfigSpec.DoubleValue AMOUNT;
    public static final ModConfigSpec.DoubleValue SIM_BUDGET;
    public static final ModConfigSpec.IntValue SIM_SURFACES;
    public static final ModConfigSpec.IntValue MAX_FLOWS;
    public static final ModConfigSpec.BooleanValue TRANSFER;
    public static final ModConfigSpec.BooleanValue RAIN_WASH;
    public static final ModConfigSpec.BooleanValue VISIBLE;
    public static final ModConfigSpec.BooleanValue COATINGS;
    public static final ModConfigSpec.BooleanValue ITEM_STAINS;
    public static final ModConfigSpec.BooleanValue GLOSS;
    public static final ModConfigSpec.BooleanValue SMOOTHING;
    public static final ModConfigSpec.BooleanValue LOD;
    public static final ModConfigSpec.BooleanValue DIAGNOSTICS;
    /** Gameplay personality. Changes how rich/violent spatter is, never the visuals.*/
    public static final ModConfigSpec.EnumValue<SpatterStyle> SPATTER;
    /** Visual rendering style of blood. Independent of gameplay balance.*/
    public static final ModConfigSpec.EnumValue<BloodStyle> STYLE;
    public static final ModConfigSpec.EnumValue<Renderer> RENDERER;
    public static final ModConfigSpec.IntValue MESH_DETAIL;
    public static final ModConfigSpec.IntValue RENDER_DISTANCE;
    public static final ModConfigSpec.IntValue RENDER_FILMS;
    public static final ModConfigSpec.IntValue CLIENT_DROPS;
    /** Selected Toolgun mode.*/
    public static final ModConfigSpec.IntValue TOOL_MODE;
    public static final ModConfigSpec.BooleanValue GORE;
    public static final ModConfigSpec.DoubleValue OPACITY;
    public static final ModConfigSpec.DoubleValue EDGE_SOFTNESS;
    public static final ModConfigSpec.DoubleValue OUTLINE_STRENGTH;
    public static final ModConfigSpec.ConfigValue<String> BLOOD_COLOR;
    public static final ModConfigSpec.ConfigValue<String> OUTLINE_COLOR;
    public static final ModConfigSpec.DoubleValue TOOL_RADIUS;
    public static final ModConfigSpec.DoubleValue TOOL_FLOW;
    public static final ModConfigSpec.DoubleValue TOOL_PRESSURE;
    /** Stored Toolgun modes, validated by ToolParams.*/
    public static final ModConfigSpec.ConfigValue<String> TOOL_MODES;

    static {
        // Every define from here up to the first build() becomes part of COMMON.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Range 0 to 5 with default 1, a plain multiplier.
        AMOUNT = builder.comment("Blood volume per HP lost. Does not change damage.").defineInRange(
                "amount", 1d, 0d, 5d);
        // Field MAX_DROPS is stored under the key physicalSamples, allowed 16 to 96, default 64.
        MAX_DROPS = builder.defineInRange("physicalSamples", 64, 16, 96);
        // A double in milliseconds, 0.2 to 1.0, default 0.6.
        SIM_BUDGET = builder.comment(
                "Time budget for short-lived spill fronts, not for settled blood. One event may overrun.")
                .defineInRange("activeSpillBudgetMillis", 0.6d, 0.2d, 1d);
        // SIM_SURFACES maps to spillStepsPerTick, 1 to 32, default 12.
        SIM_SURFACES = builder.defineInRange("spillStepsPerTick", 12, 1, 32);
        // MAX_FLOWS maps to activeSpills, 4 to 64, default 32.
        MAX_FLOWS = builder.defineInRange("activeSpills", 32, 4, 64);
        // MAX_FILMS maps to maxSurfacesPerDimension, 64 to 16384, default 4096.
        MAX_FILMS = builder.defineInRange("maxSurfacesPerDimension", 4096, 64, 16384);
        // PER_CHUNK maps to maxSurfacesPerChunk, 8 to 512, default 96.
        PER_CHUNK = builder.defineInRange("maxSurfacesPerChunk", 96, 8, 512);
        // The default of 360 seconds is six minutes, and the ceiling of 3600 is one hour.
        DRY_SECONDS = builder.defineInRange("dryingSeconds", 360, 10, 3600);
        TRANSFER = builder.define("footprintsAndTransfer", true);
        RAIN_WASH = builder.define("rainWashesBlood", true);
        // 5 to 600 seconds, default 45.
        RAIN_SECONDS = builder.comment("Seconds of exposed rainfall to wash a stain away.")
                .defineInRange("rainWashSeconds", 45, 5, 600);
        // The ceiling of 7200 seconds is two hours.
        FADE_SECONDS = builder.comment(
                "Stain lifetime in seconds after the last deposit. Zero keeps sheltered stains indefinitely.")
                .defineInRange("fadeSeconds", 0, 0, 7200);
        // Holds the whole comma-separated list as one string value, empty by default.
        ENTITY_PROFILES = builder.comment("Optional comma-separated entity ID=fluid overrides. "
                + "Example: mutantmonsters:mutant_enderman=ENDER, example:*=SLIME. "
                + "Fluids: BLOOD, ENDER, SLIME, MAGMA, INK, ICHOR, SCULK. "
                + "Data packs may also use hematic:blood/<fluid> entity type tags.")
                .define("entityFluidProfiles", "");
        // Stored as an enum name, so the file value must be one of the SpatterStyle constants.
        SPATTER = builder.comment("Gameplay mode: how blood behaves on a hit, not how it looks. "
                + "REALISTIC: measured spray, heavier drops, little mist. "
                + "ARCADE: more blood, wider and faster splatter, big red mist.")
                .defineEnum("spatterStyle", SpatterStyle.REALISTIC);
        // Freezes everything defined so far into COMMON.
        COMMON = builder.build();

        // A new builder, so the CLIENT spec shares no entries with COMMON.
        builder = new ModConfigSpec.Builder();
        VISIBLE = builder.define("enabled", true);
        COATINGS = builder.define("entityStains", true);
        GORE = builder.comment(
                "Show solid pieces thrown by destroyed heads and bodies torn by blasts. Visual only.")
                .define("gore", true);
        ITEM_STAINS = builder.comment(
                "Show blood on weapons and dirty brush bristles. Visual only; does not erase stored blood.")
                .define("itemStains", true);
        GLOSS = builder.define("wetHighlights", true);
        SMOOTHING = builder.define("smoothSpreading", true);
        LOD = builder.define("distanceLOD", true);
        DIAGNOSTICS = builder.define("performanceOverlay", false);
        STYLE = builder.comment(
                "How blood looks. PIXEL is the main style. "
                + "REALISTIC is an old test style (Alpha) and is no longer developed.")
                .defineEnum("bloodStyle", BloodStyle.PIXEL);
        RENDERER = builder.comment("AUTO uses the standard entity material while an Iris shader pack is active. "
                + "COMPATIBLE forces it for other rendering mods.")
                .defineEnum("renderer", Renderer.AUTO);
        // MESH_DETAIL maps to streamDetail, with three levels: 0, 1 and 2.
        MESH_DETAIL = builder.defineInRange("streamDetail", 1, 0, 2);
        RENDER_DISTANCE = builder.defineInRange("renderDistanceBlocks", 48, 8, 128);
        // RENDER_FILMS maps to maxVisibleSurfaces, 16 to 1024, default 192.
        RENDER_FILMS = builder.defineInRange("maxVisibleSurfaces", 192, 16, 1024);
        // CLIENT_DROPS maps to ribbonSamples, 32 to 384, default 192.
        CLIENT_DROPS = builder.defineInRange("ribbonSamples", 192, 32, 384);
        // The range 0 to 7 gives eight selectable mode indices.
        TOOL_MODE = builder.defineInRange("toolgunMode", 0, 0, 7);
        TOOL_RADIUS = builder.defineInRange("toolgunRadius", 0.25d, 0.04d, 2.5d);
        TOOL_FLOW = builder.defineInRange("toolgunFlow", 0.6d, 0.05d, 3d);
        TOOL_PRESSURE = builder.defineInRange("toolgunPressure", 1d, 0.2d, 2d);
        // The spec refuses any string that the ToolParams.valid predicate rejects.
        TOOL_MODES = builder.define("toolgunModes", "", ToolParams::valid);
        // The floor of 0.1 means this setting cannot make puddles fully transparent.
        OPACITY = builder.comment("Puddle opacity. Does not affect blood stored in the world.")
                .defineInRange("puddleOpacity", 1d, 0.1d, 1d);
        EDGE_SOFTNESS = builder.defineInRange("puddleEdgeSoftness", 0d, 0d, 1d);
        OUTLINE_STRENGTH = builder.defineInRange("puddleOutlineStrength", 0d, 0d, 1d);
        // Accepts exactly six hex digits in either case, with an optional leading #: "#940616" and
        // "940616" pass, "94061" fails, and non-string values fail.
        BLOOD_COLOR = builder.define("puddleBloodColor", "940616",
                value -> value instanceof String string && string.matches("#?[0-9a-fA-F]{6}"));
        // Uses the same six-hex-digit check as the blood colour.
        OUTLINE_COLOR = builder.define("puddleOutlineColor", "21040a",
                value -> value instanceof String string && string.matches("#?[0-9a-fA-F]{6}"));
        // Freezes the client entries into CLIENT.
        CLIENT = builder.build();
    }

    /**
     * Only static holders, so there are no instances.
     */
    private HematicConfig() {
    }

    public enum Renderer { AUTO, COMPATIBLE, NATIVE }

    /** Visual rendering style of blood.*/
    public enum BloodStyle {
        /** Old test style; no longer developed.*/
        REALISTIC,
        /** Pixelated surfaces; the main style.*/
        PIXEL
    }

    public enum SpatterStyle { REALISTIC, ARCADE }
}
