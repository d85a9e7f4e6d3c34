/*
 * Works out where and how an incoming melee hit crossed its victim: a contact point, a swing
 * direction and plane, a damage kind, the weapon and hand. resolve() screens the damage source,
 * then tries the Epic Fight collider path, then the BetterCombat attack state, and otherwise
 * builds a vanilla swing; every path ends in strike(). The optional mods are reached only through
 * optionalClass(), invoke() and field(), which look classes, method handles and fields up by name
 * and cache them. Two concurrent maps keep shared state: resolved classes, and the last swing side
 * per entity used to alternate vanilla swings.
 */
package dev.elrerel.hematic.compat.melee;

import dev.elrerel.hematic.core.CombatPattern;
import dev.elrerel.hematic.core.MeleeStrike;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

/**
 * Locates where an outgoing melee attack visually passes through the target.
 *
 * <p>Vanilla and BetterCombat expose the combatant's aim at impact time. Epic Fight's hurtbox is
 * more precise: it belongs to the attacker's current animation phase, must be sampled in that
 * phase's hand, and can sweep through the target between frames.
 * Reflection keeps every optional mod out of our classpath.</p>
 */
public final class MeleeCompatibility {

    /**
     * Result of a resolved hit: origin is the contact point on the victim, direction the line of
     * the cut, tangent the plane it sweeps in, and provider a tag naming which path produced it
     * ("vanilla", "bettercombat", "epicfight" or "epicfight:collider").
     */
    public record Strike(CombatPattern.Kind kind, Vec3 origin, Vec3 direction, Vec3 tangent,
                         ItemStack weapon, InteractionHand hand, String provider) {}

    /**
     * Returns null when the hit is not a direct melee blow; otherwise the first path that yields a
     * Strike wins, so Epic Fight data overrides BetterCombat and both override the vanilla guess.
     */
    public static Strike resolve(LivingEntity victim, DamageSource source) {
        // Rejects non-living attackers, self-damage, and hits whose direct entity differs from the
        // causing entity (such as a thrown or fired object), plus projectile, explosion and fall
        // damage by tag.
        if (!(source.getEntity() instanceof LivingEntity attacker)
                || attacker == victim || source.getDirectEntity() != attacker
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_FALL)) {
            return null;
        }

        Strike epicFight = epicFight(victim, attacker, source);
        if (epicFight != null) return epicFight;

        Strike betterCombat = betterCombat(victim, attacker);
        if (betterCombat != null) return betterCombat;

