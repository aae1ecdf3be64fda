/*
 * Lists talent files by id with number, name, linked person, employee and user. It also reads the
 * organization, position and job fields that review object snapshots copy.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 人才档案查询服务 */
public class TalentFileQueryService {

    private static final HRBaseServiceHelper TALENTFILE_HELPER = new HRBaseServiceHelper("talentfile");

    public DynamicObject[] listTalentFile(List<Long> ids) {
        return TALENTFILE_HELPER.query("id,number,name,person,employee,user,adminorg,position,job",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
