// Stand-in for Minecraft's CreativeModeTab: a titled list of stacks built on demand, not the real class.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;
    private final DisplayItemsGenerator generator;
    /**
     * This stub keeps one list with visibility not split, unlike Minecraft, which keeps separate
     * lists for the tab and the search tab.
     */
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Builder b) {
        title = b.title;
        icon = b.icon;
        tabsBefore = b.tabsBefore;
        generator = b.generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return title;
    }

    /** Runs the tab's own generator into the output, as the game does before mods add to the tab. */
    public void buildContents(Output output) {
        // The parameters passed here are empty, unlike Minecraft, which passes the enabled
        // features, operator flag and registry lookup that generators may read.
        generator.accept(new ItemDisplayParameters(), output);
    }

    /** What the tab shows: its generator's stacks and what mods added, as the last build left them. */
    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public void setDisplayItems(List<ItemStack> items) {
        displayItems = List.copyOf(items);
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    public record ItemDisplayParameters() {
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();
        private DisplayItemsGenerator generator = (p, o) -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
