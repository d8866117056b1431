// Stand-in for the game's net.minecraft.world.food.FoodProperties (marks an item as edible).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {}
