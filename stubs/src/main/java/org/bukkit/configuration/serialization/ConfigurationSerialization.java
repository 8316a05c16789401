// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/** Registered classes by alias; a saved map names its class under "==". */
public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        registerClass(Location.class);
    }

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        // Only the alias is registered here; Bukkit also registers each class under its full class
        // name.
        ALIASES.put(getAlias(clazz), clazz);
    }

    public static String getAlias(Class<?> clazz) {
        SerializableAs alias = clazz.getAnnotation(SerializableAs.class);
        return alias != null ? alias.value() : clazz.getName();
    }

    /** Builds the object through its static deserialize(Map) or its constructor taking a Map. */
    public static ConfigurationSerializable deserializeObject(Map<String, Object> args) {
        Class<? extends ConfigurationSerializable> clazz = ALIASES.get(String.valueOf(args.get(SERIALIZED_TYPE_KEY)));
        if (clazz == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + args.get(SERIALIZED_TYPE_KEY) + "')");
        }
        try {
            try {
                return (ConfigurationSerializable) clazz.getMethod("deserialize", Map.class).invoke(null, args);
            } catch (NoSuchMethodException e) {
                return clazz.getConstructor(Map.class).newInstance(args);
            }
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName() + ": " + cause, cause);
        }
    }
}
