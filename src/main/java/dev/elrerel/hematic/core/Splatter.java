/*
 * Describes one blood mark as an ellipse at (u, v) on a face, rotated by angle, and gives the
 * paint it lays at any face point. The constructor draws all random shape detail from a Random
 * seeded with seed, so equal arguments give equal fingers and drops. weight maps a point into the
 * splat's unit frame and dispatches on kind: paw print, foot print, or a wobbly blob that IMPACT
 * extends with fingers and satellite drops.
 */
package dev.elrerel.hematic.core;

import java.util.Random;

/**
 * A deterministic impact decal in a face's continuous local frame.
 */
public final class Splatter {
	public enum Kind { IMPACT, POOL, SMEAR, FOOT, PAW }
	public final double u, v, ru, rv, angle, impact;
	public final long seed;
	public final Kind kind;
	private final double ca, sa, phaseA, phaseB, phaseC, aspect;
	/**
	 * Each finger is {cos, sin, reach, width} in splat units and each satellite is {x, y, radius};
	 * only IMPACT gets any of either.
	 */
	private final double[][] fingers, satellites;

	public Splatter(double u, double v, double ru, double rv, double angle,
			double impact, long seed, Kind kind) {
		this.u = u; this.v = v; this.ru = Math.max(0.018, ru); this.rv = Math.max(0.018, rv);
		this.angle = angle; this.impact = impact; this.seed = seed; this.kind = kind;
		ca = Math.cos(angle); sa = Math.sin(angle);
		// Each rand call shifts all later draws, so reordering them changes every mark made from
		// an existing seed.
		var rand = new Random(seed);
		phaseA = rand.nextDouble() * 6.28;
		phaseB = rand.nextDouble() * 6.28;
		phaseC = rand.nextDouble() * 6.28;
		aspect = this.ru / this.rv;
		// A splat is glancing when elongation is above 1.45, that is ru/rv above 1.8125. Glancing
		// fingers bunch within ±0.375/elongation radians of the long axis instead of spreading
		// round the rim.
		double elongation = Math.max(1, aspect / 1.25);
		// Strongly elongated impacts are glancing: fewer fingers, thrown forward, with satellites in a line.
		boolean glancing = elongation > 1.45, beaded = kind == Kind.IMPACT;
		fingers = new double[beaded ? (glancing ? 3 + rand.nextInt(3) : 6 + rand.nextInt(4)) : 0][4];
		for (int i = 0; i < fingers.length; i++) {
			double finger = glancing ? (rand.nextDouble() - .5) * (.75 / elongation)
				: i * Math.PI * 2 / fingers.length + (rand.nextDouble() - .5) * .55;
			double reach = glancing ? 1.20 + rand.nextDouble() * (.50 + impact * .60)
				: 1.10 + rand.nextDouble() * (.50 + impact * .80);
			fingers[i] = new double[]{Math.cos(finger), Math.sin(finger), reach,
				.10 + rand.nextDouble() * .13};
		}
		// For IMPACT, a glancing splat gets 1 or 2 drops, plus one more when impact exceeds 0.5;
		// any other impact gets up to 2 drops, and only when impact exceeds 0.35.
		int droplets = !beaded ? 0 : glancing ? 1 + rand.nextInt(2) + (impact > .5 ? 1 : 0)
			: impact > .35 ? rand.nextInt(3) : 0;
		satellites = new double[droplets][3];
		for (int i = 0; i < droplets; i++) {
			if (glancing) {
				satellites[i][0] = 1.75 + i * .50 + rand.nextDouble() * .25;
				satellites[i][1] = (rand.nextDouble() - .5) * .30;
				satellites[i][2] = .26 - i * .05 + rand.nextDouble() * .06;
			} else {
				double droplet = rand.nextDouble() * Math.PI * 2;
				double throwDistance = 1.55 + rand.nextDouble() * .70;
				satellites[i][0] = Math.cos(droplet) * throwDistance;
				satellites[i][1] = Math.sin(droplet) * throwDistance;
				satellites[i][2] = .13 + rand.nextDouble() * .08;
			}
			// This floors the drop radius so that, once scaled by rv, it spans at least 0.62/N in
			// face units.
			satellites[i][2] = Math.max(satellites[i][2], .62 / (BloodCanvas.N * this.rv));
		}
	}
	/** Conservative face-local query bound, covering fingers and satellites of impacts. */
	public double bound() { return Math.max(ru, rv) * (kind == Kind.IMPACT ? 3.2 : 1.4); }
	/** Paint weight at a face-local point; 0 outside the splat. */
	public double weight(double faceU, double faceV) {
		// The offset is rotated by -angle and divided by the radii, so the splat's ellipse becomes
		// the unit circle.
		double px = faceU - u, py = faceV - v;
		double lx = (px * ca + py * sa) / ru;
		double ly = (-px * sa + py * ca) / rv;
		// This uses the same factor as bound.
		double limit = kind == Kind.IMPACT ? 3.2 : 1.4;
		if (Math.abs(lx) > limit || Math.abs(ly) > limit) return 0;
		if (kind == Kind.PAW) {
			double footprint = oval(lx + .30, ly, .42, .50);
			for (var toe : TOES) footprint = Math.max(footprint, oval(lx - toe[0], ly - toe[1], .19, .19));
			footprint = Math.max(footprint, drag(lx, ly, -.72));
			return footprint == 0 ? 0 : footprint * (.70 + .30 * smoothNoise(lx * 7, ly * 7, seed));
		}
		if (kind == Kind.FOOT) {
			double heel = oval(lx + .63, ly, .34, .65), toe = oval(lx - .36, ly, .72, .94);
			double footprint = Math.max(Math.max(heel, toe), drag(lx, ly, -.97));
			if (footprint == 0) return 0;
			// Across the sole, stripes where the sine exceeds 0.6 drop to 22%, giving a tread
			// pattern; the next line thins the arch.
			double tread = Math.sin((lx + 1.4) * 22) > .60 ? .22 : 1;
			if (Math.abs(lx) < .15 && Math.abs(ly) > .45) footprint *= .18;
			return footprint * tread * (.65 + .35 * smoothNoise(lx * 8, ly * 8, seed));
		}
		double angle = Math.atan2(ly, lx), radius = Math.hypot(lx, ly);
		// The rim radius wobbles with angle through three harmonics around 0.88, plus a little
		// noise.
		double coast = .88 + .14 * Math.sin(angle * 3 + phaseA)
			+ .10 * Math.sin(angle * 5 + phaseB) + .055 * Math.sin(angle * 9 + phaseC);
		coast += .065 * (smoothNoise(lx * 3 + 7, ly * 3 + 2, seed) - .5);
		double edge = radius / coast;
		double core = edge < 1 ? Math.pow(1 - edge * edge, .48) * (.85 + .15 * smoothNoise(lx * 5, ly * 5, seed)) : 0;
		for (double[] finger : fingers) {
			double along = lx * finger[0] + ly * finger[1];
			double side = Math.abs(-lx * finger[1] + ly * finger[0]);
			if (along < .45 || along > finger[2]) continue;
			// A finger starts 0.45 from the centre and tapers to 20% of its width at reach, fading
			// in strength as it goes.
			double width = finger[3] * (.20 + .80 * (1 - along / finger[2]));
			if (side < width) core = Math.max(core, .42 * (1 - side / width)
				* (.25 + .75 * (1 - along / finger[2])));
		}
		for (double[] drop : satellites) {
			// Scaling lx by aspect puts both axes in rv units, so a drop stays round on the face
			// instead of stretching with the splat.
			double sx = (lx - drop[0]) * aspect, sy = ly - drop[1];
			double covered = (sx * sx + sy * sy) / (drop[2] * drop[2]);
			if (covered < 1) core = Math.max(core, .55 * Math.sqrt(1 - covered));
		}
		return core;
	}
	/** Toe pad centres of a paw print, in splat units. */
	private static final double[][] TOES = {{.40, -.44}, {.62, -.18}, {.62, .18}, {.40, .44}};
	/** The thinning drag tail behind the print, longer with stronger impact. */
	private double drag(double lx, double ly, double heel) {
		// The tail runs back from heel by impact·0.42 splat units; along it, reach goes from 0 to
		// 1 while width shrinks from 0.44 to about 0.20.
		if (impact <= 0 || lx > heel || lx < heel - impact * .42) return 0;
		double reach = (heel - lx) / (impact * .42 + 1e-6);
		double width = .44 * (1 - reach * .55);
		if (!(Math.abs(ly) < width)) return 0;
		return .60 * (1 - reach * .80) * (1 - Math.abs(ly) / width);
	}
	private static double oval(double a, double b, double x, double y) {
		double value = a * a / (x * x) + b * b / (y * y);
		return value < 1 ? Math.pow(1 - value, .35) : 0;
	}
	/** Smoothstep-interpolated value noise over BloodCanvas.noise. */
	public static double smoothNoise(double x, double y, long keySeed) {
		int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
		double fx = x - xi, fy = y - yi;
		// Smoothstep weights 3f² − 2f³ blend the four lattice corners, so the result is continuous
		// with flat slopes at integer points.
		double ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy);
		double lower = BloodCanvas.noise(xi, yi, keySeed) * (1 - ux)
			+ BloodCanvas.noise(xi + 1, yi, keySeed) * ux;
		double upper = BloodCanvas.noise(xi, yi + 1, keySeed) * (1 - ux)
			+ BloodCanvas.noise(xi + 1, yi + 1, keySeed) * ux;
		return lower * (1 - uy) + upper * uy;
	}
}
