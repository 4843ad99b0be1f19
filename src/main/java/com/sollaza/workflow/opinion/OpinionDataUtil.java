/*
 * Stores and reads workflow opinions as OpinionLog rows. submitOpinion looks up the process log to
 * get its flow and node log ids, picks the opinion type from whether an object key is given, and
 * passes everything to saveOpinion. saveOpinion runs in a transaction: it updates the row that
 * matches the process log and key, or creates one. listOpinionLogs builds a filtered query that
 * returns rows newest first. formatDisplayText renders one row as an HTML block with the node
 * caption, author and time, and escapes each text part.
 */
package com.sollaza.workflow.opinion;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.dbac.IDbacTransaction;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.opinion.dao.OpinionLog;
import com.mixky.toolkit.DateTool;
import com.mixky.toolkit.ListTool;

import java.util.Date;
import java.util.List;

public class OpinionDataUtil {

	/**
	 * Upsert keyed on processlogId plus objectId: every listed field is overwritten on each call.
	 * A DbAccessException rolls back and is rethrown as a WorkflowException, and endTransaction
	 * runs whether the save succeeds or fails.
	 */
	public static void saveOpinion(int type, long flowlogId, long nodelogId, long processlogId,
			String objectId, String opnTxt, long userId, String userName) throws WorkflowException {
		IDbacTransaction tx = CommonDatabaseAccess.db().beginTransaction();
		try {
			OpinionLog ol = null;
			String sql = new StringBuilder().append("select * from ")
					.append(CommonDatabaseAccess.getTableName(OpinionLog.class))
					.append(" where f_processlog_id=?").toString();
			// A null or empty objectId reuses only the processlog's record without an object key, so
			// a comment never replaces a field opinion.
			if (objectId == null || "".equals(objectId)) {
				List<OpinionLog> ols = CommonDatabaseAccess.db().listObjects(sql,
						new Object[] { Long.valueOf(processlogId) }, OpinionLog.class, 0, 0);
				// Example: rows keyed "f1", null and "" leave the null and "" rows, and the first
				// of those, in the order listObjects returns them, is the one updated.
				ols.removeIf(o -> o.getF_object_key() != null && !"".equals(o.getF_object_key()));
				ol = ols.isEmpty() ? null : ols.get(0);
			} else {
				sql = new StringBuilder(sql).append(" and f_object_key=?").toString();
				ol = CommonDatabaseAccess.db().getObject(sql,
						new Object[] { Long.valueOf(processlogId), objectId }, OpinionLog.class);
			}
			// The creation time is set only when a new row is made, so later saves keep the time
			// of the first save.
			if (ol == null) {
				ol = new OpinionLog();
				ol.setF_create_time(new Date());
			}
			ol.setF_type(type);
			ol.setF_flowlog_id(flowlogId);
			ol.setF_nodelog_id(nodelogId);
			ol.setF_processlog_id(processlogId);
			ol.setF_object_key(objectId);
			ol.setF_opinion(opnTxt);
			ol.setF_user_id(userId);
			ol.setF_user_name(userName);
			ol.save();
			tx.commit();
		} catch (DbAccessException e) {
			tx.rollback();
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		} finally {
			CommonDatabaseAccess.db().endTransaction();
		}
	}

	/**
	 * Flow and node log ids are taken from the stored process log, so a caller supplies only the
	 * process log id. An unknown id is refused before anything is written. A null or empty
	 * objectId gives ProcessComment (1); any other value gives FieldOpinion (2).
	 */
	public static void submitOpinion(long processlogId, String objectId, String opnTxt, long userId,
			String userName) throws WorkflowException {
		ProcessLog pl = InstanceDataUtil.getProcessLog(processlogId);
		if (pl == null){
			throw WorkflowException.forProcesslogNotExist(processlogId);
		}
		long flowlogId = pl.getF_flowlog_id();
		long nodelogId = pl.getF_nodelog_id();
		OpinionTypes type = OpinionTypes.ProcessComment;
		if(objectId != null && !"".equals(objectId)){
			type = OpinionTypes.FieldOpinion;
		}
		
		saveOpinion(type.intValue(), flowlogId, nodelogId, processlogId, objectId, opnTxt, userId,
				userName);
	}

