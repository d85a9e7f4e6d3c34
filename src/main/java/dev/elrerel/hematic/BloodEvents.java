/*
 * Forwards server events into the per-level BloodWorld. Damage becomes arrow, gun, gore, coat,
 * spray and wound calls, and block and game events mark surface support as changed. Explosions are
 * remembered so that later damage can look up their centre, while level and entity ticks drive the
 * simulation. Chunk watch, tracking and login send blood state to players. Several handlers first
 * offer their work to BloodWorld.defer and run it inline when that returns false; handlers that
 * can run off the server thread queue through later instead.
 */
package dev.elrerel.hematic;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.elrerel.hematic.compat.SableCompatibility;
import dev.elrerel.hematic.compat.melee.MeleeCompatibility;
import dev.elrerel.hematic.core.GorePattern;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side event hooks that feed damage, block, tracking and command events into the blood simulation. */
@EventBusSubscriber(modid = "hematic")
public final class BloodEvents {
	@SubscribeEvent
	public static void brushBlock(final PlayerInteractEvent.RightClickBlock e) {
		// Denying the block's own use lets a brush act on any block that is right-clicked.
		if (e.getItemStack().getItem() instanceof BrushItem) e.setUseBlock(net.neoforged.neoforge.common.util.TriState.FALSE);
	}

