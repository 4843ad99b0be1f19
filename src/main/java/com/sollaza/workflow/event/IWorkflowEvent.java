package com.sollaza.workflow.event;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;

/**
 * FlowLog回调事件。
 */

public interface IWorkflowEvent {

    /**
     * 流程实例创建时触发
     */
    void onCreated(FlowLog flog, User user) throws WorkflowException;

    /**
     * 流程实例开始执行时触发
     */
    void onStarted(FlowLog flog, NodeLog startNode, User user) throws WorkflowException;

    /**
     * 流程实例运行结束时触发
     */
    void onCompleted(FlowLog flog, User user) throws WorkflowException;

    /**
     * 流程实例被行为触发取消时触发
     */
    void onCanceled(FlowLog flog, User user) throws WorkflowException;

    /**
     * 流程实例被恢复重新运行时触发
     */
    void onResumed(FlowLog flog, User user) throws WorkflowException;

    /**
     * 流程实例节点开始执行前触发
     */
    void onNodeBegin(FlowLog flog, NodeLog node, User user) throws WorkflowException;

    /**
     * 流程实例节点结束执行后触发
     */
    void onNodeEnd(FlowLog flog, NodeLog node, User user) throws WorkflowException;

    /**
     * 提交行为触发时触发
     *
     * @throws WorkflowException
     */
    void onSubmit(FlowActionTypes action, String flowId, int flowVersionId, long flowlogId, String dataType,
                  long dataId, User user) throws WorkflowException;

    /**
     * 流程确认行为触发时触发<br>
     *
     * @throws WorkflowException
     */
    void onConfirm(String flowId, int flowVersionId, long flowlogId, String dataType, long dataId, User user)
            throws WorkflowException;
}
