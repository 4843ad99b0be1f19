/*
 * Decides whether a user is the current reader of a node by matching the user against the node
 * log's Reader-type record in Processing state.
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

/**
 * 用户流程操作身份识别器:当前抄送阅读人
 */
public class CurrentReaderVerify implements IIdentityVerify {

	@Override
	public boolean verify(FlowLog flowlog, NodeLog curNodelog, User user) throws WorkflowException {
		ProcessLog plog = WfLogDataUtil.getProcessLogByNode(
				curNodelog.getId(), UserProcessTypes.Reader,UserProcessStates.Processing);
		// A missing Processing reader record, or one held by another user, gives false; reader
		// records in other states are not looked at.
		if (plog != null && plog.getF_user_id() == user.getId()) {
			return true;
		}
		
		return false;
	}
}