	/**
	 * Each criterion is optional: a null type, an id below 1, or a null or empty key is left out
	 * of the query, and a call with no criterion at all is refused. The refusal propagates as is,
	 * while a database failure becomes a WorkflowException. Rows come back newest first by id.
	 */
	public static List<OpinionLog> listOpinionLogs(OpinionTypes type, long flowlogId,
			long nodelogId, long processlogId, String objectkey) throws WorkflowException {
		List<OpinionLog> result = ListTool.newArrayList();
		CommonDatabaseAccess.db().beginTransaction();
		try {
			if (type == null && flowlogId < 1L && nodelogId < 1L && processlogId < 1L
					&& (objectkey == null || "".equals(objectkey))) {
				throw WorkflowException.forIllegalArgument("未设置流程办理意见查询条件");
			}
			StringBuffer sql = new StringBuffer();
			List<Object> params = ListTool.newArrayList();
			sql.append("select * from ").append(
					CommonDatabaseAccess.getTableName(OpinionLog.class));
			if (type != null) {
				sql.append(" where f_type=?");
				params.add(type.intValue());
			}
			if (flowlogId > 0L) {
				// The parameter count shows whether this is the first condition: the first gets
				// "where", later ones get "and". Example: type null, flowlogId 5, processlogId 9
				// gives "where f_flowlog_id=? and f_processlog_id=?" with parameters 5, 9.
				if (params.size() == 0)
					sql.append(" where f_flowlog_id=?");
				else
					sql.append(" and f_flowlog_id=?");
				params.add(Long.valueOf(flowlogId));
			}
			if (nodelogId > 0L) {
				if (params.size() == 0)
					sql.append(" where f_nodelog_id=?");
				else
					sql.append(" and f_nodelog_id=?");
				params.add(Long.valueOf(nodelogId));
			}
			if (processlogId > 0L) {
				if (params.size() == 0)
					sql.append(" where f_processlog_id=?");
				else
					sql.append(" and f_processlog_id=?");
				params.add(Long.valueOf(processlogId));
			}
			if (objectkey != null && !"".equals(objectkey)) {
				if (params.size() == 0)
					sql.append(" where f_object_key=?");
				else {
					sql.append(" and f_object_key=?");
				}
				params.add(objectkey);
			}
			sql.append(" order by id desc");

			result = CommonDatabaseAccess.db().listObjects(sql.toString(),
					ListTool.list2Array(params, Object.class), OpinionLog.class, 0, 0);
		} catch (DbAccessException e) {
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		} finally {
			CommonDatabaseAccess.db().endTransaction();
		}
		return result;
	}

	/**
	 * Puts the opinion text on one line and, below it, an indented line with the node caption
	 * between < and >, the user name, and the creation time in brackets, all inside a pre block.
	 * If the node log is missing the call is refused. A missing creation time leaves the brackets
	 * empty.
	 */
	public static String formatDisplayText(OpinionLog olog) throws WorkflowException {
		String nodeCaption = "";
		NodeLog nlog = InstanceDataUtil.getNodeLog(olog.getF_nodelog_id());
		if (nlog == null) {
			throw WorkflowException.forIllegalArgument("意见对应的节点实例数据不存在");
		}
		nodeCaption = nlog.getF_node_caption();

		String userName = olog.getF_user_name();
		String datestr = "";
		if (olog.getF_create_time() != null) {
			datestr = DateTool.formatDate(olog.getF_create_time(), DateTool.FORMAT_DATETIME);
		}
		StringBuffer sb = new StringBuffer();

		sb.append("<pre style='line-height: 20px'>");
		// The opinion, caption and user name go through escapeHtml; the date string from DateTool
		// is appended unescaped.
		sb.append(escapeHtml(olog.getF_opinion())).append("\n");
		sb.append("        ————").append("<").append(escapeHtml(nodeCaption)).append(">")
				.append(escapeHtml(userName)).append("(").append(datestr).append(")");
		sb.append("</pre>");

		return sb.toString();
	}

	/**
	 * Escapes the five HTML-significant characters. For example, a<b becomes a&lt;b. A null input
	 * gives the literal text "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
