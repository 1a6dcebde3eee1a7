package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * Stand-in for the Bukkit API's PluginManager: the server's plugins and registered permissions,
 * and the event bus that calls @EventHandler methods in priority order.
 */
public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Set<Permission> permissions = new LinkedHashSet<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name.toLowerCase());
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Bukkit throws IllegalArgumentException for a name already defined; this stub adds it again.
     */
    public void addPermission(Permission permission) {
        permissions.add(permission);
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit refuses to register for a disabled plugin; this stub does not check.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(plugin, listener, method, handler));
            }
        }
        // List.sort is stable, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(registered -> registered.handler().priority()));
    }

    /** A handler that throws is logged, and the event goes on to the next one. */
    public synchronized void callEvent(Event event) {
        // Unlike Bukkit, handlers of a disabled plugin still run.
        for (RegisteredHandler registered : handlers) {
            if (!registered.method().getParameterTypes()[0].isInstance(event)) continue;
            if (registered.handler().ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                registered.method().invoke(registered.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                registered.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), cause);
            }
        }
    }
}
