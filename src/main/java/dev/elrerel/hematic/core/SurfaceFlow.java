package dev.elrerel.hematic.core;

import dev.elrerel.hematic.SurfaceKey;

/**
 * A travelling mass of liquid on a surface: a remaining volume, a position
 * and a velocity in surface coordinates. Its splat shape is derived from its
 * age on demand.
 */
public final class SurfaceFlow {
	public SurfaceKey key;
	public double u, v, vu, vv, radius;
	public float reserve, wet, rate = 0.22F;
	public int age;
	public long seed;

	public byte pigment;

	public SurfaceFlow(SurfaceKey key, double u, double v, double vu, double vv, double radius, float volume, float wet, long seed) {
		this.key = key;
		this.u = u;
		this.v = v;
		this.vu = vu;
		this.vv = vv;
		this.radius = radius;
		this.reserve = volume;
		this.wet = wet;
		this.seed = seed;
	}

	/** The amount to deposit this step: a fraction of the reserve, or all of it once the flow is old. */
	public float portion() {
		// Rate deposits 22% of the reserve per step, at least 0.003 and never more than is left.
		// From age 22 the whole reserve goes at once. Example: reserve 1.0 gives 0.22; reserve
		// 0.01 gives 0.003.
		return age >= 22 ? reserve : Math.min(reserve, Math.max(0.003F, reserve * rate));
	}

	public Splatter shape() {
		// On walls the splat stretches with the fall speed; elsewhere it
		// widens with age.
		double meander = (BloodCanvas.noise(age / 3, 0, seed) - 0.5) * 0.014;
		double mu = key.wall()
			? Math.max(0.07, Math.abs(vv) * 1.6)
			: radius * (1.0 + age * 0.022);
		double mv = key.wall() ? Math.max(0.032, radius * 0.25) : mu * 0.83;
		return new Splatter(
			u + meander, v, mu, mv,
			key.wall() ? Math.PI / 2.0 : Math.atan2(vv, vu),
			0, seed, Splatter.Kind.POOL
		);
	}

	public void advance() {
		age++;
		vu *= 0.86;
		// On walls the flow accelerates downward up to a capped speed;
		// elsewhere it slows down.
		vv = key.wall() ? Math.max(-0.095, vv - 0.003) : vv * 0.86;
		u += vu;
		v += vv;
	}

	/** Advances with an external gravity bias, keeping the speed capped. */
	public void advance(double gu, double gv) {
		age++;
		// Each axis is clamped on its own, so a diagonal flow can move up to about 0.134 per step.
		vu = Math.clamp(vu * 0.86 + gu * 0.006, -0.095, 0.095);
		vv = Math.clamp(vv * 0.86 + gv * 0.006, -0.095, 0.095);
		u += vu;
		v += vv;
	}

	public boolean finished() {
		// Age alone ends a flow after 24 steps, but portion() already drains the whole reserve
		// from age 22.
		return reserve < 0.0001 || age > 24;
	}
}
