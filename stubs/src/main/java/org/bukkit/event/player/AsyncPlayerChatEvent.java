package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in for the Paper API: a chat line, fired off the main thread; cancelled, nobody sees it. */
public class AsyncPlayerChatEvent extends CancellableEvent {
    private final Player player;
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(async);
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
}
