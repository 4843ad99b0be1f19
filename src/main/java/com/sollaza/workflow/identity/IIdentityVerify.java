package com.sollaza.workflow.identity;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;

/**
 * 身份验证接口
 *
 */
public interface IIdentityVerify {
	/**
	 * 验证用户是否具有某种身份
	 * @param flowlog 流程实例
	 * @param curNodelog 当前节点实例
	 * @param curUser 当前用户
	 * @return 是否具有当前验证的身份
	 */
	public boolean verify(FlowLog flowlog, NodeLog curNodelog, User curUser) throws WorkflowException;
}
