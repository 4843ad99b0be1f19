/*
 * Builds new, unsaved instance-log objects for a running flow: a FlowLog per flow run, a NodeLog
 * per node reached, a RouteLog per route taken and a ProcessLog per node handler. Every method
 * follows the same steps: open a transaction, draw the next sequence ID for the entity's table,
 * copy IDs and captions from the template objects and parent logs, and return the object without
 * writing it. Parents must be built first, since each child takes its f_flowlog_id or node-log ID
 * from one. A DbAccessException is rolled back, the transaction is ended, and the error is
 * rethrown as a WorkflowException.
 */
package com.sollaza.workflow.core.dao;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.dbac.IDbacTransaction;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;

import java.util.Date;

/**
 * 提供流程流转过程中的流程实例相关对象的构造方法封装
 */
public class InstanceEntityBuilder {
    /**
     * 创建流程实例
     * 
     * @param flowObj
     *            流程模板对象
     * @param dataType
     *            流程数据类型
     * @param dataId
     *            流程数据ID
     * @param user
     *            流程处理人
     * @return FlowLog流程日志记录
     * @throws WorkflowException
     */
    public static FlowLog createFlowInstEntity(Flow flowObj, String dataType, long dataId, User user) throws WorkflowException {
        // The transaction only brackets the sequence-ID draw; nothing in this method writes the
        // FlowLog row.
        IDbacTransaction tx = CommonDatabaseAccess.instance().beginTransaction();
        try {
            // The sequence is keyed by the table name CommonDatabaseAccess derives for FlowLog, so
            // each log table draws IDs from its own sequence.
            long newId = CommonDatabaseAccess.instance().newSeqId(CommonDatabaseAccess.getTableName(FlowLog.class));
            FlowLog flog = new FlowLog();
            flog.setId(newId);
            flog.setF_create_time(new Date());
            flog.setF_flow_id(flowObj.getId());
            flog.setF_flow_versionid(flowObj.getF_version());
            flog.setF_parent_id(0);
            flog.setF_data_type(dataType);
            flog.setF_data_id(dataId);
            return flog;
        } catch (DbAccessException e) {
            // Rollback runs before the finally block's endTransaction. Only DbAccessException is
            // caught, so any other exception skips the rollback but still ends the transaction.
            tx.rollback();
            throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
        } finally {
            // Runs after the return value is built, closing the transaction on both success and
            // failure.
            CommonDatabaseAccess.instance().endTransaction();
        }
    }

    /**
     * 创建流程节点信息实体
     * 
     * @param nodeObj
     *            节点模板实体
     * @param flowlog
     *            流程日志实体
     * @param user
     *            流程处理人
     * @return NodeLog 节点日志实体
     * @throws WorkflowException
     */
    public static NodeLog createNodeInstEntity(Node nodeObj, FlowLog flowlog, User user) throws WorkflowException {
        IDbacTransaction tx = CommonDatabaseAccess.instance().beginTransaction();
        try {
            long newId = CommonDatabaseAccess.instance().newSeqId(CommonDatabaseAccess.getTableName(NodeLog.class));
            NodeLog nlog = new NodeLog();
            nlog.setId(newId);
            nlog.setF_create_time(new Date());
            // Links the node record to its flow run; the FlowLog must already have its ID, which
            // createFlowInstEntity assigns.
            nlog.setF_flowlog_id(flowlog.getId());
            nlog.setF_node_id(nodeObj.getId());
            nlog.setF_node_caption(nodeObj.getF_caption());
            return nlog;
        } catch (DbAccessException e) {
            tx.rollback();
            throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
        } finally {
            CommonDatabaseAccess.instance().endTransaction();
        }
    }

