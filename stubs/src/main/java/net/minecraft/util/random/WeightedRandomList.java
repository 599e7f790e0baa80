// Stand-in for the host's net.minecraft.util.random.WeightedRandomList (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

/**
 * Accepts any element type and counts non-entries as weight 1, where the public class requires
 * WeightedEntry elements.
 */
public class WeightedRandomList<E> {
    private final List<E> items;
    private final int totalWeight;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
        this.totalWeight = this.items.stream().mapToInt(WeightedRandomList::weightOf).sum();
    }

    public static <E> WeightedRandomList<E> create() {
        return new WeightedRandomList<>(List.of());
    }

    @SafeVarargs
    public static <E> WeightedRandomList<E> create(E... items) {
        return new WeightedRandomList<>(List.of(items));
    }

    public static <E> WeightedRandomList<E> create(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    private static int weightOf(Object item) {
        return item instanceof WeightedEntry w ? Math.max(0, w.getWeight()) : 1;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<E> unwrap() {
        return items;
    }

    // Picks an entry with probability proportional to its weight.
    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight <= 0) {
            return Optional.empty();
        }
        int roll = random.nextInt(totalWeight);
        for (E item : items) {
            roll -= weightOf(item);
            if (roll < 0) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
