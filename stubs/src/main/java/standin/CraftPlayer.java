/*
 * Operator status is only a field here, whereas the real server's setOp also updates its operator
 * list and recalculates permissions.
 */
package standin;

import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Stand-in for a connected player: each message it receives is printed with its name in front.
 */
public class CraftPlayer extends CraftHumanEntity {
    private final String name;
    private final UUID uuid;
    private final PrintStream out;
    private volatile boolean op;

    public CraftPlayer(String name, UUID uuid, PrintStream out) {
        this.name = name;
        this.uuid = uuid;
        this.out = out;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(uuid) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        out.println(name + "> " + message);
    }
}
