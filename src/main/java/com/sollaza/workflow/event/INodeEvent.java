package com.sollaza.workflow.event;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;

import java.util.List;

/**
 * NodeLog 回调事件。
 * <p>默认实现中脚本可用变量一览表：<br>
 * <br> <code>user</code>：当前操作用户
 * <br> <code>nodeId</code>：节点模板Id
 * <br> <code>flowlogId</code>：流程记录Id
 * <br> <code>nodelogId</code>：节点记录Id
 * <br> <code>dataType</code>：业务数据类型
 * <br> <code>dataId</code>：业务数据Id
 * </p>
 */

public interface INodeEvent {

    /**
     * 节点创建时触发
     */
    void onCreated(FlowLog flog, NodeLog nodelog, List<User> processors, User user) throws WorkflowException;

    /**
     * 节点开始时触发
     */
    void onStarted(FlowLog flog, NodeLog nodelog, User user) throws WorkflowException;

    /**
     * 节点完成（走向下一节点）时触发
     */
    void onCompleted(FlowLog flog, NodeLog nodelog, User user) throws WorkflowException;

    /**
     * 节点取消时触发
     */
    void onCanceled(FlowLog flog, NodeLog nodelog, User user) throws WorkflowException;
}
