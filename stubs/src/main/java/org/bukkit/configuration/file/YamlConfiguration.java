package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit API's YamlConfiguration, reading and writing YAML through SnakeYAML.
 */
public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
        super(new LinkedHashMap<>(), new YamlConfigurationOptions());
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** An empty configuration when the file is missing or can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) {
                config.load(file);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Keys are read as strings, so a node such as 1 or on stays the text it was written as. */
    public void loadFromString(String contents) {
        // A top level that is not a map, such as a list, leaves the configuration empty here,
        // where Bukkit throws InvalidConfigurationException; comments in the text, a header among
        // them, are not read back into the options as Bukkit does.
        map.clear();
        Object data = new Yaml().load(contents);
        if (data instanceof Map) {
            map.putAll(stringKeys((Map<?, ?>) data));
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        data.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map ? stringKeys((Map<?, ?>) value) : value));
        return result;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        Map<String, Object> values = new LinkedHashMap<>(map);
        if (options.copyDefaults() && defaults != null) {
            defaults.getKeys(false).forEach(key -> values.putIfAbsent(key, defaults.get(key)));
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header() == null ? ""
                : options.header().lines().map(line -> "# " + line).collect(Collectors.joining("\n", "", "\n"));
        return header + (values.isEmpty() ? "" : new Yaml(dumper).dump(values));
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
