/*
 * Decides whether a user is the current processor of a node. It matches the node's Processing
 * main-process record first, and falls back to a sole Created record.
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
 * 用户流程操作身份识别器:当前处理人
 */
public class CurrentProcessorVerify implements IIdentityVerify {

	@Override
	public boolean verify(FlowLog flowlog, NodeLog curNodelog, User user) throws WorkflowException {
		ProcessLog plog = WfLogDataUtil.getProcessLogByNode(
				curNodelog.getId(), UserProcessTypes.MainProcess,UserProcessStates.Processing);
		// plog is null when the node has no Processing main-process record, and then the check
		// falls through to the Created records.
		if (plog != null && plog.getF_user_id() == user.getId()) {
			return true;
		}
		
		//只有一条Created状态的待办记录时，其用户也视为当前处理人
		List<ProcessLog> plogs = WfLogDataUtil.listProcessLogsByNode(
				curNodelog.getId(), UserProcessTypes.MainProcess,UserProcessStates.Created);
		// With two or more Created records, none counts as current; three pending candidates give
		// false here, and CandidateProcessorVerify handles that case.
		if (plogs.size() == 1) {
			ProcessLog tplog = plogs.get(0);
			if (tplog.getF_user_id() == user.getId())
				return true;
		}
		
		return false;
	}

}
