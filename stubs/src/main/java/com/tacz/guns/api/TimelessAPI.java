// Stand-in for TaCZ's TimelessAPI: gun lookup by id over a small gun table, not the real class.
package com.tacz.guns.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonGunIndex> GUNS = new HashMap<>();

    static {
        // The real API fills its gun index from loaded gun packs; this stub knows only these two
        // fixed guns and whatever register adds.
        register(ResourceLocation.fromNamespaceAndPath("tacz", "rifle"), new BulletData(1, 10, 6, 0));
        register(ResourceLocation.fromNamespaceAndPath("tacz", "shotgun"), new BulletData(8, 24, 4, 0.08F));
    }

    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(GUNS.get(gunId));
    }

    /** Adds a gun to the table, as a gun pack would. */
    public static void register(ResourceLocation gunId, BulletData bullets) {
        GUNS.put(gunId, new CommonGunIndex(new GunData(bullets)));
    }

    public record CommonGunIndex(GunData gunData) {
        public GunData getGunData() {
            return gunData;
        }
    }

    public record GunData(BulletData bulletData) {
        public BulletData getBulletData() {
            return bulletData;
        }
    }

    /**
     * A shot: bullets fired at once, the damage they share, their speed in blocks a tick and the
     * spread of their directions (a standard deviation per axis).
     */
    public record BulletData(int bulletAmount, float damage, float speed, float spread) {
        public int getBulletAmount() {
            return bulletAmount;
        }
    }
}
