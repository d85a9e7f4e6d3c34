/*
 * Turns a qualifying arrow hit into an immediate splash and coat, then records a puncture anchored
 * to the victim's body. Once the entity's stuck-arrow count falls below that puncture's slot, a
 * reserve of blood is released from the same spot. hit records punctures and reconciles the
 * victim's list. tick reconciles every tracked victim each game tick and drops victims that are
 * missing, dead or out of punctures. Both paths share one per-UUID map, capped at 128 victims and
 * 8 punctures per victim.
 */
package dev.elrerel.hematic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;

/** Tracks arrow punctures on living bodies and bleeds from them once the arrow is gone. */
public final class ArrowWounds {
	private static final int MAX_STUCK = 8, MAX_TARGETS = 128;
	/**
	 * slot is the stuck-arrow count the victim should reach once this arrow lodges. offset and yaw
	 * pin the spot in the body's frame at hit time, and armed means that count was actually seen.
	 */
	private record Puncture(
			int slot, long tick, Vec3 offset, float yaw, Vec3 outward, float reserve, int pigment, boolean armed) {
		Puncture arm() {
			return new Puncture(slot, tick, offset, yaw, outward, reserve, pigment, true);
		}
	}

	private final Map<UUID, List<Puncture>> targets = new LinkedHashMap<>();
	private final ServerLevel level;
	private final BloodWorld world;

	ArrowWounds(final ServerLevel level, final BloodWorld world) {
		this.level = level;
		this.world = world;
	}

	public boolean hit(
			final LivingEntity victim,
			final DamageSource source,
			final CombatImpact impact,
			final float amount,
			final int pigment) {
		// Non-finite or non-positive damage returns false, leaving the hit to the caller's normal
		// bleeding.
		if (!Float.isFinite(amount) || amount <= 0.0F) return false;
		if (!(source.getDirectEntity() instanceof final AbstractArrow arrow)
				|| arrow instanceof ThrownTrident
				|| arrow.getPierceLevel() > 0) return false;
		// For 6 damage, splash = min(1.4, 0.96) = 0.96 and coat = min(0.65, 0.54) = 0.54. The caps
		// are reached at 8.75 and about 7.2 damage.
		final float splash = Math.min(1.4F, amount * 0.16F), coat = Math.min(0.65F, amount * 0.09F);
		world.coat(victim, impact.origin(), coat / EntityBlood.stainScale(victim), pigment);
		world.combat(impact, splash, 0.16F, victim.getId(), level.random.nextLong(), pigment);
		List<Puncture> wounds = targets.get(victim.getUUID());
		if (wounds == null) {
			// Past the victim cap the splash has already happened, so true is still returned and
			// the caller skips its own bleeding; only the puncture goes untracked.
			if (targets.size() >= MAX_TARGETS) return true;
			wounds = new ArrayList<>();
			targets.put(victim.getUUID(), wounds);
		}
		reconcile(victim, wounds);
		// The arrow has not lodged yet, so a victim holding 2 arrows gets slot 3. Any older
		// unarmed puncture still waiting on slot 3 is replaced by this one.
		final int slot = victim.getArrowCount() + 1;
		wounds.removeIf(w -> !w.armed && w.slot == slot);
		if (wounds.size() < MAX_STUCK)
			wounds.add(new Puncture(
					victim.getArrowCount() + 1,
					level.getGameTime(),
					impact.origin().subtract(victim.position()),
					victim.yBodyRot,
					impact.direction().scale(-1.0),
					Math.min(12.0F, amount * 0.48F),
					pigment,
					false));
		return true;
	}

	// Arms a puncture once the arrow count reaches its slot and bleeds it out when the count drops below again.
	private void reconcile(final LivingEntity victim, final List<Puncture> wounds) {
		final int count = Math.max(0, victim.getArrowCount());
		final long now = level.getGameTime();
		final ListIterator<Puncture> it = wounds.listIterator();
		while (it.hasNext()) {
			final Puncture wound = it.next();
			if (!wound.armed) {
				// An unarmed puncture whose slot was not reached within 2 ticks of the hit is
				// discarded without bleeding.
				if (count >= wound.slot) it.set(wound.arm());
				else if (now > wound.tick + 2L) it.remove();
				continue;
			}
			if (count >= wound.slot) continue;
			// The stored offset and outward direction are rotated by stored yaw minus current body
			// yaw. A puncture taken at yaw 90 on a body now at 120 turns by -30 degrees.
			final float turn = (float) Math.toRadians(wound.yaw - victim.yBodyRot);
			final Vec3 point = victim.position().add(wound.offset.yRot(turn));
			world.arrowBleed(victim, wound.reserve, point, wound.outward.yRot(turn), wound.pigment);
			it.remove();
		}
	}

	void tick() {
		if (targets.isEmpty()) return;
		final Iterator<Map.Entry<UUID, List<Puncture>>> it = targets.entrySet().iterator();
		while (it.hasNext()) {
			final var entry = it.next();
			final Entity entity = level.getEntity(entry.getKey());
			if (entity instanceof final LivingEntity living && living.isAlive()) {
				reconcile(living, entry.getValue());
				if (entry.getValue().isEmpty()) it.remove();
			} else it.remove();
		}
	}

	public int tracked() {
		return targets.values().stream().mapToInt(List::size).sum();
	}

	public int tracked(final LivingEntity entity) {
		final List<Puncture> wounds = targets.get(entity.getUUID());
		return wounds == null ? 0 : wounds.size();
	}

	public void clear() {
		targets.clear();
	}
}
