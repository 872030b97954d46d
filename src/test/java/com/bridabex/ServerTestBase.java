package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridabex.models.SpawnerData;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Runs the stand-in server with the built plugin in a fresh folder for each test. */
abstract class ServerTestBase {
    /** Where most tests place their spawner; players stand at 0.5 64 0.5. */
    static final int X = 2, Y = 64, Z = 2;

    @TempDir
    Path tmp;
    StandInServer s;

    @BeforeEach
    void startServer() throws Exception {
        s = new StandInServer(tmp.toFile(), new File("target/classes"), new PrintStream(OutputStream.nullOutputStream()));
        s.start();
    }

    @AfterEach
    void stopServer() {
        s.stop();
    }

    BridaBex plugin() { return (BridaBex) s.getPlugin(); }

    Player player(String name) { return s.server.getPlayerExact(name); }

    Path file(String name) { return tmp.resolve("plugins/BridaBex/" + name); }

    FileConfiguration yml(String name) { return YamlConfiguration.loadConfiguration(file(name).toFile()); }

    static String id(int x, int y, int z) { return "world_" + x + "_" + y + "_" + z; }

    /** The spawners.yml path of the spawner at X Y Z, with a key after it. */
    static String entry(String key) { return "spawners." + id(X, Y, Z) + "." + key; }

    SpawnerData spawner(int x, int y, int z) {
        return plugin().getSpawnerManager().getSpawner(new Location(s.world(), x, y, z));
    }

    Material type(int x, int y, int z) { return s.world().getBlockAt(x, y, z).getType(); }

    /** Replaces text in a file of the data folder; the text must be there. */
    void edit(String name, String from, String to) throws Exception {
        String text = Files.readString(file(name));
        assertTrue(text.contains(from), name + " lacks " + from);
        Files.writeString(file(name), text.replace(from, to));
    }

    /** Edits config.yml by from/to pairs (an empty from appends the text), then restarts. */
    void configure(String... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i].isEmpty()) Files.writeString(file("config.yml"), "\n" + pairs[i + 1] + "\n", StandardOpenOption.APPEND);
            else edit("config.yml", pairs[i], pairs[i + 1]);
        }
        s.restart();
    }

    /** Every message the player was told, colours stripped. */
    String told(String name) { return Server.stripColor(String.join("\n", player(name).getMessages())); }

    void assertLast(String name, String text) {
        List<String> all = player(name).getMessages();
        String last = all.isEmpty() ? "" : Server.stripColor(all.get(all.size() - 1));
        assertTrue(last.endsWith(text), "last message of " + name + ": " + last);
    }

    /** Title of the open menu, or null. */
    String title(String name) {
        var view = player(name).getOpenInventory();
        return view == null ? null : Server.stripColor(view.getTitle());
    }

    double balance(String name) { return s.economy.getBalance(player(name)); }

    int count(String name, Material m) {
        int n = 0;
        for (ItemStack i : player(name).getInventory().getContents()) if (i != null && i.getType() == m) n += i.getAmount();
        return n;
    }

    long entities(EntityType t) { return s.world().getEntities().stream().filter(e -> e.getType() == t).count(); }

    void click(String name, int slot) { s.click(name, slot, ClickType.LEFT); }

    void rightClick(String name, int slot) { s.click(name, slot, ClickType.RIGHT); }

    /** Outwaits GUIListener's 250 ms click throttle after a click that reopened no menu. */
    static void pause() throws InterruptedException { Thread.sleep(260); }

    /** Pays the player 5000, buys the first shop entry (Zombie) and places it at x y z. */
    void placeZombie(String name, int x, int y, int z) {
        s.money(name, balance(name) + 5000);
        s.cmd(name, "bridabex", "shop");
        click(name, 10);
        s.close(name);
        holdSpawner(name);
        assertTrue(s.place(name, x, y, z), "placing at " + x + " " + y + " " + z);
    }

    void holdSpawner(String name) {
        for (int i = 0; i < 9; i++) {
            ItemStack item = player(name).getInventory().getItem(i);
            if (item != null && item.getType() == Material.SPAWNER) {
                s.hold(name, i);
                return;
            }
        }
        throw new AssertionError(name + " holds no spawner: " + s.inv(name));
    }

    /** The owner trusts a player through the Trusted Players menu (Add Player, then chat). */
    void trust(String owner, String name) {
        s.use(owner, X, Y, Z);
        click(owner, 41);
        click(owner, 48);
        s.chat(owner, name);
        s.close(owner);
    }

    /** The owner unlocks auto-collect (and XP storage) in the menus, paying for them. */
    void unlockAutoCollect(String owner, boolean xpToo) {
        s.money(owner, balance(owner) + 25000 + (xpToo ? 15000 : 0));
        s.use(owner, X, Y, Z);
        click(owner, 37);
        if (xpToo) {
            click(owner, 43);
            click(owner, 20);
        }
        s.close(owner);
    }
}
