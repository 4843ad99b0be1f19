/*
 * Accepts a user only when the user's id equals the start user id recorded on the flow instance
 * log, whatever node is current.
 */
package com.sollaza.workflow.identity.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.identity.IIdentityVerify;

/**
 * 用户流程操作身份识别器:流程实例创建人
 */
public class InstanceCreatorVerify implements IIdentityVerify {

	@Override
	public boolean verify(FlowLog flowlog, NodeLog nodelog, User user)
			throws WorkflowException {
		if (flowlog.getF_start_userid() == user.getId()) {
			return true;
		}
		
		return false;
	}
}
