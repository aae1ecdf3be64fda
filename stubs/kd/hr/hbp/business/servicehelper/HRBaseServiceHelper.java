// Stand-in of the host platform (not its code): reads and writes one entity's rows in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Whole rows that meet the filters (the stand-in loads every field). */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** As query, ordered by id ("id desc" reverses). */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        // Only whether orderBy contains "desc" counts in this stub, so the field it names and any
        // further sort keys are ignored, unlike the platform's query, which sorts by the order-by
        // clause it is given.
        if (orderBy != null && orderBy.toLowerCase().contains("desc")) {
            Collections.reverse(rows);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(Object pk) {
        return loadDynamicObject(pk);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return pk == null ? null : Store.load(entityName, Long.parseLong(pk.toString()));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(this::loadDynamicObject).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public boolean isExists(Object pk) {
        return loadDynamicObject(pk) != null;
    }

    /**
     * Flat rows: one per row, or one per entry row when a field runs through an entry
     * ("entryentity.evaluationitem.id"); references are ids, read back by the field strings.
     */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        String[] keys = Arrays.stream(fields.split(",")).map(key -> key.trim().toLowerCase()).toArray(String[]::new);
        DynamicObjectType flatType = new DynamicObjectType(EntityMetadataCache.canonical(entityName), false);
        List<DynamicObject> flatRows = new ArrayList<>();
        for (DynamicObject row : Store.query(entityName, filters)) {
            String entry = Arrays.stream(keys).filter(key -> key.contains("."))
                    .map(key -> key.substring(0, key.indexOf('.')))
                    .filter(head -> row.getDynamicObjectType().getCollections().containsKey(head)).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : new ArrayList<>(row.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(flatType);
                for (String key : keys) {
                    boolean inEntry = entry != null && key.startsWith(entry + ".");
                    flat.set(key, !inEntry ? row.read(key) : entryRow == null ? null : entryRow.read(key.substring(entry.length() + 1)));
                }
                flatRows.add(flat);
            }
        }
        return flatRows.toArray(new DynamicObject[0]);
    }

    public Object[] save(DynamicObject[] rows) {
        return Arrays.stream(rows).map(Store::save).toArray();
    }

    public Object save(DynamicObject row) {
        return Store.save(row);
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.query(entityName, filters).forEach(row -> Store.delete(entityName, row.getLong("id")));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
