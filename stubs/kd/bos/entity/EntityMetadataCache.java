// Stand-in of the host platform (not its code): entity metadata read from the resource metadata.json.
package kd.bos.entity;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.exception.KDBizException;

@SuppressWarnings("unchecked")
public class EntityMetadataCache {
    private static final Map<String, Map<String, Object>> META = load();
    private static final Map<String, String> ALIASES = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    static {
        META.forEach((name, meta) -> ((List<String>) meta.getOrDefault("aliases", new java.util.ArrayList<>()))
                .forEach(alias -> ALIASES.put(alias, name)));
    }

    private static Map<String, Map<String, Object>> load() {
        // Metadata comes from the resource metadata.json in this stub, not from the platform's
        // deployed entity designs, and a read error fails class loading with a KDBizException.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json")) {
            return new ObjectMapper().readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new KDBizException("metadata.json: " + e.getMessage());
        }
    }

    /** The entity's own number for any of the numbers it is known by. */
    public static String canonical(String name) {
        return ALIASES.getOrDefault(name, name);
    }

    public static Set<String> getEntityNames() {
        return META.keySet();
    }

    public static synchronized DynamicObjectType getDataEntityType(String name) {
        String entity = canonical(name);
        return TYPES.computeIfAbsent(entity, key -> build(key, META.getOrDefault(key, new HashMap<>()), false));
    }

    private static DynamicObjectType build(String name, Map<String, Object> meta, boolean multi) {
        DynamicObjectType type = new DynamicObjectType(name, multi);
        type.getRefs().putAll((Map<String, String>) meta.getOrDefault("refs", new HashMap<>()));
        ((Map<String, String>) meta.getOrDefault("multi", new HashMap<>())).forEach((field, target) -> {
            Map<String, Object> rowMeta = new HashMap<>();
            rowMeta.put("refs", java.util.Collections.singletonMap("fbasedataid", target));
            type.getCollections().put(field, build(field, rowMeta, true));
        });
        ((Map<String, Map<String, Object>>) meta.getOrDefault("entries", new HashMap<>()))
                .forEach((entry, entryMeta) -> type.getCollections().put(entry, build(entry, entryMeta, false)));
        return type;
    }

    /** The operation's type, plugins and validators; fails for an operation the entity doesn't have. */
    public static Map<String, Object> getOperation(String entity, String opKey) {
        Map<String, Object> ops = (Map<String, Object>) META.getOrDefault(canonical(entity), new HashMap<>()).get("ops");
        if (ops == null || !ops.containsKey(opKey)) {
            throw new KDBizException("No operation " + opKey + " on " + entity);
        }
        return (Map<String, Object>) ops.get(opKey);
    }

    /** The field that submit sets to "B". */
    public static String getStatusField(String entity) {
        return (String) META.getOrDefault(canonical(entity), new HashMap<>()).get("status");
    }
}
