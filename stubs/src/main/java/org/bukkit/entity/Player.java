package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.ServerOperator;

/**
 * Stand-in for the Bukkit API's Player. standin.CraftPlayer implements it.
 */
public interface Player extends OfflinePlayer, CommandSender, ServerOperator {
    boolean isPermissionSet(String name);
}
