package org.bukkit.plugin;

import java.util.logging.Logger;

/**
 * Stand-in for the Bukkit API's Plugin.
 */
public interface Plugin {
    String getName();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
