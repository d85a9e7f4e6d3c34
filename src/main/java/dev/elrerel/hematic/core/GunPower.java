package dev.elrerel.hematic.core;

/**
 * Projectile damage aggregated for one event, with each projectile id counted
 * once.
 */
public final class GunPower
{
    public static final int MAX_PROJECTILES = 64;

    /** Damage and pellet count of one shot, sanitised on construction. */
    public record Shot(float damage, int pellets)
    {
        /**
         * Zero damage and one pellet, for shots with no known power.
         */
        public static final Shot UNKNOWN = new Shot(0, 1);

        public Shot
        {
            damage = positive(damage);
            // Pellets are held in 1..MAX_PROJECTILES.
            pellets = Math.max(1, Math.min(MAX_PROJECTILES, pellets));
        }
    }

    /** Fixed-capacity set of projectiles; a repeated id keeps its highest damage. */
    public static final class Group
    {
        /**
         * Parallel arrays, searched linearly by id; only the first size entries are valid.
         */
        private final int[] projectiles = new int[MAX_PROJECTILES];
        private final float[] damages = new float[MAX_PROJECTILES];
        private int size;
        private float total;

        public void add(int projectile, Shot shot)
        {
            if (shot == null) return;
            for (int index = 0; index < size; ++index) {
                if (projectiles[index] != projectile) continue;
                // Keep the highest damage seen for this projectile.
                if (shot.damage > damages[index]) {
                    // Adding only the difference keeps total equal to the sum of each projectile's
                    // highest damage.
                    total += shot.damage - damages[index];
                    damages[index] = shot.damage;
                }
                return;
            }

            // When full, further projectiles are ignored.
            if (size == MAX_PROJECTILES) return;

            projectiles[size] = projectile;
            damages[size++] = shot.damage;
            total += shot.damage;
        }

        public int projectileCount() { return size; }

        public float damage(float accepted)
        {
            // Without tracked projectile damage, fall back to the accepted damage.
            return total > 0 ? total : positive(accepted);
        }

        public float strength(float accepted)
        {
            // Example: 12 damage gives a response of 0.5 and a strength of 0.58. Strength lies in
            // [0.16, 1).
            return 0.16f + 0.84f * response(damage(accepted));
        }

        public float volumeScale(float accepted)
        {
            // Lies in [0.80, 1.25); 12 damage gives 1.025.
            return 0.80f + 0.45f * response(damage(accepted));
        }
    }

    private static float response(float damage)
    {
        // Rises from 0 towards 1, reaching half at 12 damage.
        return damage / (damage + 12.0f);
    }

    private static float positive(float value)
    {
        // Non-finite or non-positive damage counts as zero; large values are capped.
        return Float.isFinite(value) && value > 0 ? Math.min(value, 4096.0f) : 0;
    }

    private GunPower() {}
}
