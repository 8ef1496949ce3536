// Stand-in for org.bukkit.Sound of the Bukkit API (stubs/, see README); the stand-in plays no sound.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING, ENTITY_ENDERMAN_TELEPORT,
    UI_BUTTON_CLICK, ENTITY_GENERIC_EXPLODE
}
