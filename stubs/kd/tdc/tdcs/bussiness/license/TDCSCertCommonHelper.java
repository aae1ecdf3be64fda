// Stand-in of the host platform (not its code) of the licence service. It always refuses: no key, setting or date passes it.
package kd.tdc.tdcs.bussiness.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDCSCertCommonHelper {
    public static Map<String, Object> verifyCertByPersonId(String appId, String entity, List<Long> personIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FORBID");
        result.put("DATA", Collections.singletonMap("message", "许可校验未通过：没有可用的许可。"));
        return result;
    }
}
