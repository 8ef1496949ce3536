// Stand-in for org.bukkit.plugin.PluginDescriptionFile of the Bukkit API (stubs/, see README): what plugin.yml says.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    /**
     * A missing key gives the text "null" here; Bukkit rejects a plugin.yml without name, version
     * or main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object permissions = yaml.get("permissions");
        return permissions instanceof Map ? (Map<String, Map<String, Object>>) permissions : new LinkedHashMap<>();
    }
}
