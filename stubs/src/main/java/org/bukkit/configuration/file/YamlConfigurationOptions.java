package org.bukkit.configuration.file;

/**
 * Stand-in for the Bukkit API's YamlConfigurationOptions.
 */
public class YamlConfigurationOptions {
    private char pathSeparator = '.';
    private String header;
    private boolean copyDefaults;

    public char pathSeparator() {
        return pathSeparator;
    }

    public YamlConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** With true, a save writes the defaults that are not set as well. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
