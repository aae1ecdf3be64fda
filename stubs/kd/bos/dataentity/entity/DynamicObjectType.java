// Stand-in of the host platform (not its code): the type of an entity or entry row, read from metadata.json.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DynamicObjectType implements Serializable {
    private final String name;
    private final boolean multi;
    private final Map<String, String> refs = new HashMap<>();
    private final Map<String, DynamicObjectType> collections = new HashMap<>();

    public DynamicObjectType(String name, boolean multi) {
        this.name = name;
        this.multi = multi;
    }

    public String getName() {
        return name;
    }

    /** True for the rows of a multi-value reference, whose reference is fbasedataid. */
    public boolean isMulti() {
        return multi;
    }

    /** Field to target entity of each single reference. */
    public Map<String, String> getRefs() {
        return refs;
    }

    /** Entry or multi-value field to its row type. */
    public Map<String, DynamicObjectType> getCollections() {
        return collections;
    }
}
