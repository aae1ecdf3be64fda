// Stand-in of the host platform (not its code): the in-memory store, entity number to rows, read from and
// written back to a JSON data file (references as ids, multi-value references as arrays of ids, entries as arrays).
package kd.bos.orm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * Rows live only in this static map, and are read from or written to a file only by read and
     * write; unlike the host's ORM, nothing here reaches a database.
     */
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long nextId = 1L;

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(EntityMetadataCache.canonical(entity), key -> new TreeMap<>());
    }

    /** Copies of the rows that meet every filter, in id order. */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        return table(entity).values().stream()
                .filter(row -> filters == null || java.util.Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row)))
                .map(DynamicObject::copy).collect(Collectors.toList());
    }

    public static DynamicObject load(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : row.copy();
    }

    /** A referenced row; one holding only its id when the store lacks it. */
    public static DynamicObject loadRef(String entity, long id) {
        DynamicObject row = load(entity, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            row.set("id", id);
        }
        return row;
    }

    /** Gives ids to a new row and its new entry rows. */
    public static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", nextId++);
        }
        row.getDynamicObjectType().getCollections().forEach((name, type) -> {
            if (!type.isMulti()) {
                row.getDynamicObjectCollection(name).forEach(Store::assignIds);
            }
        });
    }

    public static Object save(DynamicObject row) {
        assignIds(row);
        row.getDataEntityState().setFromDatabase(true);
        table(row.getDynamicObjectType().getName()).put(row.getLong("id"), row.copy());
        return row.getPkValue();
    }

    public static void delete(String entity, long id) {
        table(entity).remove(id);
    }

    /** Whether the row refers to the entity's row with that id, directly or from its entries. */
    public static boolean refersTo(DynamicObject row, String entity, long id) {
        DynamicObjectType type = row.getDynamicObjectType();
        return type.getRefs().entrySet().stream().anyMatch(ref -> EntityMetadataCache.canonical(ref.getValue()).equals(entity)
                && row.getLong(ref.getKey()) == id)
                || type.getCollections().keySet().stream().anyMatch(name -> row.getDynamicObjectCollection(name).stream()
                .anyMatch(entry -> refersTo(entry, entity, id)));
    }

    public static void read(File file) throws IOException {
        DATA.clear();
        nextId = 1L;
        MAPPER.readTree(file).properties().forEach(entity -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity.getKey());
            Map<Long, DynamicObject> rows = table(entity.getKey());
            entity.getValue().forEach(node -> {
                DynamicObject row = fromJson(type, node, true);
                rows.put(row.getLong("id"), row);
            });
        });
    }

    /** A row from JSON; rows of entries and ids get the next free ids above every id read. */
    public static DynamicObject fromJson(DynamicObjectType type, JsonNode node, boolean fromDatabase) {
        DynamicObject row = new DynamicObject(type);
        node.properties().forEach(field -> {
            DynamicObjectType rowType = type.getCollections().get(field.getKey().toLowerCase());
            if (rowType == null) {
                row.set(field.getKey(), scalar(field.getValue()));
                return;
            }
            DynamicObjectCollection rows = row.getDynamicObjectCollection(field.getKey());
            field.getValue().forEach(item -> {
                if (rowType.isMulti()) {
                    rows.addNew().set("fbasedataid", item.asLong());
                } else {
                    rows.add(fromJson(rowType, item, fromDatabase));
                }
            });
        });
        nextId = Math.max(nextId, row.getLong("id") + 1);
        row.getDataEntityState().setFromDatabase(fromDatabase);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Object scalar(JsonNode value) {
        if (value.isIntegralNumber()) {
            return value.asLong();
        }
        if (value.isObject()) {
            return LocaleString.fromMap(MAPPER.convertValue(value, Map.class));
        }
        return value.isNull() ? null : value.isArray() ? MAPPER.convertValue(value, List.class) : MAPPER.convertValue(value, Object.class);
    }

    public static void write(File file) throws IOException {
        Map<String, List<Object>> out = new LinkedHashMap<>();
        DATA.forEach((entity, rows) -> out.put(entity, rows.values().stream().map(Store::toJson).collect(Collectors.toList())));
        MAPPER.writeValue(file, out);
    }

    private static Object toJson(DynamicObject row) {
        Map<String, Object> out = new LinkedHashMap<>();
        row.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                value = rows.stream().map(item -> rows.getDynamicObjectType().isMulti() ? (Object) item.getLong("fbasedataid_id") : toJson(item))
                        .collect(Collectors.toList());
            } else if (value instanceof Date) {
                value = new SimpleDateFormat(DynamicObject.DATE_FORMAT).format((Date) value);
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getLong("id");
            }
            out.put(key, value);
        });
        return out;
    }
}
