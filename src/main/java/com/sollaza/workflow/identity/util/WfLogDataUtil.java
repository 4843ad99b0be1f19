/*
 * Runs the process-log queries the identity verifiers rely on: by node log, process type and state
 * (as one record or as a list), and a user's Completed or Canceled records across one flow
 * instance. Each query opens a transaction on the shared CommonDatabaseAccess instance and binds
 * its filters as parameters. It ends the transaction in finally, so the transaction is closed on
 * both success and failure.
 */
package com.sollaza.workflow.identity.util;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.ProcessLog;

import java.util.List;

public class WfLogDataUtil {
	/**
	 * Returns the record matching node log, type and state, and callers treat null as no match.
	 * Enums are bound by their toString names, so the stored f_process_type and f_state columns
	 * must hold those names.
	 */
	public static ProcessLog getProcessLogByNode(long nodelogId, UserProcessTypes processType,
			UserProcessStates state)
			throws WorkflowException {
		getDbAccess().beginTransaction();
		try{
			String sql = new StringBuilder("select * from ")
				.append(CommonDatabaseAccess.getTableName(ProcessLog.class))
				.append(" where f_nodelog_id=?")
				.append(" and f_process_type=?")
				.append(" and f_state=?").toString();
			
			return getDbAccess().getObject(sql, new Object[] {
					nodelogId,processType.toString(),state.toString()},ProcessLog.class);
		}catch(DbAccessException e){
			// Database errors are rethrown as WorkflowException with the original exception kept
			// as the cause.
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			getDbAccess().endTransaction();
		}
	}
	
	/**
	 * Uses the same filter as getProcessLogByNode but returns every matching row, and the
	 * verifiers call size() on the result directly.
	 */
	public static List<ProcessLog> listProcessLogsByNode(long nodelogId, UserProcessTypes processType,
			UserProcessStates state)
			throws WorkflowException {
		getDbAccess().beginTransaction();
		try{
			String sql = new StringBuilder("select * from ")
				.append(CommonDatabaseAccess.getTableName(ProcessLog.class))
				.append(" where f_nodelog_id=?")
				.append(" and f_process_type=?")
				.append(" and f_state=?").toString();
			
			return getDbAccess().listObjects(sql, new Object[] {
					nodelogId,processType.toString(),state.toString()},ProcessLog.class,0,0);
		}catch(DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			getDbAccess().endTransaction();
		}
	}
	
	/**
	 * 查找用户的所有历史处理记录
	 * 包括完结和撤销
	 */
	public static List<ProcessLog> listHistoryProcessLogsByUser(
			long flowlogId, long userId)
			throws WorkflowException {
		getDbAccess().beginTransaction();
		try{
			// The OR is bracketed so that the user filter applies to both states. Without the
			// parentheses, Canceled rows of any user in the flow would match, and so would the
			// user's Completed rows in any flow.
			String sql = new StringBuilder("select * from ")
				.append(CommonDatabaseAccess.getTableName(ProcessLog.class))
				.append(" where f_flowlog_id=?")
				.append(" and (f_state=? or f_state=?)")
				.append(" and f_user_id=?").toString();
			
			return getDbAccess().listObjects(sql, new Object[] {
					flowlogId,UserProcessStates.Canceled.toString(),
					UserProcessStates.Completed.toString(),userId},ProcessLog.class,0,0);
		}catch(DbAccessException e){
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}finally{
			getDbAccess().endTransaction();
		}
	}	
	
	private static CommonDatabaseAccess getDbAccess() {
		return CommonDatabaseAccess.instance();
	}
}
