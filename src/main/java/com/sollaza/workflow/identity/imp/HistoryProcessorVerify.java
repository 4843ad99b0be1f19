/*
 * Treats a user as a past processor of a flow instance when any of the user's records in that
 * instance, on any node, is Completed or Canceled.
 */
package com.sollaza.workflow.identity.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.identity.IIdentityVerify;
import com.sollaza.workflow.identity.util.WfLogDataUtil;

import java.util.List;

/**
 * 用户流程操作身份识别器:历史处理人
 */
public class HistoryProcessorVerify implements IIdentityVerify {
	@Override
	public boolean verify(FlowLog flowlog, NodeLog nodelog, User user)
			throws WorkflowException {
		boolean result = false;
		List<ProcessLog> plogs = WfLogDataUtil.listHistoryProcessLogsByUser(
				flowlog.getId(), user.getId());
		// One matching record is enough; an empty list gives false.
		if (plogs.size() > 0) {
			result = true;
		}
		
		return result;
	}

}
