// Stand-in of the host platform (not its code): a filter on a property path with =, != or in.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject row) {
        Object actual = norm(row.read(property));
        boolean match;
        switch (cp) {
            case "=":
                match = Objects.equals(actual, norm(value));
                break;
            case "!=":
                match = !Objects.equals(actual, norm(value));
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                match = values.stream().map(QFilter::norm).collect(Collectors.toSet()).contains(actual);
                break;
            default:
                // Only "=", "!=" and "in" are accepted here; any other compare type throws, unlike
                // the platform's QFilter, which also takes ">", "<", "like" and others.
                throw new KDBizException("Unsupported compare type " + cp);
        }
        return match && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value instanceof Number ? String.valueOf(((Number) value).longValue()) : value == null ? null : value.toString();
    }
}
