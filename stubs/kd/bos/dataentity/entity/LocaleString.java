// Stand-in of the host platform (not its code): a text per locale.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    @Override
    public String toString() {
        return getOrDefault("zh_CN", isEmpty() ? "" : values().iterator().next());
    }
}
