// Stand-in for org.bukkit.enchantments.Enchantment of the Bukkit API (stubs/, see README).
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
