/*
 * Decides whether a user is one of several candidate processors on the current node. It loads the
 * node log's main-process records in Created state and accepts the user only when there are at
 * least two and one of them is the user's.
 */
package com.sollaza.workflow.identity.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.identity.IIdentityVerify;
import com.sollaza.workflow.identity.util.WfLogDataUtil;

import java.util.List;

/**
 * 用户流程操作身份识别器:候选处理人
 */
public class CandidateProcessorVerify implements IIdentityVerify {

	@Override
	public boolean verify(FlowLog flowlog, NodeLog curNodelog, User user) throws WorkflowException {
		boolean result = false;
		List<ProcessLog> plogs = WfLogDataUtil.listProcessLogsByNode(
				curNodelog.getId(), UserProcessTypes.MainProcess,UserProcessStates.Created);
		// A lone Created record does not form a candidate set, so a single pending record gives
		// false here even when it is the user's.
		if (plogs.size() > 1) {
			for (int i = 0; i < plogs.size(); i++) {
				ProcessLog plog = plogs.get(i);
				if (plog.getF_user_id() == user.getId()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
