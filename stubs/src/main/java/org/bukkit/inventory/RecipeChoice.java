// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {

    /** Any one of the listed materials fills the slot. */
    class MaterialChoice implements RecipeChoice {

        private final List<Material> choices;

        /**
         * Unlike Bukkit, air is not rejected as a choice here.
         */
        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = new ArrayList<>(choices);
        }

        public List<Material> getChoices() {
            return new ArrayList<>(choices);
        }
    }
}
