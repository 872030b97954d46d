package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Stand-in for the Minecraft (Paper) server, which can't be had here: the host's part and no more.
 * It loads one plugin from its jar (or classes folder) by plugin.yml, enables it with the data
 * folder plugins/NAME/, registers an in-memory Vault economy, and plays the world from typed lines
 * (see HELP), doing around each event what the server does. Tests drive the same methods.
 */
public class StandInServer {
    public static final String HELP = """
            join NAME [op] | perm NAME PERMISSION [true|false] | money NAME AMOUNT
            give NAME MATERIAL [AMOUNT] [silk] | hold NAME SLOT | setblock X Y Z MATERIAL [ENTITY_TYPE]
            place NAME X Y Z | break NAME X Y Z | use NAME X Y Z
            click NAME SLOT [right|shift_right] | drag NAME SLOT... | close NAME
            chat NAME TEXT... | cmd NAME COMMAND ARGS... | quit NAME
            view NAME | inv NAME | block X Y Z | entities | tick [N] | explode X Y Z R | piston X Y Z
            unload CX CZ | load CX CZ | restart | stop""";

    public final Server server;
    public final MemoryEconomy economy = new MemoryEconomy();
    private final File folder;
    private final File pluginSource;
    private final PrintStream out;
    private Map<String, Object> description;
    private JavaPlugin plugin;
    private long lastClick;

    public StandInServer(File folder, File pluginSource, PrintStream out) {
        this.folder = folder;
        this.pluginSource = pluginSource;
        this.out = out;
        this.server = new Server(out);
        server.getServicesManager().register(Economy.class, economy, null, ServicePriority.Normal);
    }

    public JavaPlugin getPlugin() { return plugin; }
    public World world() { return server.getWorlds().get(0); }

    /** Loads the plugin by its plugin.yml and enables it. */
    public JavaPlugin start() throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginSource.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(pluginSource + " holds no plugin.yml");
        // Read as plain maps: permission names hold dots, which a configuration takes for paths.
        try (InputStream in = yml.openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        for (Map.Entry<String, Map<String, Object>> perm : section("permissions").entrySet()) {
            server.setPermissionDefault(perm.getKey(), String.valueOf(perm.getValue().getOrDefault("default", "op")).toLowerCase());
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, new File(folder, "plugins/" + name), name, loader);
        out.println("[INFO] Enabling " + name + " " + description.get("version"));
        server.getPluginManager().enablePlugin(plugin);
        settle();
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object value = description.get(key);
        return value instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }

