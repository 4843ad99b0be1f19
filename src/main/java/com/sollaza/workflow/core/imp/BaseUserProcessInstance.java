/*
 * Holds one user's handling of a node as a ProcessLog whose state string moves Created,
 * Processing, PendingCompletion, or to Canceled, and queues each change on the workflow instance
 * as a sync task. processLog must be set by loadInstData before any other method, since getState
 * and toString read it. complete hands control back to the node instance's callback, which may end
 * the node and advance the workflow.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IUserProcessInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.InstanceEntity;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.util.InstanceDataUtil;

import java.util.Date;

public abstract class BaseUserProcessInstance implements IUserProcessInstance {
    @Override
    public String toString(){
        return new StringBuilder("用户[")
                .append(this.processLog.getF_user_name())
                .append("]在节点[")
                .append(this.processLog.getF_node_id())
                .append("]的办理实例,类型[")
                .append(this.processLog.getF_process_type())
                .append("],实例类型[")
                .append(this.getClass())
                .append("]")
                .toString();
    }

    /**
     * Id of a stored process log; zero or less makes loadInstData build a new entity instead of
     * reading one.
     */
    protected long processLogId;
    protected ProcessLog processLog;

    /**
     * 标识用户实例为已创建状态，并加入同步任务
     * @param processor 执行用户
     * @param nodeInst  执行节点
     * @throws WorkflowException
     */
    @Override
    public void create(User processor, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException {
        // create sets Created without checking the previous state.
        this.processLog.setF_state(UserProcessStates.Created.toString());
        wfInst.addSyncTask( InstDataSyncTask.newTask(processLog, InstDataSyncTask.ActionTypes.Created) );
    }

    /**
     * 设定开始办理时间与办理用户，已在办理中时忽略
     * @param processor 执行用户
     * @param nodeInst  执行节点
     * @throws WorkflowException
     */
    @Override
    public void start(User processor, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException {
        // Calling start twice keeps the first start time and processor; from any other state,
        // Canceled included, the log switches to Processing.
        if( this.getState() != UserProcessStates.Processing ){
            this.processLog.setF_state(UserProcessStates.Processing.toString());
            this.processLog.setF_start_time(new Date());
            this.processLog.setF_process_userid(processor.getId());
            this.processLog.setF_process_username(processor.getF_caption());
            wfInst.addSyncTask( InstDataSyncTask.newTask(this.processLog, InstDataSyncTask.ActionTypes.Processing) );
        }
    }

    /*** 标识用户实例数据结束时间等基本信息变更 */
    @Override
    public void complete(User user, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
        // Both Processing and PendingCompletion are accepted, so a repeated complete passes the
        // check.
        if( this.getState() != UserProcessStates.Processing && this.getState() != UserProcessStates.PendingCompletion){
            throw WorkflowException.forIllegalUserProcessInstState(this.getState().toString(), UserProcessStates.Processing.toString());
        }

        // The state must be PendingCompletion before the callback, because a SingleRequestProcess
        // node reads it to decide whether to end.
        this.processLog.setF_state( UserProcessStates.PendingCompletion.toString() );
        this.processLog.setF_end_time( new Date() );
        // The node callback, and any sync tasks it adds, run before this instance's Completed task
        // is added.
        nodeInst.execute(user, wfInst, this);
        wfInst.addSyncTask( InstDataSyncTask.newTask(this.processLog, InstDataSyncTask.ActionTypes.Completed) );
    }

    @Override
    public void cancel(User user, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException {
        // A repeated cancel returns silently; any other state, completed ones included, becomes
        // Canceled.
        if(this.getState()==UserProcessStates.Canceled ){ return; }
        this.processLog.setF_state( UserProcessStates.Canceled.toString() );
        this.processLog.setF_end_time(new Date());
        wfInst.addSyncTask( InstDataSyncTask.newTask(this.processLog, InstDataSyncTask.ActionTypes.Canceled) );
    }

    @Override
    public UserProcessStates getState() {
        // The stored state string must match a UserProcessStates name; a null or unknown value
        // throws.
        return UserProcessStates.valueOf(this.processLog.getF_state());
    }

    @Override
    public <T extends InstanceEntity> T getInstanceEntity(){ return (T)this.processLog; }

    /** 加载已有的用户实例数据对象，无数据ID时新建对象 */
    protected void loadInstData(NodeLog nodelog, User processor, UserProcessTypes upType) throws WorkflowException {
        if( this.processLogId>0L ){
            this.processLog = InstanceDataUtil.getProcessLog(this.processLogId);
        }
        else{
            // A new entity is built from the node log, processor and process type given.
            this.processLog = InstanceEntityBuilder.createUserProcessInstEntity(nodelog, processor, upType );
        }
    }
}
