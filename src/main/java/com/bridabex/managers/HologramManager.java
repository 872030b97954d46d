/*
 * Shows floating text above each spawner as a stack of invisible marker armor stands, one stand
 * per text line, and keeps the stands' UUIDs per spawner id. create clears any old stack, sweeps
 * untracked tagged stands at the spot, spawns a full stack of MAX_LINES stands and fills their
 * names from buildLines. update rewrites the names in place and falls back to create when the
 * stack is gone. Chunk loads sweep stray tagged stands and rebuild stacks whose stands no longer
 * exist. Every stand carries the bridabex_hologram tag, so cleanup can find stands the map does
 * not track.
 */
package com.bridabex.managers;

import com.bridabex.BridaBex;
import com.bridabex.models.SpawnerData;
import com.bridabex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class HologramManager {

    private final BridaBex plugin;
    /**
     * Maps spawner id to its stands' UUIDs; index 0 is the top line, because create spawns lines
     * from the top down.
     */
    private final Map<String, List<UUID>> holograms = new HashMap<>();

    /**
     * Vertical gap between stacked lines; with MAX_LINES of 7 the top line sits 6 * 0.28 = 1.68
     * above the base.
     */
    private static final double LINE_HEIGHT = 0.28;
    private static final double BASE_OFFSET = 1.55;
    private static final int MAX_LINES = 7;

    public HologramManager(BridaBex plugin) {
        this.plugin = plugin;
    }

    public void createAll() {
        for (SpawnerData data : plugin.getSpawnerManager().getAllSpawners()) {
            if (data.getLocation().getWorld() != null &&
                    data.getLocation().getWorld().isChunkLoaded(
                            data.getLocation().getBlockX() >> 4,
                            data.getLocation().getBlockZ() >> 4)) {
                // Only spawners in loaded chunks get a stack here; the rest are built by
                // onChunkLoad when their chunk loads. The chunk index is the block coordinate
                // shifted right by 4, so block x 31 gives chunk 1 and block x -1 gives chunk -1.
                create(data);
            }
        }
    }

    public void create(SpawnerData data) {
        // Runs before the enabled and visibility checks, so calling create while holograms are off
        // or hidden still clears the existing stack.
        remove(data.getId());

        Location baseLoc = data.getLocation().clone().add(0.5, BASE_OFFSET, 0.5);
        if (baseLoc.getWorld() == null) return;

        // Sweep tagged stands at this spot before spawning new ones.
        removeTaggedStandsNear(baseLoc);

        if (!plugin.getConfig().getBoolean("holograms.enabled", true)) return;
        if (!data.isHologramVisible()) return;

        List<UUID> stands = new ArrayList<>();
        List<String> lines = buildLines(data);

        for (int i = 0; i < MAX_LINES; i++) {
            // Line i sits (6 - i) * 0.28 above the base, e.g. i = 0 at 1.68 and i = 6 at 0, so
            // list order reads top to bottom.
            double yOffset = (MAX_LINES - 1 - i) * LINE_HEIGHT;
            Location lineLoc = baseLoc.clone().add(0, yOffset, 0);

            ArmorStand stand = (ArmorStand) baseLoc.getWorld()
                    .spawnEntity(lineLoc, EntityType.ARMOR_STAND);
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setMarker(true);
            stand.setSmall(true);
            stand.setInvulnerable(true);
            stand.setCanPickupItems(false);
            // A non-persistent stand is not saved with its chunk, so after an unload the stored
            // UUIDs stop resolving, which onChunkLoad detects.
            stand.setPersistent(false);
            stand.addScoreboardTag("bridabex_hologram");
            stand.addScoreboardTag("bridabex_" + data.getId());

            // All seven stands are spawned even when buildLines returns fewer lines (three for an
            // empty spawner, at most six otherwise); spare stands hide their names so update can
            // show more lines later without respawning.
            if (i < lines.size()) {
                stand.setCustomName(Utils.colorize(lines.get(i)));
                stand.setCustomNameVisible(true);
            } else {
                stand.setCustomName("");
                stand.setCustomNameVisible(false);
            }

            stands.add(stand.getUniqueId());
        }

        holograms.put(data.getId(), stands);
    }

    /**
     * Removes any bridabex_hologram ArmorStand near the given base location whose UUID no
     * hologram tracks, so a neighbouring spawner's stands stay.
     */
    private void removeTaggedStandsNear(Location baseLoc) {
        double radiusXZ = 0.75;
        double radiusY = 2.96;
        // The box reaches 0.75 blocks sideways and 2.96 up and down from the base, which covers
        // the whole 1.68-high stack.
        for (Entity e : baseLoc.getWorld().getNearbyEntities(baseLoc, radiusXZ, radiusY, radiusXZ)) {
            if (e instanceof ArmorStand
                    && e.getScoreboardTags().contains("bridabex_hologram")
                    && holograms.values().stream().noneMatch(stands -> stands.contains(e.getUniqueId()))) {
                e.remove();
            }
        }
    }

    public void update(SpawnerData data) {
        if (!data.isHologramVisible()) {
            // Unlike create, this path skips the holograms.enabled config check.
            remove(data.getId());
            return;
        }

        List<UUID> stands = holograms.get(data.getId());
        if (stands == null || stands.isEmpty()) {
            create(data);
            return;
        }
        // The first stand serves as the liveness check for the whole stack; if it is missing or
        // dead, the stack is rebuilt.
        Entity first = Bukkit.getEntity(stands.get(0));
        if (first == null || first.isDead()) {
            holograms.remove(data.getId());
            create(data);
            return;
        }

        List<String> lines = buildLines(data);
        for (int i = 0; i < MAX_LINES; i++) {
            if (i < stands.size()) {
                Entity entity = Bukkit.getEntity(stands.get(i));
                // The pattern match also skips UUIDs that no longer resolve, since getEntity then
                // returns null.
                if (entity instanceof ArmorStand stand) {
                    if (i < lines.size()) {
                        stand.setCustomName(Utils.colorize(lines.get(i)));
                        stand.setCustomNameVisible(true);
                    } else {
                        stand.setCustomName("");
                        stand.setCustomNameVisible(false);
                    }
                }
            }
        }
    }

    private List<String> buildLines(SpawnerData data) {
        List<String> lines = new ArrayList<>();
        MessageManager m = plugin.getMessages();
        String ownerName = Bukkit.getOfflinePlayer(data.getOwnerUUID()).getName();
        // getName can return null for a player the server has no name for.
        if (ownerName == null) ownerName = "Unknown";

        if (data.isEmpty() || data.getEntityType() == null) {
            // Each line is looked up under a hologram.* key, with the inline text given as the
            // default and placeholder/value pairs after it.
            lines.add(m.guiString("hologram.empty-title",
                    "&#B57CFF✦ &f&lEmpty Spawner &#B57CFF✦"));
            lines.add(m.guiString("hologram.empty-owner",
                    "&8⛏ &7{owner}", "{owner}", ownerName));
            lines.add(m.guiString("hologram.empty-hint",
                    "&#FFD75E▸ &7Right-click to convert"));
            return lines;
        }

        String typeName = Utils.formatEntityName(data.getEntityType());
        lines.add(m.guiString("hologram.title",
                "&#41E8B0✦ &f&l{type} Spawner &#41E8B0✦",
                "{type}", typeName));

        lines.add(m.guiString("hologram.owner",
                "&8⛏ &7{owner}", "{owner}", ownerName));

        lines.add(m.guiString("hologram.levels",
                "&#7CFC5E⬆&f{mob} &8┃ &#D67CFF⬆&f{range} &8┃ &#FFE94D⬆&f{speed}",
                "{mob}", String.valueOf(data.getMobCountLevel()),
                "{range}", String.valueOf(data.getSpawnRangeLevel()),
                "{speed}", String.valueOf(data.getSpawnSpeedLevel())));

        if (data.isAutoCollectUnlocked()) {
            if (data.isAutoCollect()) {
                lines.add(m.guiString("hologram.ac-on",
                        "&#FFE94D⚡ ᴀᴜᴛᴏ-ᴄᴏʟʟᴇᴄᴛ &#58FF9B● ᴏɴ"));

                // The item count line appears only when the mob type has loot and its stored total
                // is above zero; "%,d" turns 12345 into "12,345" in a locale that groups by
                // commas.
                if (plugin.getLootManager().hasLoot(data.getEntityType())) {
                    int totalItems = plugin.getVirtualStorageManager().getTotalItems(data.getId());
                    if (totalItems > 0) {
                        lines.add(m.guiString("hologram.items",
                                "&#FFC44D◆ &f{items} &7items",
                                "{items}", String.format("%,d", totalItems)));
                    }
                }

                if (data.isXpStorageUnlocked() && data.isXpStorageActive() &&
                        data.getXpStored() > 0) {
                    lines.add(m.guiString("hologram.xp",
                            "&#80FF20✧ &f{xp} &7xp",
                            "{xp}", String.format("%,d", data.getXpStored())));
                }
            } else {
                lines.add(m.guiString("hologram.ac-off",
                        "&#FFE94D⚡ ᴀᴜᴛᴏ-ᴄᴏʟʟᴇᴄᴛ &#FF6C6C● ᴏꜰꜰ"));
            }
        }

        return lines;
    }

    public void remove(String spawnerId) {
        // The entry is removed from the map first, so the stack is no longer tracked even when
        // some of its stands cannot be found.
        List<UUID> stands = holograms.remove(spawnerId);
        if (stands != null) {
            for (UUID uuid : stands) {
                Entity entity = Bukkit.getEntity(uuid);
                if (entity != null) entity.remove();
            }
        }
    }

    public void removeAll() {
        for (List<UUID> stands : holograms.values()) {
            for (UUID uuid : stands) {
                Entity entity = Bukkit.getEntity(uuid);
                if (entity != null) entity.remove();
            }
        }
        // Cleared after the loop, since the loop reads the map's values.
        holograms.clear();
    }

    /**
     * Removes every bridabex_hologram ArmorStand in all loaded worlds,
     * tracked or not.
     */
    public void cleanupOrphans() {
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand e : world.getEntitiesByClass(ArmorStand.class)) {
                if (e.getScoreboardTags().contains("bridabex_hologram")) {
                    e.remove();
                }
            }
        }
    }

    public void onChunkLoad(int chunkX, int chunkZ, String worldName) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;
        if (!world.isChunkLoaded(chunkX, chunkZ)) return;

        // Build the set of hologram UUIDs we care about, so we can sweep out
        // untracked tagged stands that belong to this chunk.
        Set<UUID> tracked = new HashSet<>();
        // Collected once into a set, so each entity in the chunk is checked with one lookup.
        for (List<UUID> stands : holograms.values()) tracked.addAll(stands);

        // Remove duplicate/stale tagged ArmorStands already sitting in this chunk
        for (Entity e : world.getChunkAt(chunkX, chunkZ).getEntities()) {
            if (e instanceof ArmorStand
                    && e.getScoreboardTags().contains("bridabex_hologram")
                    && !tracked.contains(e.getUniqueId())) {
                e.remove();
            }
        }

        for (SpawnerData data : plugin.getSpawnerManager().getAllSpawners()) {
            Location loc = data.getLocation();
            if (loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) continue;
            // Skips spawners whose block lies outside the loaded chunk, using the same shift-by-4
            // chunk index as createAll.
            if ((loc.getBlockX() >> 4) != chunkX || (loc.getBlockZ() >> 4) != chunkZ) continue;

            List<UUID> stands = holograms.get(data.getId());
            // A stack counts as alive when its first stand still resolves; unlike update, a dead
            // but resolvable stand is not treated as gone here.
            boolean alive = stands != null && !stands.isEmpty()
                    && Bukkit.getEntity(stands.get(0)) != null;
            if (!alive) {
                create(data);
            }
        }
    }
}
