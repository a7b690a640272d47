// Stand-in for the host platform's metadata cache (kd.bos). The schema of an entity comes from the
// schema.properties resources on the classpath: "<entity>.table" names its table and
// "<entity>.<property>" gives "column TYPE". An entity without one has no fields.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class EntityMetadataCache {

    private static final Map<String, Map<String, String>> SCHEMAS = new LinkedHashMap<>();

    static {
        try {
            for (URL url : Collections.list(EntityMetadataCache.class.getClassLoader().getResources("schema.properties"))) {
                Properties properties = new Properties();
                try (InputStream in = url.openStream()) {
                    properties.load(in);
                }
                properties.stringPropertyNames().forEach(key -> SCHEMAS.computeIfAbsent(key.substring(0, key.indexOf('.')), k -> new LinkedHashMap<>())
                        .put(key.substring(key.indexOf('.') + 1), properties.getProperty(key)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Set<String> getEntityNames() {
        return SCHEMAS.keySet();
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName, SCHEMAS.getOrDefault(entityName, Collections.emptyMap()));
    }
}
