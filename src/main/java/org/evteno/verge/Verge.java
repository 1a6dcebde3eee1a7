/*
 * Starts and stops the plugin. On enable it publishes itself through a static accessor, starts
 * bStats metrics, writes the default config, and builds the data manager and then the permission
 * manager on top of it. It then registers the listener and the verge command, refreshes
 * permissions, creates the tutorial manager and registers the Vault and PlaceholderAPI hooks. On
 * disable it saves users, stops poll tasks and removes permissions, with each step guarded against
 * a field that was never set.
 */
package org.evteno.verge;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

import unnamed.TutorialManager;
import unnamed.PlaceholderHook;
import unnamed.VaultHook;
import unnamed.PermissionDataManager;
import unnamed.PermissionManager;

/**
 * Main plugin class for Verge
 */
public class Verge extends JavaPlugin {
    /**
     * Set in onEnable and cleared in onDisable. While it is null, VergeAPI methods return empty
     * results.
     */
    private static Verge instance;
    private PermissionDataManager dataManager;
    private PermissionManager permissionManager;
    private VergeCommand commandExecutor;
    private TutorialManager tutorialManager;

    public static Verge getInstance() {
        return instance;
    }

    public PermissionDataManager getDataManager() {
        return dataManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public TutorialManager getTutorialManager() {
        return tutorialManager;
    }

    /**
     * Read from the loaded config on each call rather than cached. A missing key means false.
     */
    public boolean isDebugEnabled() {
        return getConfig().getBoolean("debug", false);
    }

    @Override
    public void onEnable() {
        instance = this;

        // Initialize metrics
        int pluginId = 32173;
        new Metrics(this, pluginId);

        // Load configuration
        saveDefaultConfig();

        // Initialize managers
        dataManager = new PermissionDataManager(this);
        // Setup has to finish before the permission manager is built, because that manager takes
        // this data manager.
        dataManager.setup();

        permissionManager = new PermissionManager(this, dataManager);

        // Register listener
        getServer().getPluginManager().registerEvents(new VergeListener(this), this);

        // Register command
        commandExecutor = new VergeCommand(this);
        // The verge command must be declared in the plugin descriptor, or getCommand returns null
        // here.
        getCommand("verge").setExecutor(commandExecutor);
        getCommand("verge").setTabCompleter(commandExecutor);

        // Initialize permissions for existing players
        permissionManager.refreshAll();

        // Initialize tutorial manager
        tutorialManager = new TutorialManager(this);

        // Register hooks
        new VaultHook(this).registerVault();
        new PlaceholderHook(this).registerPlaceholders();

        getLogger().info("Verge permissions plugin has been enabled! (Version " + getDescription().getVersion() + ")");
    }

    @Override
    public void onDisable() {
        // Save all data
        if (dataManager != null) {
            // Users are saved before permissions are removed.
            dataManager.saveAllUsers();
        }

        // Cleanup poll tasks
        if (commandExecutor != null) {
            commandExecutor.cleanupPollTasks();
        }

        // Remove all permissions
        if (permissionManager != null) {
            permissionManager.removeAll();
        }

        getLogger().info("Verge permissions plugin has been disabled.");
        // Cleared last, so the steps above can still reach the plugin through getInstance.
        instance = null;
    }
}
