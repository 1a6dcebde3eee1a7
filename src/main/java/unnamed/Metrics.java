package unnamed;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats metrics, kept in the plugin's package; the build relocates bStats beside it.
 */
public class Metrics extends org.bstats.bukkit.Metrics {
    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }
}
