// Stand-in of the host platform (not its code): a row of an entity, values by case-insensitive property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;

public class DynamicObject implements Serializable {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The raw values: references hold ids, entries hold collections. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        // In this stub the key is always the long value of the id field, 0 when unset, where the
        // platform returns the value of the type's own primary key property.
        return getLong("id");
    }

    public void set(String name, Object value) {
        String key = refKey(name.toLowerCase());
        // A reference keeps only its id here, even when a row object is passed in, and
        // getDynamicObject loads the target afresh from the store on each call, so changes made to
        // a returned referenced row stay off this row; the platform keeps the referenced row
        // object on the row itself.
        values.put(key, type.getRefs().containsKey(key) ? toId(value) : value);
    }

    public Object get(String name) {
        return read(name.toLowerCase(), false);
    }

    /** The value at a path, a reference giving its id (0 when empty): what filters compare. */
    public Object read(String path) {
        return read(path.toLowerCase(), true);
    }

    private Object read(String key, boolean ids) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            if ("id".equals(rest) && type.getRefs().containsKey(head)) {
                return idOrZero(values.get(head));
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.read(rest, ids);
        }
        String ref = refKey(key);
        if (type.getRefs().containsKey(ref)) {
            return ids || !ref.equals(key) ? idOrZero(values.get(ref)) : getDynamicObject(ref);
        }
        if (type.getCollections().containsKey(key)) {
            return getDynamicObjectCollection(key);
        }
        return values.get(key);
    }

    public DynamicObject getDynamicObject(String name) {
        String key = name.toLowerCase();
        if (key.contains(".")) {
            Object value = get(key);
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        Object value = values.get(key);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String target = type.getRefs().get(key);
        long id = idOrZero(value);
        return target == null || id == 0L ? null : Store.loadRef(target, id);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectType rowType = type.getCollections().get(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType == null ? new DynamicObjectType(key, false) : rowType);
        values.put(key, rows);
        return rows;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getLong("id")) : value.toString();
    }

    public long getLong(String name) {
        return idOrZero(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value.toString());
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** A deep copy: entry rows are copied, references stay ids. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> rowsCopy.add(row.copy()));
                value = rowsCopy;
            }
            copy.values.put(key, value);
        });
        copy.state.setFromDatabase(state.getFromDatabase());
        return copy;
    }

    private String refKey(String key) {
        String head = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        return type.getRefs().containsKey(head) ? head : key;
    }

    private static Long toId(Object value) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return idOrZero(value);
    }

    private static long idOrZero(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject)) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        long id = getLong("id");
        return id != 0L && id == that.getLong("id")
                && EntityMetadataCache.canonical(type.getName()).equals(EntityMetadataCache.canonical(that.type.getName()));
    }

    @Override
    public int hashCode() {
        long id = getLong("id");
        return id == 0L ? System.identityHashCode(this) : Long.hashCode(id);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
