/*
 * Reads workflow instance records (flow logs, node logs, process logs and route logs) from their
 * tables through CommonDatabaseAccess, with one static query method per lookup. Each method opens
 * a transaction on the shared db() handle and builds SQL from the table name that getTableName
 * gives for the entity class. It then binds its arguments, maps the rows to entity objects, and
 * ends the transaction in a finally block whether the query succeeds or fails. DbAccessException
 * is rethrown as WorkflowException via forDbAccessFailure, so callers see one exception type. Some
 * list methods narrow the SQL result further in Java with removeIf before returning it.
 */
package com.sollaza.workflow.core.util;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.RouteDirectionTypes;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.dao.RouteLog;
import com.mixky.toolkit.ListTool;

import java.util.List;

/**
 * <p>Only provider instance data layer operators
 *
 */
public class InstanceDataUtil {



	/**
	 * Looks up a flow log by primary key; the begin/end transaction bracketing and the exception
	 * mapping used here repeat in every method below.
	 */
	public static FlowLog getFlowLog(long flowlogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(FlowLog.class)+" where id=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{flowlogId}, FlowLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	
	/**
	 * Finds the flow log attached to a business record by matching both the data type string and
	 * the data id; both values are bound as parameters.
	 */
	public static FlowLog getFlowLog(String dataType,Long dataId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(FlowLog.class)+" where f_data_type=? and f_data_id=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{dataType, dataId}, FlowLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	public static NodeLog getNodeLog(long logId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where id=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{logId}, NodeLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	/**
	 * Resolves a process log id to the node log it belongs to by joining on the process log's
	 * f_nodelog_id; only the node log columns (a.*) are selected, so the row maps onto NodeLog.
	 */
	public static NodeLog getNodeLogByUpid(long upId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select a.* from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" a, "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" b "+
					"where a.id=b.f_nodelog_id and b.id=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{upId}, NodeLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	/**
	 * Finds the node log for a join node that is still in the Processing state within one fork.
	 * The row must name forkNodelogId as its fork parent and joinNodeId as its node definition.
	 */
	public static NodeLog getProcessingJoinNodeLog(long forkNodelogId,String joinNodeId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where f_forknodelog_id=?"+
						" and f_node_id=?"+
						" and f_state=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{forkNodelogId, joinNodeId, NodeInstStates.Processing.toString()}, NodeLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	/**
	 * Matches by flow log and node definition id with no state or ordering condition, so every
	 * visit to that node within the flow satisfies the query.
	 */
	public static NodeLog getNodeLog(long flowlogId,String nodeId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where f_flowlog_id=?"+
						" and f_node_id=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{flowlogId, nodeId}, NodeLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	public static ProcessLog getProcessLog(long processLogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" where id=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{processLogId}, ProcessLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	public static RouteLog getRouteLog(long routelogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(RouteLog.class)+" where id=?";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{routelogId}, RouteLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	/**
	 * Created and Processing both count as open entries; ordering by id returns the earliest
	 * first. Only the given user's entries are kept.
	 */
	public static List<ProcessLog> findFlowProcessingLog(long flowlogId,long userId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" where f_flowlog_id=?"+
					" and (f_state=? or f_state=?)"+
					" order by id";
			List<ProcessLog> plogs = CommonDatabaseAccess.db().listObjects(sql, new Object[]{flowlogId,
					UserProcessStates.Processing.toString(), UserProcessStates.Created.toString()}, 
					ProcessLog.class, 0, 0);
			// The user filter runs here in Java rather than in SQL, so the list from listObjects
			// must be modifiable; removeIf keeps the id order of the remaining entries.
			plogs.removeIf(plog -> plog.getF_user_id() != userId);
			return plogs;
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	
	/**
	 * Returns every open (Processing or Created) process log of a node log for all users, with no
	 * order by clause.
	 */
	public static List<ProcessLog> findNodeProcessingLog(long nodelogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" where f_nodelog_id=?"+
					" and (f_state=? or f_state=?)";
			return CommonDatabaseAccess.db().listObjects(sql, new Object[]{nodelogId,
					UserProcessStates.Processing.toString(), UserProcessStates.Created.toString()}, 
					ProcessLog.class, 0, 0);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	
	/**
	 * Works like findNodeProcessingLog but restricts the result to one user in SQL through
	 * f_user_id; unlike findFlowProcessingLog, it applies no order by.
	 */
	public static List<ProcessLog> findUserProcessingLog(long nodelogId,long userId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" where f_nodelog_id=?"+
					" and f_user_id=?"+
					" and (f_state=? or f_state=?)";
			return CommonDatabaseAccess.db().listObjects(sql, new Object[]{nodelogId,userId, 
					UserProcessStates.Processing.toString(), UserProcessStates.Created.toString()}, 
					ProcessLog.class, 0, 0);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	
	public static List<ProcessLog> listAllProcessLogs(long flowlogId,String nodeId,boolean includeCanceledLog) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			String sql="select * from "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" where f_flowlog_id=?";
			// Excluding canceled logs writes the Canceled state name into the SQL as a quoted
			// literal, so it adds no bound parameter and the argument arrays below stay in step
			// with the placeholders.
			if(!includeCanceledLog)
				sql+=" and f_state!='"+UserProcessStates.Canceled+"'";
			// A null or empty nodeId means all nodes of the flow. Each branch appends order by id
			// after its conditions and passes one argument per placeholder: two (flowlogId,
			// nodeId) here, one in the else branch.
			if(nodeId!=null&&!"".equals(nodeId)){
				sql+=" and f_node_id=?";
				sql+=" order by id";
				return CommonDatabaseAccess.db().listObjects(sql, new Object[]{flowlogId, nodeId}, ProcessLog.class, 0, 0);
			}else{
				sql+=" order by id";
				return CommonDatabaseAccess.db().listObjects(sql, new Object[]{flowlogId}, ProcessLog.class, 0, 0);
			}
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	
	public static List<ProcessLog> listNodeProcessLog(long nodelogId,long processorId,UserProcessTypes pType) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// Each condition is appended together with its parameter, so the order of placeholders
			// always matches the order of params.
			List<Object> params=ListTool.newArrayList();
			String sql="select * from "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" where f_nodelog_id=?";
			params.add(nodelogId);
			// A null pType skips the process type filter.
			if(pType!=null){
				sql+=" and f_process_type=?";
				params.add(pType.toString());
			}
			// A zero or negative processorId skips the processor filter, which compares against
			// f_process_userid. For example, pType null and processorId 0 leave only nodelogId
			// bound, which returns all of the node log's process logs in id order.
			if(processorId>0){
				sql+=" and f_process_userid=?";
				params.add(processorId);
			}
			sql+=" order by id";
			return CommonDatabaseAccess.db().listObjects(sql, ListTool.list2Array(params, Object.class), ProcessLog.class, 0, 0);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	/**
	 * @param flowlogId flow instance identifier
	 * @return current node that is processing
	 * @throws WorkflowException throws in accessing database
	 */
	public static NodeLog getFlowCurrentNodelog(long flowlogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// A null or zero fork parent marks a node log outside any fork. Of those rows, only
			// the ones in this flow with the Processing state are matched, ordered by id.
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where (f_forknodelog_id is null or f_forknodelog_id=0) and f_flowlog_id=? and f_state=?";
			sql+=" order by id";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{flowlogId,NodeInstStates.Processing.toString()}, NodeLog.class);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	
	public static List<NodeLog> findForkingNodeLogs(long flowlogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// Selects Processing node logs that lie inside a fork. Under SQL comparison rules a
			// null f_forknodelog_id does not satisfy <> 0, so only rows with a nonzero fork parent
			// match.
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where f_forknodelog_id <> 0 and f_flowlog_id=? and f_state=?";
			return CommonDatabaseAccess.db().listObjects(sql, new Object[]{flowlogId,NodeInstStates.Processing.toString()}, NodeLog.class, 0, 0);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	public static List<NodeLog> findNodeLogsByForkParent(long fNodelogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// Lists the Processing node logs whose fork parent is the given node log, that is, the
			// open branches of that fork.
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where f_forknodelog_id=? and f_state=?";
			return CommonDatabaseAccess.db().listObjects(sql, new Object[]{fNodelogId,NodeInstStates.Processing.toString()}, NodeLog.class, 0, 0);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	/**
	 *	<p>get all node history instance of a flow instance 
	 * @param flowlogId flow instance identifier
	 * @return all node history
	 * @throws WorkflowException throws in accessing database
	 */
	public static List<NodeLog> listAllNodeLogs(long flowlogId) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// Returns every node log of the flow in any state, in id order.
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where f_flowlog_id=? order by id";
			return CommonDatabaseAccess.db().listObjects(sql, new Object[]{flowlogId}, NodeLog.class, 0, 0);
		}catch( DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	
	/**
	 * <p>get previous created node history,can only used when curNodeLog has one source node
	 * @param curNodeLog current node instance
	 * @return the previous created source node instance
	 * @throws WorkflowException throws in accessing database
	 */
	public static NodeLog getPreviousNodeLog(NodeLog curNodeLog) throws WorkflowException{
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// Route logs are matched by the destination node's definition id, read from
			// curNodeLog, which must not be null. Only Forward routes count, only the source node
			// logs of curNodeLog's flow log are kept, and the one with the highest id comes back.
			String sql="select * from "+CommonDatabaseAccess.getTableName(NodeLog.class)+" where id in" +
					" (select f_src_nodelog_id from "+CommonDatabaseAccess.getTableName(RouteLog.class)+" where f_dest_node_id=? and F_DIRECTION='Forward')"+
					" order by id desc";
			List<NodeLog> nlogs = CommonDatabaseAccess.db().listObjects(sql, new Object[]{curNodeLog.getF_node_id()}, NodeLog.class, 0, 0);
			nlogs.removeIf(nlog -> nlog.getF_flowlog_id() != curNodeLog.getF_flowlog_id());
			// Returns null when no Forward route source remains after the flow log filter.
			return nlogs.isEmpty() ? null : nlogs.get(0);
		}catch(DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
	public static RouteLog getLastNodeRouteLog(long flowlogId, String nodeId, RouteDirectionTypes direction) throws WorkflowException {
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// direction must not be null; of the flow log's route logs into the node, the one with
			// the highest id comes back.
			String sql="select * from "+CommonDatabaseAccess.getTableName(RouteLog.class)+" where f_dest_node_id=? and f_direction=? order by id desc";
			List<RouteLog> rlogs = CommonDatabaseAccess.db().listObjects(sql, new Object[]{nodeId,direction.toString()}, RouteLog.class, 0, 0);
			// The SQL matches route logs into this node id from every flow; the restriction to one
			// flow log is applied here in Java, and null is returned if no row remains.
			rlogs.removeIf(rlog -> rlog.getF_flowlog_id() != flowlogId);
			return rlogs.isEmpty() ? null : rlogs.get(0);
		}catch(DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}

	public static ProcessLog getProcessingLog(long nodelogId, long processorId) throws WorkflowException {
		CommonDatabaseAccess.db().beginTransaction();
		try{
			// The query has no state condition, so it matches the processor's entries on the node
			// log in any state, highest id first.
			String sql="select * from "+CommonDatabaseAccess.getTableName(ProcessLog.class)+" where f_nodelog_id=? and f_user_id=? order by id desc";
			return CommonDatabaseAccess.db().getObject(sql, new Object[]{nodelogId,processorId}, ProcessLog.class);
		}catch(DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			CommonDatabaseAccess.db().endTransaction();
		}
	}
	
}
