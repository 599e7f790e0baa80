// Stand-in for the host's net.minecraft.world.level.block.Blocks (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    /**
     * Air here is a plain block with the air trait rather than a class of its own.
     */
    public static final Block AIR = new Block("minecraft:air", Properties.of().air());

    // Terrain
    public static final Block STONE = solid("stone");
    public static final Block DEEPSLATE = solid("deepslate");
    public static final Block TUFF = solid("tuff");
    public static final Block GRANITE = solid("granite");
    public static final Block DIORITE = solid("diorite");
    public static final Block ANDESITE = solid("andesite");
    public static final Block CALCITE = solid("calcite");
    public static final Block DRIPSTONE_BLOCK = solid("dripstone_block");
    public static final Block DIRT = solid("dirt");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block GRAVEL = falling("gravel");
    public static final Block SAND = falling("sand");
    public static final Block BEDROCK = solid("bedrock");
    public static final Block OBSIDIAN = solid("obsidian");
    public static final Block CRYING_OBSIDIAN = solid("crying_obsidian");
    public static final Block NETHERRACK = solid("netherrack");
    /**
     * Basalt, like purpur pillar, has no axis state here; no block made by solid(), passable() or
     * falling() declares any state property.
     */
    public static final Block BASALT = solid("basalt");
    public static final Block BLACKSTONE = solid("blackstone");
    public static final Block GLOWSTONE = solid("glowstone");
    public static final Block MAGMA_BLOCK = solid("magma_block");
    public static final Block END_STONE = solid("end_stone");
    /**
     * Leaves get no distance, persistent or waterlogged states; the static block below gives them
     * the leaves tag, the only tag any block carries here, while the game loads tags from data.
     */
    public static final Block OAK_LEAVES = solid("oak_leaves");

    // Fluids
    public static final Block WATER = new LiquidBlock("minecraft:water", Fluids.WATER, Properties.of().noCollission().replaceable());
    public static final Block LAVA = new LiquidBlock("minecraft:lava", Fluids.LAVA, Properties.of().noCollission().replaceable());
    public static final Block BUBBLE_COLUMN = new Block("minecraft:bubble_column", Properties.of().noCollission().replaceable()) {
        @Override
        public FluidState getFluidState(BlockState state) {
            return Fluids.WATER.defaultFluidState();
        }
    };

    // Portals and the End
    public static final Block NETHER_PORTAL = new NetherPortalBlock("minecraft:nether_portal", Properties.of().noCollission());
    /**
     * The end portal has no block entity here, unlike the game's block.
     */
    public static final Block END_PORTAL = passable("end_portal");
    public static final Block END_PORTAL_FRAME = solid("end_portal_frame");
    public static final Block END_GATEWAY = new Block("minecraft:end_gateway",
            Properties.of().noCollission().blockEntity(TheEndGatewayBlockEntity::new));
    public static final Block END_ROD = solid("end_rod");
    public static final Block DRAGON_EGG = falling("dragon_egg");
    public static final Block PURPUR_BLOCK = solid("purpur_block");
    public static final Block PURPUR_PILLAR = solid("purpur_pillar");
    /**
     * Stairs, slabs, fences, walls and iron bars are plain full-collision blocks here, without
     * facing, shape or waterlogged states.
     */
    public static final Block PURPUR_STAIRS = solid("purpur_stairs");

    // Nether structures
    public static final Block NETHER_BRICKS = solid("nether_bricks");
    public static final Block NETHER_BRICK_FENCE = solid("nether_brick_fence");
    public static final Block NETHER_BRICK_STAIRS = solid("nether_brick_stairs");
    public static final Block NETHER_BRICK_SLAB = solid("nether_brick_slab");
    public static final Block SPAWNER = new Block("minecraft:spawner", Properties.of().blockEntity(SpawnerBlockEntity::new));
    public static final Block POLISHED_BLACKSTONE_BRICKS = solid("polished_blackstone_bricks");
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = solid("cracked_polished_blackstone_bricks");
    public static final Block GILDED_BLACKSTONE = solid("gilded_blackstone");
    public static final Block RESPAWN_ANCHOR = new RespawnAnchorBlock("minecraft:respawn_anchor", Properties.of());

    // Strongholds and ocean monuments
    public static final Block STONE_BRICKS = solid("stone_bricks");
    public static final Block MOSSY_STONE_BRICKS = solid("mossy_stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = solid("cracked_stone_bricks");
    public static final Block CHISELED_STONE_BRICKS = solid("chiseled_stone_bricks");
    public static final Block STONE_BRICK_STAIRS = solid("stone_brick_stairs");
    public static final Block STONE_BRICK_SLAB = solid("stone_brick_slab");
    public static final Block STONE_BRICK_WALL = solid("stone_brick_wall");
    public static final Block INFESTED_STONE_BRICKS = solid("infested_stone_bricks");
    public static final Block INFESTED_MOSSY_STONE_BRICKS = solid("infested_mossy_stone_bricks");
    public static final Block INFESTED_CRACKED_STONE_BRICKS = solid("infested_cracked_stone_bricks");
    public static final Block INFESTED_CHISELED_STONE_BRICKS = solid("infested_chiseled_stone_bricks");
    public static final Block IRON_BARS = solid("iron_bars");
    public static final Block BOOKSHELF = solid("bookshelf");
    public static final Block PRISMARINE = solid("prismarine");
    public static final Block PRISMARINE_BRICKS = solid("prismarine_bricks");
    public static final Block DARK_PRISMARINE = solid("dark_prismarine");
    public static final Block SEA_LANTERN = solid("sea_lantern");

    // Containers, utility blocks
    public static final Block CHEST = new Block("minecraft:chest", Properties.of().blockEntity(ChestBlockEntity::new));
    public static final Block TRAPPED_CHEST = new Block("minecraft:trapped_chest", Properties.of().blockEntity(ChestBlockEntity::new));
    public static final Block BARREL = new Block("minecraft:barrel", Properties.of().blockEntity(BarrelBlockEntity::new));
    public static final Block TORCH = passable("torch");
    public static final Block CAULDRON = solid("cauldron");
    /**
     * Filled cauldrons carry no fill level here.
     */
    public static final Block WATER_CAULDRON = solid("water_cauldron");
    public static final Block LAVA_CAULDRON = solid("lava_cauldron");
    public static final Block POWDER_SNOW_CAULDRON = solid("powder_snow_cauldron");
    public static final Block RED_BED = new BedBlock("minecraft:red_bed", Properties.of());

    static {
        OAK_LEAVES.addTag(BlockTags.LEAVES);
    }

    private static Block solid(String name) {
        return new Block("minecraft:" + name, Properties.of());
    }

    private static Block passable(String name) {
        return new Block("minecraft:" + name, Properties.of().noCollission());
    }

    private static Block falling(String name) {
        return new FallingBlock("minecraft:" + name, Properties.of()) {
        };
    }
}