        // Passing null motion with provider "vanilla" makes strike() synthesize a swing with
        // vanillaSwing().
        return strike(victim, attacker, InteractionHand.MAIN_HAND,
                attacker.getMainHandItem(), null, null, "vanilla");
    }

    /**
     * Null and empty stacks count as non-shields, so callers may pass either.
     */
    public static boolean isShield(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof ShieldItem;
    }

    /**
     * Returns the stack only while the entity is actively blocking with a shield item; any other
     * use item gives EMPTY.
     */
    public static ItemStack blockingStack(LivingEntity entity) {
        return entity.isBlocking() && isShield(entity.getUseItem()) ? entity.getUseItem() : ItemStack.EMPTY;
    }

    /**
     * Reads BetterCombat's current attack for a player. Any reflective or linkage failure returns
     * null so resolve() falls through to the vanilla path.
     */
    private static Strike betterCombat(LivingEntity victim, LivingEntity attacker) {
        if (!(attacker instanceof Player)) return null;
        Class<?> helper = optionalClass("net.bettercombat.logic.PlayerAttackProperties");
        if (helper == null || !helper.isInstance(attacker)) return null;
        try {
            int comboCount = ((Number) invoke(helper, attacker, "getComboCount")).intValue();
            // A negative combo count is treated as having no attack in progress.
            if (comboCount < 0) return null;
            Object current = invoke(optionalClass("net.bettercombat.logic.PlayerAttackHelper"),
                    null, "getCurrentAttack", attacker, comboCount);
            if (current == null) return null;

            boolean offHand = (boolean) call(current, "isOffHand");
            InteractionHand authoritativeHand = offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            Object attack = call(current, "attack");
            String animation = (String) call(attack, "animation");
            // The animation plays on the left side when exactly one of these holds: the attack is
            // off-handed, or the main arm is left. For example, a left-handed player's main-hand
            // attack gives false XOR true, which is the left side.
            boolean animationLeftSide = offHand ^ (attacker.getMainArm() == HumanoidArm.LEFT);
            // Same-handed motion belongs to the shoulder that actually swings.
            MeleeStrike.Motion motion = MeleeStrike.animation(animation, attacker.getLookAngle(), animationLeftSide);
            // The weapon is read from the hand BetterCombat reports, not always the main hand.
            return strike(victim, attacker, authoritativeHand,
                    attacker.getItemInHand(authoritativeHand), motion, null, "bettercombat");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns null only when the damage source is not an Epic Fight source. Otherwise it always
     * yields a Strike: an exact collider contact when the sampled sweep is usable, else an
     * aim-based contact with the phase's hand.
     */
    private static Strike epicFight(LivingEntity victim, LivingEntity attacker, DamageSource source) {
        Class<?> damageSourceClass = optionalClass("yesman.epicfight.world.damagesource.EpicFightDamageSource");
        if (damageSourceClass == null || !damageSourceClass.isInstance(source)) return null;

        // Defaults are set before the try block so the catch can still build a main-hand Strike if
        // reflection fails early.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack fallbackWeapon = attacker.getMainHandItem();
        try {
            ItemStack sourceItem = (ItemStack) call(source, "getUsedItem");
            Object accessor = call(source, "getAnimation");
            Class<?> patchClass = optionalClass("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            Class<?> capabilities = optionalClass("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            Object patch = invoke(capabilities, null, "getEntityPatch", attacker, patchClass);
            // Without an entity patch or animation accessor, the hand is guessed from the item
            // stored in the damage source.
            if (patch == null || accessor == null) return fallbackEpic(victim, attacker, sourceItem);

            Object animation = call(accessor, "get");
            Object animator = call(patch, "getAnimator");
            Object player = call(animator, "getPlayerFor", accessor);
            float elapsed = ((Number) call(player, "getElapsedTime")).floatValue();
            float previous = ((Number) call(player, "getPrevElapsedTime")).floatValue();
            // Non-finite times would poison the phase lookup and the sample times, so they take
            // the fallback.
            if (!Float.isFinite(elapsed) || !Float.isFinite(previous)) return fallbackEpic(victim, attacker, sourceItem);
            Object phase = call(animation, "getPhaseByTime", elapsed);
            if (phase == null) return fallbackEpic(victim, attacker, sourceItem);
            // The hand comes from effectiveHand(patch) where that method exists; a
            // NoSuchMethodException from invoke() switches to the older getHand().
            try {
                hand = (InteractionHand) call(phase, "effectiveHand", patch);
            } catch (NoSuchMethodException absentOnForge) {
                hand = (InteractionHand) call(phase, "getHand");
            }
            if (hand == null) hand = InteractionHand.MAIN_HAND;
            // The weapon is re-read from the phase's hand, so the catch and fallback branches
            // below also use that hand.
            fallbackWeapon = attacker.getItemInHand(hand);

            Object[] colliders = (Object[]) call(phase, "getColliders");
            Vec3 selectedBefore = null;
            Vec3 selectedAfter = null;
            double selectedDistance = Double.POSITIVE_INFINITY;
            // The sampling step is the last frame's duration clamped to 0.0125 to 0.1 seconds. For
            // example, elapsed 0.60 and previous 0.60 give 0.0125, a gap of 0.3 gives 0.1, and a
            // gap of 0.05 stays 0.05. The earlier sample time never drops below zero.
            float frameSeconds = Math.max(0.0125F, Math.min(0.1F, elapsed - previous));
            float previousSample = Math.max(0.0F, elapsed - frameSeconds);
            // At most four joint and collider pairs are sampled. The pair whose swept contact lies
            // closest to its later sample point is kept.
            for (int i = 0; i < Math.min(4, colliders.length); i++) {
                Object joint = call(colliders[i], "getFirst");
                Object collider = call(colliders[i], "getSecond");
                // A pair without its own collider uses the patch's collider for the phase's hand.
                if (collider == null) collider = call(patch, "getColliderMatching", hand);
                Vec3 before = sample(attacker, patch, animation, joint, collider, previousSample);
                Vec3 after = sample(attacker, patch, animation, joint, collider, elapsed);
                // sample() returns null for a missing joint or collider or for the root joint;
                // such pairs, like non-finite ones, are skipped.
                if (!MeleeStrike.finite(before) || !MeleeStrike.finite(after)) continue;
                Vec3 contact = MeleeStrike.sweptContact(victim.getBoundingBox(), before, after);
                // Squared distance, compared against squared distances only.
                double distance = contact.distanceToSqr(after);
                if (distance < selectedDistance) {
                    selectedDistance = distance;
                    selectedBefore = before;
                    selectedAfter = after;
                }
            }

            // The collider result is rejected when nothing was sampled, when the contact is too
            // far from the hurtbox, or when the hurtbox barely moved. The limit is max(2, 1.5 ×
            // victim width) squared. A victim 0.6 wide gives max(2, 0.9) = 2, so the contact must
            // be within 2 blocks of the later sample.
            if (selectedAfter == null || selectedDistance >= Math.pow(Math.max(2.0, victim.getBbWidth() * 1.5), 2)
                    || selectedAfter.subtract(selectedBefore).lengthSqr() <= 1.0e-7) {
                return strike(victim, attacker, hand, fallbackWeapon, null, null, "epicfight");
            }
            // The hurtbox's own travel becomes the cut direction; the look vector is the fallback
            // passed to unit().
            Vec3 movement = MeleeStrike.unit(selectedAfter.subtract(selectedBefore), attacker.getLookAngle());
            // Horizontal vector perpendicular to the look direction, used as the reference for the
            // swing plane.
            Vec3 rightSide = new Vec3(-attacker.getLookAngle().z, 0.0, attacker.getLookAngle().x);
            MeleeStrike.Motion motion = new MeleeStrike.Motion(movement,
                    MeleeStrike.tangent(movement, rightSide), fallbackWeapon.is(ItemTags.SWORDS), fallbackWeapon.is(ItemTags.AXES));
            // Recomputed from the selected pair so the returned origin matches the chosen sweep.
            Vec3 contact = MeleeStrike.sweptContact(victim.getBoundingBox(), selectedBefore, selectedAfter);
            return strike(victim, attacker, hand, fallbackWeapon, motion, contact, "epicfight:collider");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Any reflective or linkage failure still yields an aim-based Strike with whatever
            // hand and weapon were resolved before the failure.
            return strike(victim, attacker, hand, fallbackWeapon, null, null, "epicfight");
        }
    }

    private static Strike fallbackEpic(LivingEntity victim, LivingEntity attacker, ItemStack sourceItem) {
        // Identity comparison: the off hand is chosen only when the source carries that exact
        // stack object and it is not also the main-hand object. A null or unmatched item gives the
        // main hand.
        InteractionHand hand = sourceItem == attacker.getOffhandItem() && sourceItem != attacker.getMainHandItem()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        return strike(victim, attacker, hand, attacker.getItemInHand(hand), null, null, "epicfight");
    }

    /**
     * Returns the world position of the collider's model centre, bound to the joint in the
     * animation pose at the given time. It returns null when either input is missing or the joint
     * is the armature root.
     */
    private static Vec3 sample(LivingEntity attacker, Object patch, Object animation, Object joint,
                               Object collider, float seconds) throws ReflectiveOperationException {
        if (joint == null || collider == null) return null;
        Object pose = call(animation, "getPoseByTime", patch, seconds, 1.0F);
        Object armature = call(patch, "getArmature");
        // The root joint is read from a field, so field() walks the class hierarchy and opens
        // access.
        Object rootJoint = field(armature, "rootJoint");
        if (rootJoint == joint) return null;
        Object bindJoint = joint;
        try {
            // In mirror mode both the pose and the joint are swapped for their mirrored versions;
            // if no joint has the mirrored name, the original joint is kept.
            if ((boolean) call(patch, "isMirrorMode")) {
                Class<?> mirror = optionalClass("yesman.epicfight.api.animation.PoseMirror");
                if (mirror != null) {
                    pose = invoke(mirror, null, "mirrorPose", pose);
                    String mirroredName = (String) invoke(mirror, null, "mirrorJointName",
                            call(joint, "getName"));
                    Object mirroredJoint = call(armature, "searchJointByName", mirroredName);
                    if (mirroredJoint != null) bindJoint = mirroredJoint;
                }
            }
        } catch (NoSuchMethodException absent) {
            // Mirroring is skipped when the installed API lacks it.
        }
        // The model matrix is applied onto the joint's bound transform. The return value of
        // mulFront is discarded, so the product is expected in boundMatrix itself before
        // transform() uses it.
        Object boundMatrix = call(armature, "getBoundTransformFor", pose, bindJoint);
        Object modelMatrix = call(patch, "getModelMatrix", 1.0F);
        call(boundMatrix, "mulFront", modelMatrix);
        Vec3 modelCenter = (Vec3) field(collider, "modelCenter");
        Vec3 relative = (Vec3) invoke(boundMatrix.getClass(), null, "transform", boundMatrix, modelCenter);
        // The transformed offset is added to the attacker's position with x and z negated and y
        // unchanged.
        return attacker.position().add(-relative.x, relative.y, -relative.z);
    }

    /**
     * Every path funnels here. An exact contact overrides the aim-based one, and a motion
     * overrides the eye-to-contact line and its derived plane.
     */
    private static Strike strike(LivingEntity victim, LivingEntity attacker, InteractionHand hand,
                                 ItemStack weapon, MeleeStrike.Motion motion, Vec3 exactContact, String provider) {
        // Only the vanilla path synthesizes a swing. Epic Fight strikes without collider data keep
        // a null motion and use the straight line from the eye.
        if (motion == null && "vanilla".equals(provider)) {
            motion = vanillaSwing(attacker, weapon);
        }
        Vec3 origin = exactContact != null ? exactContact
                : MeleeStrike.aimedContact(victim.getBoundingBox(), attacker.getEyePosition(), attacker.getLookAngle());
        Vec3 toward = MeleeStrike.unit(origin.subtract(attacker.getEyePosition()), attacker.getLookAngle());
        Vec3 lineDirection = motion == null ? toward : motion.direction();
        Vec3 plane = motion == null ? MeleeStrike.tangent(lineDirection, attacker.getLookAngle()) : motion.tangent();
        // Axe tags or a heavy motion win over sword tags or a slash motion; anything else is
        // IMPACT. An axe is therefore always HEAVY, even when the motion reports a slash.
        CombatPattern.Kind kind = weapon.is(ItemTags.AXES) || (motion != null && motion.heavy())
                ? CombatPattern.Kind.HEAVY
                : weapon.is(ItemTags.SWORDS) || (motion != null && motion.slash())
                ? CombatPattern.Kind.SLASH : CombatPattern.Kind.IMPACT;
        return new Strike(kind, origin, lineDirection, plane, weapon, hand, provider);
    }

    /**
     * Per-entity record of {game tick, swing side as -1, 0 or 1} for the last synthesized vanilla
     * swing. It is shared across threads, hence the concurrent map.
     */
    private static final Map<UUID, long[]> SWINGS = new ConcurrentHashMap<>();

    /** Synthesizes a plausible vanilla swing from the weapon, camera motion and recent swings. */
    private static MeleeStrike.Motion vanillaSwing(LivingEntity attacker, ItemStack weapon) {
        boolean sword = weapon.is(ItemTags.SWORDS);
        boolean axe = weapon.is(ItemTags.AXES);
        boolean barehand = weapon.isEmpty();
        RandomSource random = attacker.getRandom();

        // The swing follows the crosshair, flattened to the horizontal plane for its sideways axis.
        Vec3 forward3 = MeleeStrike.unit(attacker.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        // Horizontal forward used for the sideways axis. When looking straight up or down, unit()
        // receives the +Z fallback.
        Vec3 forward = MeleeStrike.unit(new Vec3(forward3.x, 0.0, forward3.z), new Vec3(0.0, 0.0, 1.0));
        Vec3 sideways = new Vec3(-forward.z, 0.0, forward.x);
        // Sign of the main arm's side, flipped for a left-handed holder.
        double ownRight = attacker.getMainArm() == HumanoidArm.LEFT ? -1.0 : 1.0;
        // How the camera is moving during the swing is the intent signal a hit shouldn't ignore:
        // tracking an enemy toward a side means the blow came from that side.
        float turn = Mth.wrapDegrees(attacker.getYRot() - attacker.yRotO);
        float nod = attacker.getXRot() - attacker.xRotO;
        // Side memory: consecutive swings alternate sides.
        long tick = attacker.level().getGameTime();
        // Pruned only after the map grows past 256 entries, and then only entries older than 200
        // ticks are dropped.
        if (SWINGS.size() > 256) SWINGS.entrySet().removeIf(e -> tick - e.getValue()[0] > 200);
        long[] last = SWINGS.get(attacker.getUUID());
        double swingSide;
        // A yaw change above 2.5 degrees in one tick sets the side by its sign. Otherwise a swing
        // within 30 ticks of the last one takes the opposite side. Failing both, the side away
        // from the main arm is chosen 68% of the time.
        if (Math.abs(turn) > 2.5F) {
            // The camera is turning during the strike: the blow comes from the side of the turn.
            swingSide = Math.signum(turn);
        } else if (last != null && tick - last[0] < 30) {
            swingSide = -last[1];
        } else {
            swingSide = random.nextFloat() < 0.68F ? -ownRight : ownRight;
        }
        // Stored as a long, so the side is exactly -1, 0 or 1.
        SWINGS.put(attacker.getUUID(), new long[]{tick, (long) swingSide});
        // Vertical intent: if the crosshair is moving sharply up or down, the blade follows it.
        // Sword sweeps bias downward; axes are overhead chops far more often than they are sweeps.
        double guide;   // + = cut upward, - = cut downward
        // A pitch rise of more than 3 degrees (the view tilting down) gives a downward guide in
        // [-1.1, -0.6). A fall gives an upward one in [0.35, 0.65). Axes chop in [-1.2, -0.8) 70%
        // of the time, else [-0.45, -0.15). Other non-sword items land in [-0.35, 0.15).
        if (nod > 3.0F) guide = -0.6 - random.nextDouble() * 0.5;
        else if (nod < -3.0F) guide = 0.35 + random.nextDouble() * 0.3;
        else if (axe) guide = random.nextFloat() < 0.7F
                ? -0.8 - random.nextDouble() * 0.4 : -0.15 - random.nextDouble() * 0.3;
        else if (sword) {
            float r = random.nextFloat();
            guide = r < 0.5F ? -0.05 - random.nextDouble() * 0.25      // level sweep
                    : r < 0.85F ? -0.45 - random.nextDouble() * 0.35   // downward slash
                    : 0.2 + random.nextDouble() * 0.25;                // upward
        } else guide = -0.1 + (random.nextDouble() - 0.5) * 0.5;
        // side = how much of the arc is lateral, ahead = how deep the cut reaches along the view axis.
        double side = sword ? 1.0 : axe ? 0.55 : barehand ? 0.45 : 0.7;
        // Forward depth ranges from 0.3 up to 0.65.
        double ahead = 0.3 + random.nextDouble() * 0.35;
        // One sword swing in ten becomes a nearly straight forward thrust with a vertical guide
        // within ±0.1.
        if (sword && random.nextFloat() < 0.1F) {
            // Occasional thrust with the tip.
            side = 0.12;
            ahead = 1.0;
            guide = (random.nextDouble() - 0.5) * 0.2;
        }
        // Worked example: looking along +Z gives sideways (-1, 0, 0). For a right-handed sword
        // with side -1, ahead 0.5 and guide -0.2, the sum is (1, -0.2, 0.5) before normalizing.
        Vec3 direction = MeleeStrike.unit(
                sideways.scale(swingSide * side).add(forward.scale(ahead)).add(0.0, guide, 0.0), forward);
        return new MeleeStrike.Motion(direction, MeleeStrike.tangent(direction, sideways), sword, axe);
    }

    /**
     * Caches misses as empty Optionals, so an absent mod's class is looked up only once per name.
     */
    private static final Map<String, Optional<Class<?>>> CLASSES =
            new ConcurrentHashMap<>();

    private static Class<?> optionalClass(String name) {
        return CLASSES.computeIfAbsent(name, n -> {
            try {
                // Uses this class's loader and skips static initialization. A linkage failure
                // counts as absent, the same as a missing class.
                return Optional.of(Class.forName(n, false,
                        MeleeCompatibility.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError absent) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static final String EF = "Lyesman/epicfight/";
    private static final String MC = "Lnet/minecraft/";
    // Method descriptors of the optional mod APIs, keyed by method name.
    private static final Map<String, String> DESCRIPTORS = Map.ofEntries(
            Map.entry("getComboCount", "()I"),
            Map.entry("getCurrentAttack",
                    "(Lnet/minecraft/world/entity/player/Player;I)Lnet/bettercombat/api/AttackHand;"),
            Map.entry("isOffHand", "()Z"),
            Map.entry("attack", "()Lnet/bettercombat/api/WeaponAttributes$Attack;"),
            Map.entry("animation", "()Ljava/lang/String;"),
            Map.entry("getUsedItem", "()Lnet/minecraft/world/item/ItemStack;"),
            Map.entry("getAnimation",
                    "()Lyesman/epicfight/api/animation/AnimationManager$AnimationAccessor;"),
            Map.entry("getEntityPatch",
                    "(Lnet/minecraft/world/entity/Entity;Ljava/lang/Class;)"
                            + "Lyesman/epicfight/world/capabilities/entitypatch/EntityPatch;"),
            Map.entry("get", "()Ljava/lang/Object;"),
            Map.entry("getAnimator", "()Lyesman/epicfight/api/animation/Animator;"),
            Map.entry("getPlayerFor",
                    "(Lyesman/epicfight/api/asset/AssetAccessor;)Lyesman/epicfight/api/animation/AnimationPlayer;"),
            Map.entry("getElapsedTime", "()F"),
            Map.entry("getPrevElapsedTime", "()F"),
            Map.entry("getPhaseByTime",
                    "(F)Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;"),
            Map.entry("effectiveHand",
                    "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)"
                            + "Lnet/minecraft/world/InteractionHand;"),
            Map.entry("getHand", "()Lnet/minecraft/world/InteractionHand;"),
            Map.entry("getColliders",
                    "()[Lyesman/epicfight/api/animation/types/AttackAnimation$JointColliderPair;"),
            Map.entry("getFirst", "()Ljava/lang/Object;"),
            Map.entry("getSecond", "()Ljava/lang/Object;"),
            Map.entry("getColliderMatching",
                    "(Lnet/minecraft/world/InteractionHand;)Lyesman/epicfight/api/collider/Collider;"),
            Map.entry("getPoseByTime",
                    "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;FF)"
                            + "Lyesman/epicfight/api/animation/Pose;"),
            Map.entry("getArmature", "()Lyesman/epicfight/api/model/Armature;"),
            Map.entry("isMirrorMode", "()Z"),
            Map.entry("mirrorPose",
                    "(Lyesman/epicfight/api/animation/Pose;)Lyesman/epicfight/api/animation/Pose;"),
            Map.entry("mirrorJointName", "(Ljava/lang/String;)Ljava/lang/String;"),
            Map.entry("getName", "()Ljava/lang/String;"),
            Map.entry("searchJointByName",
                    "(Ljava/lang/String;)Lyesman/epicfight/api/animation/Joint;"),
            Map.entry("getBoundTransformFor",
                    "(Lyesman/epicfight/api/animation/Pose;Lyesman/epicfight/api/animation/Joint;)"
                            + "Lyesman/epicfight/api/utils/math/OpenMatrix4f;"),
            Map.entry("getModelMatrix", "(F)Lyesman/epicfight/api/utils/math/OpenMatrix4f;"),
            Map.entry("mulFront", "(Lyesman/epicfight/api/utils/math/OpenMatrix4f;)"
                    + "Lyesman/epicfight/api/utils/math/OpenMatrix4f;"),
            Map.entry("transform", "(Lyesman/epicfight/api/utils/math/OpenMatrix4f;"
                    + "Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"),
            Map.entry("playAnimationSynchronized",
                    "(Lyesman/epicfight/api/asset/AssetAccessor;F)V"),
            Map.entry("setElapsedTime", "(FF)V"),
            Map.entry("getDamageSource", "(Lyesman/epicfight/api/animation/AnimationManager$AnimationAccessor;"
                    + "Lnet/minecraft/world/InteractionHand;)"
                    + "Lyesman/epicfight/world/damagesource/EpicFightDamageSource;"));
    /**
     * Methods invoked without a receiver; invoke() uses findStatic for these and omits the target
     * from the argument list.
     */
    private static final Set<String> STATIC_METHODS = Set.of(
            "getCurrentAttack", "getEntityPatch", "mirrorPose", "mirrorJointName", "transform");
    /**
     * Per-owner-class handle cache keyed by method name. Each name maps to exactly one descriptor,
     * so the same name cannot resolve to two overloads.
     */
    private static final ClassValue<Map<String, MethodHandle>> METHODS = new ClassValue<>() {
        @Override protected Map<String, MethodHandle> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    /**
     * Resolves against the target's runtime class, so the method must be reachable through that
     * class.
     */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * Invokes a known optional-mod API method through a cached method handle.
     * A {@code Class} target means a static call on that class.
     */
    public static Object invokeApi(Object target, String name, Object... args)
            throws ReflectiveOperationException {
        // A Class argument is taken as the owner of a static method rather than as an instance
        // receiver.
        if (target instanceof Class<?> staticOwner) return invoke(staticOwner, null, name, args);
        return call(target, name, args);
    }

    private static Object invoke(Class<?> owner, Object target, String name, Object... args)
            throws ReflectiveOperationException {
        // Only methods listed in DESCRIPTORS can be called. Other names, or a missing owner class,
        // throw NoSuchMethodException, which callers such as the effectiveHand lookup treat as an
        // absent API.
        if (owner == null || !DESCRIPTORS.containsKey(name)) throw new NoSuchMethodException(name);
        Map<String, MethodHandle> classMethods = METHODS.get(owner);
        MethodHandle handle = classMethods.get(name);
        if (handle == null) {
            MethodType type = MethodType.fromMethodDescriptorString(
                    DESCRIPTORS.get(name), MeleeCompatibility.class.getClassLoader());
            // get() is looked up on Supplier rather than on the concrete owner.
            Class<?> lookupOwner = name.equals("get") ? Supplier.class : owner;
            // Uses the public lookup, so only public members resolve; a missing method surfaces as
            // NoSuchMethodException from findStatic or findVirtual.
            handle = STATIC_METHODS.contains(name)
                    ? MethodHandles.publicLookup().findStatic(lookupOwner, name, type)
                    : MethodHandles.publicLookup().findVirtual(lookupOwner, name, type);
            classMethods.put(name, handle);
        }
        // Virtual handles take the receiver as their first argument, ahead of the caller's
        // arguments.
        ArrayList<Object> handleArgs = new ArrayList<>(args.length + 1);
        if (!STATIC_METHODS.contains(name)) handleArgs.add(target);
        handleArgs.addAll(Arrays.asList(args));
        try {
            // Reflective, runtime and error throwables propagate unchanged; any other checked
            // throwable is wrapped in ReflectiveOperationException to fit the declared signature.
            return handle.invokeWithArguments(handleArgs);
        } catch (ReflectiveOperationException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new ReflectiveOperationException(t);
        }
    }

    /**
     * Searches declared fields from the runtime class up through its superclasses, so inherited
     * private fields are found. The first class declaring the name wins.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field declared = type.getDeclaredField(name);
                // Required for non-public fields; it can throw at runtime if access is denied.
                declared.setAccessible(true);
                return declared.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Static utility only; never instantiated.
     */
    private MeleeCompatibility() {}
}
