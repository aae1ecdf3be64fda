// Stand-in of the host platform (not its code): texts are returned as written, formatted when arguments are given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        LocaleString localeString = new LocaleString();
        localeString.put("zh_CN", text);
        return localeString;
    }
}
