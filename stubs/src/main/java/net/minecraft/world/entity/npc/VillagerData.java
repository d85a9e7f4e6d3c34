// Stand-in for Minecraft's VillagerData: a villager's type, profession and level (1 to 5).
package net.minecraft.world.entity.npc;

public final class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        // This stub stores the level as given, unlike Minecraft's VillagerData, which raises
        // levels below 1 to 1.
        this.level = level;
    }

    public VillagerType getType() {
        return type;
    }

    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }
}
