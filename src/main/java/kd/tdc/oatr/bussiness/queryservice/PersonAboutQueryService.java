/*
 * Maps person ids to their quit flag by querying the "person" entity.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 人员相关查询服务 */
public class PersonAboutQueryService {

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("person");

    /** 人员id -> 是否离职 */
    public Map<Long, Boolean> getPersonInAndQuit(List<Long> personIds) {
        // Ids that are not found are absent from the result rather than mapped to false, so
        // callers must handle a missing key separately.
        return Arrays.stream(PERSON_HELPER.query("id,quit", new QFilter[]{new QFilter("id", "in", personIds)}))
                .collect(Collectors.toMap(person -> person.getLong("id"), person -> person.getBoolean("quit")));
    }
}
