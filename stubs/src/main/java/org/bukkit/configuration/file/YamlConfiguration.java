// Stand-in for the Bukkit API (stubs/): YAML files through SnakeYAML; serializable objects are maps with an "==" alias.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing file gives an empty configuration; an unreadable one too, after saying so. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        try {
            Object document = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            return fromDocument(document);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    /**
     * Parse errors propagate here, while Bukkit logs them and returns an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        Object document = new Yaml().load(reader);
        return fromDocument(document);
    }

    @SuppressWarnings("unchecked")
    private static YamlConfiguration fromDocument(Object document) {
        YamlConfiguration config = new YamlConfiguration();
        if (document instanceof Map<?, ?>) {
            config.values.putAll((Map<String, Object>) fromYaml(document));
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return values.isEmpty() ? "" : new Yaml(options).dump(toYaml(values));
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(serializable.getClass()));
            map.putAll(serializable.serialize());
            return toYaml(map);
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> plain = new LinkedHashMap<>();
            map.forEach((key, child) -> plain.put(String.valueOf(key), toYaml(child)));
            return plain;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> plain = new ArrayList<>();
            collection.forEach(child -> plain.add(toYaml(child)));
            return plain;
        }
        return value;
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> section = new LinkedHashMap<>();
            map.forEach((key, child) -> section.put(String.valueOf(key), fromYaml(child)));
            return section.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(section) : section;
        }
        if (value instanceof List<?> list) {
            List<Object> items = new ArrayList<>();
            list.forEach(child -> items.add(fromYaml(child)));
            return items;
        }
        return value;
    }
}
