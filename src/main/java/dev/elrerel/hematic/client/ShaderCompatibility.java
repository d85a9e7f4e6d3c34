package dev.elrerel.hematic.client;

import dev.elrerel.hematic.HematicConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.slf4j.LoggerFactory;

/// Optional, reflection-only access to the Iris API: whether a shader pack is
/// active, whether Iris is rendering its shadow pass, and the sun path rotation.
public final class ShaderCompatibility {
    private static boolean checked;
    private static boolean failed;
    private static boolean rotationChecked;
    private static MethodHandle active;
    private static MethodHandle shadow;
    private static MethodHandle sunRotation;
    private static Object api;

    private static void locate() {
        // Lookup runs only once, even when it fails.
        if (checked) return;
        checked = true;
        try {
            Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = type.getMethod("getInstance").invoke(null);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            active = lookup.unreflect(type.getMethod("isShaderPackInUse"));
            shadow = lookup.unreflect(type.getMethod("isRenderingShadowPass"));
        } catch (ClassNotFoundException expected) {
            // Iris is optional.
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            // When Iris is present but its API does not match, packActive reports a pack as
            // active. Without Iris it reports none.
            failed = true;
            LoggerFactory.getLogger("Hematic")
                    .warn("Iris API unavailable; using the standard blood material", incompatible);
        }
    }

    public static boolean packActive() {
        locate();
        // No handle: false when Iris is absent, true after a failure.
        if (active == null) return failed;
        try {
            return (boolean) active.invoke(api);
        } catch (Throwable unavailable) {
            // A failing call is treated as an active pack, and the handle is dropped so later
            // calls return the same result without retrying.
            failed = true;
            active = null;
            return true;
        }
    }

    public static boolean shadowPass() {
        locate();
        // The shadow query fails closed: any problem means no shadow pass.
        if (shadow == null) return false;
        try {
            return (boolean) shadow.invoke(api);
        } catch (Throwable unavailable) {
            shadow = null;
            return false;
        }
    }

    /// Sun path rotation reported by Iris, or zero when it is unavailable.
    public static float sunPathRotation() {
        locate();
        if (api == null) return 0F;
        // The rotation method is looked up once, on the runtime class of the instance, and only
        // after the API was found.
        if (!rotationChecked) {
            rotationChecked = true;
            try {
                sunRotation = MethodHandles.publicLookup()
                        .unreflect(api.getClass().getMethod("getSunPathRotation"));
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                // Without this method the rotation stays zero.
            }
        }
        if (sunRotation == null) return 0F;
        try {
            return ((Number) sunRotation.invoke(api)).floatValue();
        } catch (Throwable unavailable) {
            sunRotation = null;
            return 0F;
        }
    }

    /// Whether the compatible renderer is used: always when the config selects
    /// it, and in automatic mode whenever a shader pack is active.
    public static boolean compatible() {
        // Exhaustive over the renderer modes, so a new mode fails to compile until it is handled
        // here.
        return switch (HematicConfig.RENDERER.get()) {
            case AUTO -> packActive();
            case NATIVE -> false;
            case COMPATIBLE -> true;
        };
    }

    private ShaderCompatibility() {
    }
}