	@SubscribeEvent
	public static void brushLeave(final PlayerEvent.PlayerLoggedOutEvent e) {
		// Brush sessions are keyed by player UUID and are stopped when the player logs out or
		// changes dimension.
		BrushController.stop(e.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void brushDimension(final PlayerEvent.PlayerChangedDimensionEvent e) {
		BrushController.stop(e.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void stopped(final ServerStoppedEvent e) {
		// Brush and gun state is held statically and is cleared when the server stops.
		BrushController.clear();
		GunCompatibility.clear();
	}

	@SubscribeEvent
	public static void toolAttack(final AttackEntityEvent e) {
		// Cancelling stops a main-hand toolgun from attacking entities, as toolBreak does for
		// breaking blocks.
		if (e.getEntity().getMainHandItem().getItem() instanceof ToolgunItem) e.setCanceled(true);
	}

	@SubscribeEvent
	public static void ragdollProjectile(final ProjectileImpactEvent e) {
		// Only block hits are passed on. Arrows report their base damage, and any other projectile
		// counts as 4.
		if (!(e.getRayTraceResult() instanceof final net.minecraft.world.phys.BlockHitResult hit)) return;
		final var projectile = e.getProjectile();
		final float damage =
				projectile instanceof final AbstractArrow arrow ? (float) arrow.getBaseDamage() : 4.0F;
		final Runnable sable = () -> SableCompatibility.projectile(projectile, hit, damage, false);
		if (!(projectile.level() instanceof final ServerLevel level) || !BloodWorld.defer(level, sable)) sable.run();
	}

	@SubscribeEvent
	public static void toolBreak(final PlayerInteractEvent.LeftClickBlock e) {
		if (e.getEntity().getMainHandItem().getItem() instanceof ToolgunItem) e.setCanceled(true);
	}

	@SubscribeEvent
	public static void broken(final BlockEvent.BreakEvent e) {
		if (e.getLevel() instanceof final ServerLevel level) {
			final BlockPos pos = e.getPos();
			if (!BloodWorld.defer(level, () -> BloodWorld.get(level).supportChanged(pos, true))) BloodWorld.get(level).supportChanged(pos, true);
		}
	}

	@SubscribeEvent
	public static void changed(final BlockEvent.NeighborNotifyEvent e) {
		if (e.getLevel() instanceof final ServerLevel level) {
			final BlockPos pos = e.getPos();
			if (!BloodWorld.defer(level, () -> BloodWorld.get(level).queueSupportChange(pos))) BloodWorld.get(level).queueSupportChange(pos);
		}
	}

	/**
	 * receiveCanceled means cancelled game events still update support.
	 */
	@SubscribeEvent(receiveCanceled = true)
	public static void movingBlock(final net.neoforged.neoforge.event.VanillaGameEvent e) {
		final var event = e.getVanillaEvent();
		if (!(e.getLevel() instanceof final ServerLevel level)) return;
		final BlockPos pos = BlockPos.containing(e.getEventPosition());
		// When called off the server thread, the event is passed through later instead of touching
		// BloodWorld directly.
		if (level.getServer().isSameThread()) blockEvent(level, event, pos);
		else BloodWorld.get(level).later(() -> blockEvent(level, event, pos));
	}

	private static void blockEvent(
			final ServerLevel level,
			final net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event,
			final BlockPos pos) {
		// Open and close events queue a moving-support change. Change, destroy and place events
		// queue an ordinary one, and all other game events are ignored.
		if (event == net.minecraft.world.level.gameevent.GameEvent.BLOCK_OPEN
				|| event == net.minecraft.world.level.gameevent.GameEvent.BLOCK_CLOSE) {
			BloodWorld.get(level).queueMovingSupportChange(pos);
		} else if (event == net.minecraft.world.level.gameevent.GameEvent.BLOCK_CHANGE
				|| event == net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY
				|| event == net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE) {
			BloodWorld.get(level).queueSupportChange(pos);
		}
	}

	@SubscribeEvent
	public static void explosion(final ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof final ServerLevel level)) return;
		final Vec3 center = event.getExplosion().center();
		// The affected list is copied so that a deferred call still sees the entities caught at
		// detonation.
		final List<Entity> hit = List.copyOf(event.getAffectedEntities());
		if (!BloodWorld.defer(level, () -> BloodWorld.get(level).rememberExplosion(center, hit)))
			BloodWorld.get(level).rememberExplosion(center, hit);
	}

	@SubscribeEvent
	public static void damage(final LivingDamageEvent.Post event) {
		final LivingEntity e = event.getEntity();
		final float damage = event.getNewDamage();
		if (!(e.level() instanceof final ServerLevel level) || damage <= 0.0F || !Float.isFinite(damage)
				|| e.getType().is(Hematic.BLOODLESS)) return;
		// Lethality is read now, because a deferred bleed could see a later entity state.
		final boolean lethal = e.isDeadOrDying();
		final var source = event.getSource();
		if (BloodWorld.defer(level, () -> bleed(level, e, source, damage, lethal))) return;
		bleed(level, e, source, damage, lethal);
	}

	private static void bleed(
			final ServerLevel level,
			final LivingEntity e,
			final DamageSource source,
			final float damage,
			final boolean lethal) {
		// Damage is scaled by the configured factor and the entity's volume, then clamped to
		// 0..96; a zero result ends here.
		final float amount = (float) Math.clamp(
						damage * HematicConfig.AMOUNT.get() * EntityBlood.volumeScale(e), 0.0, 96.0);
				if (amount <= 0.0F) return;
				final BloodWorld world = BloodWorld.get(level);
				final MeleeCompatibility.Strike strike = MeleeCompatibility.resolve(e, source);
				// Only explosion damage looks up the remembered centre; for any other damage it is
				// null.
				final Vec3 epicentre =
						source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION) ? world.explosionCenter(e.getId()) : null;
				CombatImpact impact =
						CombatImpact.resolve(e, source, damage, epicentre, strike);
				impact = SableCompatibility.impact(e, impact);
				final GunCompatibility.Hit gunHit = GunCompatibility.hit(e, source);
				// Gun hits are handled entirely by gunInjury and skip gore, arrows and every other
				// bleed below.
				if (gunHit != null) {
					world.gunInjury(gunHit, amount, damage);
					return;
				}
				final int pigment = EntityBlood.profile(e).ordinal();
				final dev.elrerel.hematic.core.CombatPattern.Kind kind = impact.kind();
				// A lethal explosion becomes a single blast death of 1.5 times the amount, capped
				// at 96, in place of normal bleeding.
				if (kind == dev.elrerel.hematic.core.CombatPattern.Kind.EXPLOSION && lethal) {
					world.blastDeath(e, epicentre, Math.min(96.0F, amount * 1.5F), pigment);
					return;
				}
				// A headshot needs a hit that is neither a fall nor an explosion, landing in the
				// top 24% of the bounding box, with at least 8 damage, or 4 if lethal.
				if (kind != dev.elrerel.hematic.core.CombatPattern.Kind.FALL
						&& kind != dev.elrerel.hematic.core.CombatPattern.Kind.EXPLOSION
						&& impact.origin().y >= e.getY() + e.getBbHeight() * 0.76
						&& (damage >= 8.0F || lethal && damage >= 4.0F)) {
					// Intensity reaches 1 at 12 damage. Size is sqrt(width*height/1.08), so a 0.6
					// by 1.8 body gives exactly 1.
					world.gore(
							GorePattern.Kind.HEAD,
							impact.origin(),
							impact.direction(),
							Math.min(1.0F, damage / 12.0F),
							(float)
									Math.sqrt(e.getBbWidth()
											* e.getBbHeight()
											/ 1.08),
							pigment);
					// The impact is relabelled HEADSHOT for the calls below, but kind keeps its
					// earlier value, so the reserve fraction does not change.
					impact = new CombatImpact(
							dev.elrerel.hematic.core.CombatPattern.Kind.HEADSHOT,
							impact.origin(),
							impact.direction(),
							impact.tangent());
				}
				// An arrow hit accepted here has already coated and sprayed, so the rest of the
				// bleed is skipped.
				if (world.arrows.hit(e, source, impact, amount, pigment)) return;
				float weapon = 0.0F;
				// Weapon staining and flinging need a melee strike whose direct source is a living
				// attacker. The stained amount is later taken out of the spray.
				if (strike != null && source.getDirectEntity() instanceof final LivingEntity attacker) {
					weapon =
							WeaponBlood.stain(strike.weapon(), amount * 0.08F, pigment);
					WeaponBlood.flingAfterHit(attacker, strike.hand());
				}
				// Of the amount, falls keep 12% as a wound reserve, explosions 16% and all other
				// hits 22%.
				final float reserve =
						amount
								* (kind
												== dev.elrerel.hematic.core.CombatPattern.Kind.FALL
										? 0.12F
										: kind == dev.elrerel.hematic.core.CombatPattern.Kind.EXPLOSION ? 0.16F : 0.22F);
				world.coat(
						e,
						impact.origin(),
						amount * 0.18F / EntityBlood.stainScale(e),
						pigment);
				// The spray gets 82% minus reserve and weapon blood. With amount 10, an ordinary
				// hit and no weapon, that is 8.2 - 2.2 = 6.0, and spread is damage/10 held within
				// 0.15..1.
				world.combat(
						impact,
						amount * 0.82F - reserve - weapon,
						Math.clamp(damage / 10.0F, 0.15F, 1.0F),
						e.getId(),
						level.random.nextLong(),
						pigment);
				world.wound(e, reserve, impact.origin(), pigment);
	}

	@SubscribeEvent
	public static void levelTick(final LevelTickEvent.Post event) {
		if (event.getLevel() instanceof final ServerLevel l) BloodWorld.get(l).tick();
	}

	@SubscribeEvent
	public static void entityTick(final EntityTickEvent.Post event) {
		if (event.getEntity() instanceof final LivingEntity e
				&& e.level() instanceof final ServerLevel l) {
			final BloodWorld w = BloodWorld.get(l);
			// Off-thread ticks are queued through later only for entities that BloodWorld reports
			// it wants to tick.
			if (l.getServer().isSameThread()) w.entityTick(e);
			else if (w.wantsTick(e)) w.later(() -> w.entityTick(e));
		}
	}

	@SubscribeEvent
	public static void unload(final LevelEvent.Unload event) {
		if (event.getLevel() instanceof final ServerLevel l) BloodWorld.unload(l);
	}

	@SubscribeEvent
	public static void watch(final ChunkWatchEvent.Watch event) {
		// A newly watched chunk has its blood data sent to that player.
		BloodWorld.get(event.getLevel()).sendChunk(event.getPlayer(), event.getPos());
	}

	@SubscribeEvent
	public static void tracking(final PlayerEvent.StartTracking event) {
		// A player who starts tracking a living entity is sent that entity's packed coating, so
		// stains applied earlier show up.
		if (event.getEntity() instanceof final ServerPlayer p
				&& event.getTarget() instanceof final LivingEntity e
				&& e.level() instanceof final ServerLevel l) {
			final Runnable sync = () -> PacketDistributor.sendToPlayer(
					p,
					new BloodNetwork.Coat(
							l.dimension().location(),
							e.getId(),
							BloodWorld.get(l).coating(e).packed()));
			if (!BloodWorld.defer(l, sync)) sync.run();
		}
	}

	@SubscribeEvent
	public static void join(final PlayerEvent.PlayerLoggedInEvent event) {
		// A joining player receives their own coating.
		if (event.getEntity() instanceof final ServerPlayer p)
			BloodWorld.get(p.serverLevel()).syncCoat(p, BloodWorld.get(p.serverLevel()).coating(p));
	}

	@SubscribeEvent
	public static void commands(final RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.literal("hematic")
						.requires(s -> s.hasPermission(2))
						.then(Commands.literal("status")
								.executes(ctx -> {
									final BloodWorld w = BloodWorld.get(ctx.getSource().getLevel());
									ctx.getSource()
											.sendSuccess(
													() -> Component.literal("Hematic | surfaces: "
															+ w.store.films.size()
															+ " | samples: "
															+ w.dropletCount()
															+ " | active spills: "
															+ w.activeFlows()
															+ String.format(
																	Locale.ROOT,
																	" | blood tick: %.3f ms",
																	w.lastTickMillis)),
													false);
									return 1;
								}))
						.then(Commands.literal("demo").executes(ctx -> {
							CommandSourceStack s = ctx.getSource();
							ServerPlayer p = s.getPlayerOrException();
							// The demo burst starts 0.65 blocks ahead of the eyes along the look
							// direction, with strength 12.
							BloodWorld.get(s.getLevel())
									.burst(p.getEyePosition().add(p.getLookAngle().scale(0.65)), p.getLookAngle(), 12f, p.getId(), s.getLevel().random.nextLong());
							return 1;
						}))
						.then(Commands.literal("coat").executes(ctx -> {
							ServerPlayer p = ctx.getSource().getPlayerOrException();
							BloodWorld.get(p.serverLevel()).coat(p, p.getBoundingBox().getCenter(), 8f);
							return 1;
						}))
						.then(Commands.literal("clear")
								.then(Commands.argument("radius", IntegerArgumentType.integer(1, 128))
										.executes(ctx -> {
											CommandSourceStack s = ctx.getSource();
											BloodWorld w = BloodWorld.get(s.getLevel());
											int radius = IntegerArgumentType.getInteger(ctx, "radius"), before = w.store.films.size();
											// Flows are matched by their surface point and films
											// by block-centre distance, both against radius
											// squared. Iterating a copy of the keys lets films be
											// removed during the loop.
											w.store.flows.removeIf(f -> f.key.point(f.u, f.v).distanceToSqr(s.getPosition()) <= radius * radius);
											for (SurfaceKey key : List.copyOf(w.store.films.keySet()))
												if (key.pos().distToCenterSqr(s.getPosition()) <= radius * radius) w.store.remove(key);
											// Only removed films are counted and returned; removed
											// flows are not.
											int removed = before - w.store.films.size();
											s.sendSuccess(() -> Component.literal("Hematic: cleared " + removed + " surfaces"), false);
											return removed;
										}))));
	}
}
