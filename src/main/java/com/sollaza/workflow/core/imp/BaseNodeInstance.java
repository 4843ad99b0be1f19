/*
 * Tracks one workflow node's run as a NodeLog record whose state string moves Created, Processing,
 * PendingCompletion, or to Canceled, and queues each change on the workflow instance as a sync
 * task instead of writing it directly. create builds one main-process user instance per processor.
 * Finishing user instances call back execute, which ends the node and passes control to the
 * workflow instance or to a calling node once the current user instance is the last main-process
 * one still processing. nodeLog and nodeObject must be filled before getState, create or toString
 * are used; loadInstData fills them from stored records. getRoutes filters outgoing routes through
 * their route events.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IUserProcessInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntity;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.ProcessorUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.event.EventFactory;
import com.sollaza.workflow.event.IRouteEvent;
import com.google.common.collect.Lists;
import com.mixky.toolkit.ListTool;

import java.util.Date;
import java.util.List;

public abstract class BaseNodeInstance implements INodeInstance {
    @Override
    public String toString(){
        return new StringBuilder("节点[")
                .append(nodeObject.getF_caption())
                .append("(")
                .append(nodeObject.getId())
                .append(")]实例,类型[")
                .append(nodeObject.getF_type())
                .append("],实例类型[")
                .append(this.getClass())
                .append("]")
                .toString();
    }

    /**
     * Id of the NodeLog row, set by loadInstData; cancel, the node callback and the completion
     * check use it to query stored process logs.
     */
    protected long nodelogId;
    protected NodeLog nodeLog;
    protected Node nodeObject;
    /**
     * User instance acting now: set by create when there is one processor, by loadInstData for the
     * matching open log, or by the user-instance callback.
     */
    protected IUserProcessInstance curUpInst;
    /**
     * Every user instance of this node, filled by create or lazily from stored process logs in
     * cancel and loadInstData.
     */
    protected List<IUserProcessInstance> upInsts = Lists.newArrayList();

    /**
     * 创建用户审批实例,但实例未执行
     */
    @Override
    public void create(List<User> processors , User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
        // With no processors, the node is put on the shared context and the error carries null as
        // the defined processors.
        if( processors==null || processors.size()==0 ){
            WfContextExchange args = WfContextExchange.get();
            args.setCurrentNode(this.nodeObject);
            throw WorkflowExcutionException.forProcessorsNotSpecify(WfContextExchange.setDefinedProcessors(this, null));
        } else {
            String pType = this.nodeObject.getF_process_type();
            if (pType == null || "".equals(pType)) {
                throw WorkflowException.forNodeProcessTypeNotDefined(this.nodeObject.getId());
            }

            // valueOf throws IllegalArgumentException for a stored name that is not a
            // NodeProcessTypes constant.
            Node.NodeProcessTypes npt = Node.NodeProcessTypes.valueOf(pType);
            switch (npt) {
                case SingleProcess:
                    // SingleProcess takes exactly one processor, so two or more raise the same
                    // error carrying the given list; other types accept any non-empty count.
                    if (processors.size() > 1) {
                        throw WorkflowExcutionException.forProcessorsNotSpecify(WfContextExchange.setDefinedProcessors(this, processors));
                    }
                    break;
                default:
                    break;
            }
            // Each processor gets its own main-process instance built from nodeLog and marked
            // Created, so three processors give three entries in upInsts.
            for(int i=0 ; i<processors.size() ; i++){
                IUserProcessInstance uInst= InstanceFactory.instance().createUserProcessInst(nodeLog, processors.get(i), UserProcessTypes.MainProcess );
                uInst.create(processors.get(i),this,wfInst);
                upInsts.add(uInst);
            }
            // With several processors curUpInst is left unset here until a callback names the
            // finishing instance.
            if( upInsts.size()==1 ){
                this.curUpInst = upInsts.get(0);
            }
            this.nodeLog.setF_state(NodeInstStates.Created.toString());
            // Processor captions are joined with commas, for example two users give "A,B".
            nodeLog.setF_processors(ListTool.listToString(processors, "f_caption", ","));
            this.nodeLog.setF_start_time(new Date());
            wfInst.addSyncTask( InstDataSyncTask.newTask(this.nodeLog, InstDataSyncTask.ActionTypes.Created) );
        }
    }

    /**
     * 标识节点实例数据开始执行用户
     * @param user
     */
    @Override
    public void begin(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
        // begin only moves a Created node to Processing; any other state raises an error.
        if( this.getState()!= NodeInstStates.Created ){
            throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), NodeInstStates.Created.toString());
        }
        this.nodeLog.setF_state(NodeInstStates.Processing.toString());
        this.nodeLog.setF_start_userid( user.getId() );
        wfInst.addSyncTask( InstDataSyncTask.newTask(this.nodeLog, InstDataSyncTask.ActionTypes.Processing) );
    }

    /**
     * 标识节点实例数据结束时间与结束执行用户,并判断终止所有待执行的审批任务实例，
     */
    @Override
    public void end(User user, IWorkflowInstance wfInst) throws WorkflowException {
        // Both Processing and PendingCompletion are accepted, though the error names only
        // Processing as expected.
        if( this.getState()!= NodeInstStates.Processing && this.getState()!= NodeInstStates.PendingCompletion ){
            throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), NodeInstStates.Processing.toString());
        }

        //1.终止所有待执行节点并撤消任务
        if( upInsts!=null ){
            for( IUserProcessInstance ui : upInsts ){
                // The current instance is skipped because it finishes through its own completion;
                // completed ones are left as they are.
                if( ui != curUpInst && ui.getState()!=UserProcessStates.Completed ){
                    ui.cancel(user, this, wfInst);
                }
            }
        }

        // The node stays in PendingCompletion here while the queued task is tagged Completed.
        this.nodeLog.setF_state(NodeInstStates.PendingCompletion.toString());
        this.nodeLog.setF_end_userid( user.getId() );
        this.nodeLog.setF_end_time( new Date() );
        wfInst.addSyncTask( InstDataSyncTask.newTask(this.nodeLog, InstDataSyncTask.ActionTypes.Completed) );
    }

    @Override
    public void cancel(User user, IWorkflowInstance wfInst) throws WorkflowException {
        // Cancel is allowed from any state except Completed and Canceled.
        if( this.getState()==NodeInstStates.Completed || this.getState()==NodeInstStates.Canceled ){
            throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), "非Completed及Canceled");
        }
        this.nodeLog.setF_state(NodeInstStates.Canceled.toString());
        this.nodeLog.setF_end_time(new Date());
        this.nodeLog.setF_end_userid( user.getId() );

        // When no user instances are in memory, they are rebuilt from stored process logs so every
        // one of them is canceled too.
        if( upInsts.size()==0 ){
            List<ProcessLog> plogs = InstanceDataUtil.listNodeProcessLog(this.nodelogId, 0L, null);
            for( ProcessLog plog : plogs ){
                upInsts.add( new UserProcessInstance(plog) );
            }
        }
        for( IUserProcessInstance upInst : upInsts ){
            upInst.cancel(user,this,wfInst);
        }
        wfInst.addSyncTask( InstDataSyncTask.newTask(this.nodeLog, InstDataSyncTask.ActionTypes.Canceled) );
    }

    /** 回调方法，由用户流实例结束后回调本节点实例,一般用于会签节点 */
    @Override
    public void execute(User user, IWorkflowInstance wfInst, IUserProcessInstance upInst) throws WorkflowException, WorkflowExcutionException {
        // The finishing instance must become current first, because the completion check compares
        // stored logs against its entity.
        this.curUpInst = upInst;
        this.execute(user,wfInst);
    }

    /**
     * 自动执行下一个节点，基于无用户自动执行节点
     * 自动执行下一个节点的前提是：如果是多用户会签节点的所有执行用户结束后
     * @param user
     * @throws WorkflowException
     * @throws WorkflowExcutionException
     */
    @Override
    public void execute(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException{
        if( this.getState() != NodeInstStates.Processing && this.getState() != NodeInstStates.PendingCompletion ){
            throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), NodeInstStates.Processing.toString());
        }
        // If other main-process users are still processing, nothing happens and the node stays
        // open; otherwise the node ends and the workflow instance continues from it.
        if( this.isUpInstCompleted() ){
            this.end(user,wfInst);
            wfInst.execute(user, this);
        }
    }

    /** 回调方法，由节点实例结束后回调本节点实例,一般用于自动执行节点与多任务节点 */
    @Override
    public void execute(User user, IWorkflowInstance wfInst, INodeInstance nodeInst) throws WorkflowException, WorkflowExcutionException {
        if( this.getState() != NodeInstStates.Processing && this.getState() != NodeInstStates.PendingCompletion ){
            throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), NodeInstStates.Processing.toString());
        }

        List<ProcessLog> plogs = InstanceDataUtil.findNodeProcessingLog(this.nodelogId);
        // Only main-process logs count, the same filter the completion check uses.
        plogs.removeIf(plog -> !UserProcessTypes.MainProcess.toString().equals(plog.getF_process_type()));
        // curUpInst must be set before this call. The node ends only when the single main-process
        // log still processing belongs to the current user instance.
        if( plogs.size()==1 && plogs.get(0).equals(curUpInst.getInstanceEntity()) ){ //恰剩一项待执行用户流时
            this.end(user, wfInst);
            // The calling node is then resumed through its own node callback with this node as
            // argument.
            nodeInst.execute(user,wfInst, this);
        }
    }

    /**
     * 按路由事件的校验结果筛选可经过的路由，无路由事件的路由直接经过
     * @return
     * @throws WorkflowException
     */
    @Override
    public List<Route> getRoutes(User user, IWorkflowInstance wfInst) throws WorkflowException{
        List<Route> result = ListTool.newArrayList();
        List<Route> routes = this.nodeObject.getF_routes();
        for( Route r : routes ){
            // A route event is looked up per route id and flow version; a route without one is
            // always kept.
            IRouteEvent routeEvent = EventFactory.instance().getRouteEventInstance(r.getId(), wfInst.getFlowObject().getF_version());
            if( routeEvent!=null ){
                FlowLog flog = wfInst.getInstanceEntity();
                try{
                    // validate receives the flow log with its data type and id, so conditions can
                    // read the business record.
                    if( routeEvent.validate( flog, r.getId(), flog.getF_data_type(), flog.getF_data_id(), user) ){
                        result.add(r);
                    }
                }catch (Exception e){
                    // Any failure inside validate becomes a route-validation error carrying the
                    // route and the cause's message.
                    throw WorkflowException.forRouteValidateFailed(r, new StringBuilder("路由经过条件校验失败:").append(e.getMessage()).toString());
                }
            }
            else{
                result.add(r);
            }
        }
        return result;
    }

    /**
     * 获取执行用户
     * @return 按配置输出最终执行用户列表
     */
    @Override
    public List<User> computeProcessors(User user) throws WorkflowException{
        // No configured processors gives an empty list rather than an error.
        if( this.nodeObject.getF_i_processors()==null || this.nodeObject.getF_i_processors().size()==0 )
            return ListTool.newArrayList();
        return ProcessorUtil.listUsers(this.nodeObject.getF_i_processors());
    }

    /** 判断所有执行用户的流程审批实例状态是否已可结束本节点 */
    private boolean isUpInstCompleted() throws WorkflowException{
        boolean result = false;
        // Reads the same process type as create, so an unknown stored name also throws here.
        Node.NodeProcessTypes ptype = Node.NodeProcessTypes.valueOf(nodeObject.getF_process_type());
        switch (ptype){
            case SingleProcess:
            case MultiParallelProcess:
            case MultiAyncProcess:
                // The node is done when the current user instance is the last main-process one
                // still processing; readers' tasks do not hold the node. Example: with three
                // parallel processors and two finished, one processing log remains; if it equals
                // the current entity, the result is true.
                List<ProcessLog> plogs = InstanceDataUtil.findNodeProcessingLog(this.nodelogId); //本节点待处理用户流实例列表
                plogs.removeIf(plog -> !UserProcessTypes.MainProcess.toString().equals(plog.getF_process_type()));
                if( plogs.size()==1 && plogs.get(0).equals(curUpInst.getInstanceEntity()) ){ //恰剩一个待执行的用户流实例列表
                    result = true;
                }
                break;
            case SingleRequestProcess:
                // SingleRequestProcess is done once the current instance is Completed or
                // PendingCompletion; with no current instance the result is false.
                if( curUpInst!=null && (curUpInst.getState().equals(UserProcessStates.Completed)
                        || curUpInst.getState().equals(UserProcessStates.PendingCompletion)) ){
                    result = true;
                }
                break;
            // Any other process type never lets the node end through this check.
            default:
                break;
        }
        return result;
    }

    @Override
    public NodeInstStates getState() {
        // The stored state string must match a NodeInstStates name; a null or unknown value
        // throws.
        return NodeInstStates.valueOf(this.nodeLog.getF_state());
    }

    @Override
    public Node getNodeObject(){ return this.nodeObject; }

    @Override
    public <T extends InstanceEntity> T getInstanceEntity(){ return (T)nodeLog; }

    @Override
    public IUserProcessInstance getUserProcessInst(){ return this.curUpInst; }

    @Override
    public List<IUserProcessInstance> listUserProcessInsts(){
        // Returns the field itself, so changes by the caller change this node's list.
        return this.upInsts;
    }

    @Override
    public void loadInstData(long nodelogId, User user) throws WorkflowException {
        this.nodelogId = nodelogId;
        // The id is stored before the check; any id below 1 is rejected.
        if( this.nodelogId < 1L ){
            throw WorkflowException.forIllegalArgument("未指定节点实例数据ID");
        }

        this.nodeLog = InstanceDataUtil.getNodeLog(this.nodelogId);

        FlowLog flog = InstanceDataUtil.getFlowLog(this.nodeLog.getF_flowlog_id());
        // A node log whose flow log is missing raises an error naming that flow log id.
        if( flog==null ){throw WorkflowException.forFlowlogNotExist(this.nodeLog.getF_flowlog_id());}
        // The node definition is resolved by node id and the owning flow log's version.
        this.nodeObject = WorkflowObjectUtil.getNodeObject(this.nodeLog.getF_node_id(),flog.getF_flow_versionid());

        // User instances are loaded only when the list is empty. The open entry (Created or
        // Processing) matching the given user is also loaded through the factory as the current
        // instance.
        if( this.upInsts.size()==0 ){
            List<ProcessLog> plogs = InstanceDataUtil.listNodeProcessLog(this.nodelogId, 0L, null);
            for( ProcessLog plog : plogs ){
                this.upInsts.add(new UserProcessInstance(plog));
                if( plog.getF_user_id() == user.getId() && ( UserProcessStates.Created.toString().equals(plog.getF_state())
                        || UserProcessStates.Processing.toString().equals(plog.getF_state()) ) ){
                    this.curUpInst = InstanceFactory.instance().loadUserProcessInst( this.nodeLog, user );
                }
            }
        }
    }
}
