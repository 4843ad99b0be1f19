package com.sollaza.workflow.event;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.RouteLog;

/**
 * <p>RouteEvent: 回调事件。
 * <p>默认实现中脚本可用变量一览表：<br/>
 * <code>flowlogId</code>：流程记录Id <br/>
 * <code>flowId</code>：流程模板Id <br/>
 * <code>flowVersionId</code>：流程模板版本 <br/>
 * <code>routeId</code>：路由Id <br/>
 * <code>dataType</code>：业务数据类型 <br/>
 * <code>dataId</code>：业务数据Id <br/>
 * <code>user</code>：当前操作用户
 */
public interface IRouteEvent {

    /**
     * 验证路由时触发，返回验证结果
     */
    boolean validate(FlowLog flowlog, String routeId, String dataType, long dataId, User user) throws WorkflowException;

    /**
     * 路由走向前节点时触发
     */
    void onForward(FlowLog flowlog, RouteLog routeLog, String dataType, long dataId, User user)
            throws WorkflowException;

    /**
     * 路由走向后节点时触发
     */
    void onBackward(FlowLog flowlog, RouteLog routeLog, String dataType, long dataId, User user)
            throws WorkflowException;
}
