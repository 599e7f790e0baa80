// Stand-in for the host's net.minecraft.world.level.levelgen.NoiseRouter (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

/**
 * Holds the same fifteen density functions, in the same order, as Minecraft's router, but as a
 * final class rather than a record: equals and hashCode compare identity instead of the functions,
 * toString shows none of them, and there is no codec to read or write a router.
 */
public final class NoiseRouter {
    private final DensityFunction barrierNoise;
    private final DensityFunction fluidLevelFloodednessNoise;
    private final DensityFunction fluidLevelSpreadNoise;
    private final DensityFunction lavaNoise;
    private final DensityFunction temperature;
    private final DensityFunction vegetation;
    private final DensityFunction continents;
    private final DensityFunction erosion;
    private final DensityFunction depth;
    private final DensityFunction ridges;
    private final DensityFunction initialDensityWithoutJaggedness;
    private final DensityFunction finalDensity;
    private final DensityFunction veinToggle;
    private final DensityFunction veinRidged;
    private final DensityFunction veinGap;

    public NoiseRouter(DensityFunction barrierNoise, DensityFunction fluidLevelFloodednessNoise,
            DensityFunction fluidLevelSpreadNoise, DensityFunction lavaNoise, DensityFunction temperature,
            DensityFunction vegetation, DensityFunction continents, DensityFunction erosion, DensityFunction depth,
            DensityFunction ridges, DensityFunction initialDensityWithoutJaggedness, DensityFunction finalDensity,
            DensityFunction veinToggle, DensityFunction veinRidged, DensityFunction veinGap) {
        this.barrierNoise = barrierNoise;
        this.fluidLevelFloodednessNoise = fluidLevelFloodednessNoise;
        this.fluidLevelSpreadNoise = fluidLevelSpreadNoise;
        this.lavaNoise = lavaNoise;
        this.temperature = temperature;
        this.vegetation = vegetation;
        this.continents = continents;
        this.erosion = erosion;
        this.depth = depth;
        this.ridges = ridges;
        this.initialDensityWithoutJaggedness = initialDensityWithoutJaggedness;
        this.finalDensity = finalDensity;
        this.veinToggle = veinToggle;
        this.veinRidged = veinRidged;
        this.veinGap = veinGap;
    }

    public DensityFunction barrierNoise() { return barrierNoise; }
    public DensityFunction fluidLevelFloodednessNoise() { return fluidLevelFloodednessNoise; }
    public DensityFunction fluidLevelSpreadNoise() { return fluidLevelSpreadNoise; }
    public DensityFunction lavaNoise() { return lavaNoise; }
    public DensityFunction temperature() { return temperature; }
    public DensityFunction vegetation() { return vegetation; }
    public DensityFunction continents() { return continents; }
    public DensityFunction erosion() { return erosion; }
    public DensityFunction depth() { return depth; }
    public DensityFunction ridges() { return ridges; }
    public DensityFunction initialDensityWithoutJaggedness() { return initialDensityWithoutJaggedness; }
    public DensityFunction finalDensity() { return finalDensity; }
    public DensityFunction veinToggle() { return veinToggle; }
    public DensityFunction veinRidged() { return veinRidged; }
    public DensityFunction veinGap() { return veinGap; }

    // A router whose every function has been mapped through the visitor.
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(
                barrierNoise.mapAll(visitor), fluidLevelFloodednessNoise.mapAll(visitor),
                fluidLevelSpreadNoise.mapAll(visitor), lavaNoise.mapAll(visitor), temperature.mapAll(visitor),
                vegetation.mapAll(visitor), continents.mapAll(visitor), erosion.mapAll(visitor), depth.mapAll(visitor),
                ridges.mapAll(visitor), initialDensityWithoutJaggedness.mapAll(visitor), finalDensity.mapAll(visitor),
                veinToggle.mapAll(visitor), veinRidged.mapAll(visitor), veinGap.mapAll(visitor));
    }
}
