// Stand-in for the game's net.minecraft.world.entity.animal.axolotl.Axolotl (only its colour variants are used).
package net.minecraft.world.entity.animal.axolotl;

public class Axolotl {
    public enum Variant {
        LUCY("lucy"),
        WILD("wild"),
        GOLD("gold"),
        CYAN("cyan"),
        BLUE("blue");

        private final String name;

        Variant(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getSerializedName() {
            return name;
        }
    }
}