    /**
     * 创建Fork流程节点信息实体
     * 
     * @param nodeObj
     *            节点模板实体
     * @param flowlog
     *            流程日志实体
     * @param fNodelog
     *            Fork节点日志实体
     * @param user
     *            流程处理人
     * @return NodeLog 节点日志实体
     * @throws WorkflowException
     */
    public static NodeLog createNodeInstEntity(Node nodeObj, FlowLog flowlog, NodeLog fNodelog, User user) throws WorkflowException {
        IDbacTransaction tx = CommonDatabaseAccess.instance().beginTransaction();
        try {
            long newId = CommonDatabaseAccess.instance().newSeqId(CommonDatabaseAccess.getTableName(NodeLog.class));
            NodeLog nlog = new NodeLog();
            nlog.setId(newId);
            nlog.setF_create_time(new Date());
            nlog.setF_flowlog_id(flowlog.getId());
            nlog.setF_node_id(nodeObj.getId());
            nlog.setF_node_caption(nodeObj.getF_caption());
            // This is the only difference from the three-argument overload: it records which fork
            // node's log spawned this branch, where the other overload leaves the field at 0.
            nlog.setF_forknodelog_id(fNodelog.getId());
            return nlog;
        } catch (DbAccessException e) {
            tx.rollback();
            throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
        } finally {
            CommonDatabaseAccess.instance().endTransaction();
        }
    }

    /**
     * 创建流程路由信息实体
     * 
     * @param routeObj
     *            路由模板实体
     * @param flowlog
     *            流程日志实体
     * @param user
     *            流程处理人
     * @return RouteLog 路由日志实体
     * @throws WorkflowException
     */
    public static RouteLog createRouteInstEntity(Route routeObj, FlowLog flowlog, User user) throws WorkflowException {
        IDbacTransaction tx = CommonDatabaseAccess.instance().beginTransaction();
        try {
            long newId = CommonDatabaseAccess.instance().newSeqId(CommonDatabaseAccess.getTableName(RouteLog.class));
            RouteLog rlog = new RouteLog();
            rlog.setId(newId);
            rlog.setF_create_time(new Date());
            rlog.setF_flowlog_id(flowlog.getId());
            // Source and destination node IDs come from the route's parent and destination nodes.
            // The node-log IDs of those ends are not set here and stay 0.
            rlog.setF_src_node_id(routeObj.getF_i_parent().getId());
            rlog.setF_dest_node_id(routeObj.getF_i_dest_node().getId());
            rlog.setF_route_id(routeObj.getId());
            rlog.setF_route_caption(routeObj.getF_caption());
            return rlog;
        } catch (DbAccessException e) {
            tx.rollback();
            throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
        } finally {
            CommonDatabaseAccess.instance().endTransaction();
        }
    }

    /**
     * 创建流程节点的处理人信息记录
     * 
     * @param nodeLog
     *            节点日志实体
     * @param processor
     *            处理人
     * @param upType
     *            处理类型
     * @return ProcessLog 处理人日志实体
     * @throws WorkflowException
     */
    public static ProcessLog createUserProcessInstEntity(NodeLog nodeLog, User processor, UserProcessTypes upType) throws WorkflowException {
        IDbacTransaction tx = CommonDatabaseAccess.instance().beginTransaction();
        try {
            long newId = CommonDatabaseAccess.instance().newSeqId(CommonDatabaseAccess.getTableName(ProcessLog.class));
            ProcessLog plog = new ProcessLog();
            plog.setId(newId);
            plog.setF_create_time(new Date());

            // Flow-log and node IDs are copied from the NodeLog rather than passed in, so the
            // NodeLog must already be filled by createNodeInstEntity.
            plog.setF_flowlog_id(nodeLog.getF_flowlog_id());
            plog.setF_node_id(nodeLog.getF_node_id());
            plog.setF_nodelog_id(nodeLog.getId());
            plog.setF_process_type(upType.toString());
            // The user's ID and caption are copied at creation, so a later rename of the User does
            // not reach this record. f_process_userid and f_process_username are left unset.
            plog.setF_user_id(processor.getId());
            plog.setF_user_name(processor.getF_caption());
            return plog;
        } catch (DbAccessException e) {
            tx.rollback();
            throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
        } finally {
            CommonDatabaseAccess.instance().endTransaction();
        }
    }
}
