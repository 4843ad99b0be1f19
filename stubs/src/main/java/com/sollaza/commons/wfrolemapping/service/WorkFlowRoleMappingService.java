package com.sollaza.commons.wfrolemapping.service;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.commons.wfrolemapping.entity.WorkFlowRoleMapping;
import com.sollaza.commons.wfrolemapping.exception.WorkFlowRoleMappingException;

import java.util.List;

/**
 * Stand-in for the platform's flow role mapping service.
 */
public class WorkFlowRoleMappingService {
	private static final WorkFlowRoleMappingService singleton = new WorkFlowRoleMappingService();

	public static WorkFlowRoleMappingService instance() {
		return singleton;
	}

	public List<WorkFlowRoleMapping> findByAppAndKey(long appId, String roleKey)
			throws WorkFlowRoleMappingException {
		try {
			return CommonDatabaseAccess.instance().listObjects(
					"select * from t_wf_role_mapping where f_app_id=? and f_role_key=? order by id",
					new Object[] { appId, roleKey }, WorkFlowRoleMapping.class, 0, 0);
		} catch (DbAccessException e) {
			throw new WorkFlowRoleMappingException(e.getMessage(), e);
		}
	}
}