    /** Disables the plugin (it saves), then loads and enables it anew from the same files. */
    public JavaPlugin restart() throws Exception {
        stop();
        return start();
    }

    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            out.println("[INFO] Disabling " + plugin.getName());
            server.getPluginManager().disablePlugin(plugin);
        }
        server.getScheduler().awaitAsync();
    }

    /** Runs the tasks due now (runTask's) and waits for the asynchronous ones, as a tick's end would. */
    public void settle() {
        server.getScheduler().runDue(server.getCurrentTick());
        server.getScheduler().awaitAsync();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
        server.getScheduler().awaitAsync();
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " online");
        return p;
    }

    private Block block(int x, int y, int z) { return world().getBlockAt(x, y, z); }

    // ── Players ────────────────────────────────────────────────────────────

    public Player join(String name, boolean op) {
        Player p = server.join(name);
        p.setOp(op);
        out.println(name + " joined the game" + (op ? " (op)" : ""));
        return p;
    }

    public void quit(String name) {
        Player p = player(name);
        p.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
        out.println(name + " left the game");
        settle();
    }

    public void perm(String name, String perm, boolean value) { player(name).setPermission(perm, value); }

    public void money(String name, double amount) { economy.setBalance(player(name).getUniqueId(), amount); }

    /** Puts items into the inventory as /give does; silk adds Silk Touch. */
    public void give(String name, Material material, int amount, boolean silk) {
        ItemStack item = new ItemStack(material, amount);
        if (silk) item.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
        player(name).getInventory().addItem(item);
    }

    public void hold(String name, int slot) { player(name).getInventory().setHeldItemSlot(slot); }

    // ── World ──────────────────────────────────────────────────────────────

    public void setblock(int x, int y, int z, Material type, EntityType spawned) {
        Block b = block(x, y, z);
        b.setType(type);
        if (spawned != null && b.getState() instanceof CreatureSpawner s) {
            s.setSpawnedType(spawned);
            s.update(true, false);
        }
    }

    /** Sets the block to the held item's type, fires BlockPlaceEvent; cancelled, it is put back. */
    public boolean place(String name, int x, int y, int z) {
        Player p = player(name);
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        Block b = block(x, y, z);
        if (!hand.getType().isBlock() || hand.getType().isAir() || !b.getType().isAir()) {
            out.println("place: nothing to place there");
            return false;
        }
        b.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(b, hand.clone(), p, true);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            b.setType(Material.AIR);
            out.println("place: cancelled");
        } else {
            hand.setAmount(hand.getAmount() - 1);
            inv.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
            out.println("place: " + b.getType() + " at " + x + " " + y + " " + z);
        }
        settle();
        return !event.isCancelled();
    }

    /** Fires BlockBreakEvent; not cancelled, the block becomes AIR. */
    public boolean breakBlock(String name, int x, int y, int z) {
        Block b = block(x, y, z);
        if (b.getType().isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(b, player(name));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) b.setType(Material.AIR);
        out.println("break: " + (event.isCancelled() ? "cancelled" : "broken") + ", block now " + b.getType());
        settle();
        return !event.isCancelled();
    }

    public void use(String name, int x, int y, int z) {
        server.getPluginManager().callEvent(new PlayerInteractEvent(player(name), Action.RIGHT_CLICK_BLOCK, block(x, y, z)));
        settle();
    }

    /** Fires EntityExplodeEvent with the blocks within r, then destroys those left in its list. */
    public int explode(int x, int y, int z, int r) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    Block b = block(x + dx, y + dy, z + dz);
                    // Every non-air block within the sphere is listed whatever its blast
                    // resistance, and the event's yield is not used. A server explosion casts rays
                    // that stop at resistant blocks.
                    if (dx * dx + dy * dy + dz * dz <= r * r && !b.getType().isAir()) blocks.add(b);
                }
        Location at = new Location(world(), x + 0.5, y, z + 0.5);
        EntityExplodeEvent event = new EntityExplodeEvent(new Entity(EntityType.TNT, at), at, blocks);
        server.getPluginManager().callEvent(event);
        int destroyed = 0;
        if (!event.isCancelled()) {
            for (Block b : event.blockList()) {
                b.setType(Material.AIR);
                destroyed++;
            }
        }
        out.println("explode: " + destroyed + " blocks destroyed");
        settle();
        return destroyed;
    }

    /** A piston west of the block pushes it one block east (+X), unless the event is cancelled. */
    public boolean piston(int x, int y, int z) {
        Block b = block(x, y, z);
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(block(x - 1, y, z), List.of(b));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.println("piston: cancelled");
        } else {
            // Only this one block moves, onto whatever stands east of it. A server piston pushes a
            // row of up to 12 blocks and does not extend against a block it can't move.
            block(x + 1, y, z).setType(b.getType());
            b.setType(Material.AIR);
            out.println("piston: moved to " + (x + 1) + " " + y + " " + z);
        }
        settle();
        return !event.isCancelled();
    }

    public void unload(int cx, int cz) {
        world().unloadChunk(cx, cz);
        out.println("chunk " + cx + " " + cz + " unloaded");
    }

    public void load(int cx, int cz) {
        world().loadChunk(cx, cz);
        server.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(world(), cx, cz)));
        out.println("chunk " + cx + " " + cz + " loaded");
        settle();
    }

    // ── Menus, chat, commands ──────────────────────────────────────────────

    private InventoryView openView(String name) {
        InventoryView view = player(name).getOpenInventory();
        if (view == null) throw new IllegalArgumentException(name + " has no menu open");
        return view;
    }

    /**
     * Fires InventoryClickEvent on the open menu's raw slot. Uncancelled, the server moves the
     * clicked stack across, from the menu to the player's inventory or back.
     */
    public boolean click(String name, int rawSlot, ClickType type) {
        InventoryView view = openView(name);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        ItemStack item = view.getItem(rawSlot);
        if (!event.isCancelled() && item != null && player(name).getOpenInventory() == view) {
            view.setItem(rawSlot, null);
            // Any uncancelled click, whether left, right or shift-right, moves the whole stack
            // into the other inventory, as a shift-click does on the server. There, a left or
            // right click instead picks the stack up onto the cursor. Here the click type only
            // reaches the event.
            var target = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
            target.addItem(item).values().forEach(rest -> view.setItem(rawSlot, rest));
            out.println("click: " + item.getType() + " moved");
        }
        settle();
        return !event.isCancelled();
    }

    /** Fires InventoryDragEvent; uncancelled, one of the held item lands in each slot dragged over. */
    public boolean drag(String name, Set<Integer> rawSlots) {
        InventoryView view = openView(name);
        InventoryDragEvent event = new InventoryDragEvent(view, rawSlots);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            PlayerInventory inv = player(name).getInventory();
            // The items come from the player's main hand, not from the cursor as on the server,
            // and each slot dragged over gets exactly one. The server splits the cursor stack
            // according to the kind of drag.
            for (int slot : rawSlots) {
                ItemStack hand = inv.getItemInMainHand();
                if (hand.getType().isAir()) break;
                ItemStack one = hand.clone();
                one.setAmount(1);
                view.setItem(slot, one);
                hand.setAmount(hand.getAmount() - 1);
                inv.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
            }
            out.println("drag: items placed");
        } else {
            out.println("drag: cancelled");
        }
        settle();
        return !event.isCancelled();
    }

    public void close(String name) {
        player(name).closeInventory();
        settle();
    }

    /** Fires AsyncPlayerChatEvent off the main thread; uncancelled, everyone sees the line. */
    public void chat(String name, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player(name), text);
        server.getScheduler().callAsync(() -> server.getPluginManager().callEvent(event));
        // The line printed is the typed text in a fixed form, so a listener that changes the
        // event's message, format or recipients has no effect here. The server sends the formatted
        // message to the recipients left in the event.
        if (!event.isCancelled()) out.println("<" + name + "> " + text);
        settle();
    }

    /** Runs a plugin.yml command as the player; false from the plugin shows its usage. */
    public void cmd(String name, String label, String... args) {
        Player p = player(name);
        String cmdName = null;
        for (Map.Entry<String, Map<String, Object>> c : section("commands").entrySet()) {
            Object aliases = c.getValue() == null ? null : c.getValue().get("aliases");
            if (c.getKey().equalsIgnoreCase(label) || (aliases instanceof List<?> l && l.contains(label.toLowerCase()))) {
                cmdName = c.getKey();
            }
        }
        if (cmdName == null || !plugin.isEnabled()) {
            p.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        Map<String, Object> cmd = section("commands").get(cmdName);
        String usage = String.valueOf(cmd == null ? "/" + cmdName : cmd.getOrDefault("usage", "/" + cmdName));
        // A permission named for the command in plugin.yml is not checked before onCommand runs.
        // The server would refuse a player without it before calling the plugin.
        if (!plugin.onCommand(p, new Command(cmdName), label, args)) p.sendMessage(usage.replace("<command>", label));
        settle();
    }

    // ── Looking ────────────────────────────────────────────────────────────

    /** The open menu: title, then each slot that is not a glass pane. */
    public String view(String name) {
        InventoryView view = player(name).getOpenInventory();
        if (view == null) return name + " has no menu open\n";
        StringBuilder sb = new StringBuilder("== " + Server.stripColor(view.getTitle()) + "\n");
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (item != null && !item.getType().name().endsWith("_STAINED_GLASS_PANE")) describe(sb, i, item);
        }
        return sb.toString();
    }

    public String inv(String name) {
        Player p = player(name);
        StringBuilder sb = new StringBuilder("== " + name + ": balance " + economy.getBalance(p)
                + ", XP " + p.getTotalExperience() + ", hand slot " + p.getInventory().getHeldItemSlot() + "\n");
        for (int i = 0; i < 36; i++) {
            ItemStack item = p.getInventory().getItem(i);
            if (item != null) describe(sb, i, item);
        }
        return sb.toString();
    }

    private static void describe(StringBuilder sb, int slot, ItemStack item) {
        sb.append(String.format("%3d: %s x%d", slot, item.getType(), item.getAmount()));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) sb.append(" \"").append(Server.stripColor(meta.getDisplayName())).append('"');
            if (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride()) || item.containsEnchantment(Enchantment.SILK_TOUCH)) sb.append(" (glint)");
            if (!meta.getPersistentDataContainer().isEmpty()) sb.append(" ").append(meta.getPersistentDataContainer());
            if (meta.hasLore()) for (String l : meta.getLore()) sb.append("\n       | ").append(Server.stripColor(l));
        }
        sb.append('\n');
    }

    public String describeBlock(int x, int y, int z) { return block(x, y, z).toString(); }

    public String entities() {
        StringBuilder sb = new StringBuilder();
        for (Entity e : world().getEntities()) {
            Location l = e.getLocation();
            sb.append(String.format("%s at %.2f %.2f %.2f", e.getType(), l.getX(), l.getY(), l.getZ()));
            if (e.getCustomName() != null && e.isCustomNameVisible()) sb.append(" \"").append(Server.stripColor(e.getCustomName())).append('"');
            if (!e.getScoreboardTags().isEmpty()) sb.append(" ").append(e.getScoreboardTags());
            if (e instanceof Item item) sb.append(" ").append(item.getItemStack());
            sb.append('\n');
        }
        return sb.length() == 0 ? "no entities\n" : sb.toString();
    }

    // ── The console ────────────────────────────────────────────────────────

    /** Carries out one typed line; false for stop. */
    public boolean handle(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        switch (a[0]) {
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "perm" -> perm(a[1], a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
            case "money" -> money(a[1], Double.parseDouble(a[2]));
            case "give" -> give(a[1], Material.valueOf(a[2].toUpperCase()),
                    a.length > 3 && !a[3].equals("silk") ? Integer.parseInt(a[3]) : 1, line.trim().endsWith(" silk"));
            case "hold" -> hold(a[1], Integer.parseInt(a[2]));
            case "setblock" -> setblock(i(a[1]), i(a[2]), i(a[3]), Material.valueOf(a[4].toUpperCase()),
                    a.length > 5 ? EntityType.valueOf(a[5].toUpperCase()) : null);
            case "place" -> place(a[1], i(a[2]), i(a[3]), i(a[4]));
            case "break" -> breakBlock(a[1], i(a[2]), i(a[3]), i(a[4]));
            case "use" -> use(a[1], i(a[2]), i(a[3]), i(a[4]));
            case "click" -> {
                // Typed lines come at a person's pace: a click follows the last by 260 ms or more.
                Thread.sleep(Math.max(0, lastClick + 260 - System.currentTimeMillis()));
                lastClick = System.currentTimeMillis();
                click(a[1], i(a[2]), a.length > 3 ? ClickType.valueOf(a[3].toUpperCase()) : ClickType.LEFT);
            }
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int k = 2; k < a.length; k++) slots.add(i(a[k]));
                drag(a[1], slots);
            }
            case "close" -> close(a[1]);
            case "chat" -> chat(a[1], line.trim().split("\\s+", 3)[2]);
            case "cmd" -> cmd(a[1], a[2], Arrays.copyOfRange(a, 3, a.length));
            case "quit" -> quit(a[1]);
            case "view" -> out.print(view(a[1]));
            case "inv" -> out.print(inv(a[1]));
            case "block" -> out.println(describeBlock(i(a[1]), i(a[2]), i(a[3])));
            case "entities" -> out.print(entities());
            case "tick" -> {
                tick(a.length > 1 ? i(a[1]) : 1);
                out.println("tick " + server.getCurrentTick());
            }
            case "explode" -> explode(i(a[1]), i(a[2]), i(a[3]), i(a[4]));
            case "piston" -> piston(i(a[1]), i(a[2]), i(a[3]));
            case "unload" -> unload(i(a[1]), i(a[2]));
            case "load" -> load(i(a[1]), i(a[2]));
            case "restart" -> restart();
            case "stop" -> {
                return false;
            }
            default -> out.println("Unknown line. Lines:\n" + HELP);
        }
        return true;
    }

    private static int i(String s) { return Integer.parseInt(s); }

    /** java -jar server.jar PLUGIN.jar: runs in the current folder, reading lines from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin-server.jar PLUGIN.jar");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer s = new StandInServer(new File("."), new File(args[0]), out);
        s.start();
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (echo && !line.isBlank()) out.println("> " + line);
            try {
                if (!s.handle(line)) break;
            } catch (Exception e) {
                out.println("error: " + e);
            }
        }
        s.stop();
        out.println("[INFO] Server stopped");
        System.exit(0);
    }
}
