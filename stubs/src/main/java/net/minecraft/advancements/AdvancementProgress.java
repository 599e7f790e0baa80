// Stand-in for the host's net.minecraft.advancements.AdvancementProgress (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// One player's progress on one advancement: which of its criteria are granted.
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Collection<String> criteria) {
        for (String name : criteria) {
            this.criteria.put(name, false);
        }
    }

    // Done once every criterion is granted.
    public boolean isDone() {
        return !criteria.containsValue(false);
    }

    // Returns true when the criterion exists and was not yet granted.
    public boolean grantProgress(String criterion) {
        if (Boolean.FALSE.equals(criteria.get(criterion))) {
            criteria.put(criterion, true);
            return true;
        }
        return false;
    }

    // A copy, so callers may grant criteria while iterating.
    public Iterable<String> getRemainingCriteria() {
        return select(false);
    }

    private List<String> select(boolean done) {
        List<String> names = new ArrayList<>();
        criteria.forEach((name, granted) -> {
            if (granted == done) names.add(name);
        });
        return names;
    }
}
