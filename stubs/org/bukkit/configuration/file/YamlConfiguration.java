// Stand-in for org.bukkit.configuration.file.YamlConfiguration of the Bukkit API (stubs/, see README);
// reading and writing YAML is handed on to snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                Object root = new Yaml().load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // A top level that is not a map is skipped here without a log line, while Bukkit
                // logs it as a failed load.
                if (root instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) root).entrySet()) {
                        config.set(String.valueOf(entry.getKey()), entry.getValue());
                    }
                }
            } catch (IOException | RuntimeException e) {
                Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // No header or comment lines are written here, unlike Bukkit's saveToString.
        return values.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }
}
