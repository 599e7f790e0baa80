// Stand-in for the host's net.minecraft.world.level.levelgen.SurfaceRules (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import java.util.List;

// Surface rules are kept as plain descriptions (values); nothing evaluates them here.
public class SurfaceRules {
    public interface RuleSource {
    }

    public interface ConditionSource {
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return new TestRule(condition, rule);
    }

    public static RuleSource sequence(RuleSource... rules) {
        return new SequenceRule(List.of(rules));
    }

    public static ConditionSource not(ConditionSource condition) {
        return new NotCondition(condition);
    }

    // True at and above anchor + offset.
    public static ConditionSource yBlockCheck(VerticalAnchor anchor, int surfaceDepthMultiplier) {
        return new YCondition(anchor, surfaceDepthMultiplier);
    }

    public record TestRule(ConditionSource condition, RuleSource rule) implements RuleSource {
    }

    // The first rule that gives a block wins.
    public record SequenceRule(List<RuleSource> rules) implements RuleSource {
    }

    public record NotCondition(ConditionSource target) implements ConditionSource {
    }

    public record YCondition(VerticalAnchor anchor, int surfaceDepthMultiplier) implements ConditionSource {
    }
}
