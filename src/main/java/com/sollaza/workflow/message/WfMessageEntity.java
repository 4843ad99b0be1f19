/*
 * Persistent message record for workflow tasks and notices, stored in the table named by the
 * Entity annotation. Two nested enums give message kinds and message states fixed int codes and
 * convert a code back to a constant. The entity keeps type and state as plain ints, next to ids
 * and display names for the application, flow, source data, flow and process logs, recipient and
 * sender.
 */
package com.sollaza.workflow.message;

import com.sollaza.commons.dbac.DbAccessSupport;
import com.sollaza.commons.dbac.annotation.Entity;

@Entity(tableName="T_ASC_MESSAGE")
public class WfMessageEntity extends DbAccessSupport {
	/**
	 * Process is code 0 and Notify is code 1; each code is set in the constructor and read through
	 * intValue.
	 */
	public enum WfMessageTypes {
		Process(0),
		Notify(1);

		private int intval;

		private WfMessageTypes(int ival) {
			this.intval = ival;
		}

		public int intValue() {
			return intval;
		}

		/**
		 * Adds an int lookup beside Enum.valueOf(String). An unlisted code such as 2 falls out of
		 * the switch and yields null rather than throwing.
		 */
		public static WfMessageTypes valueOf(int ival) {
			WfMessageTypes type = null;
			switch (ival) {
			case 0:
				type = WfMessageTypes.Process;
				break;
			case 1:
				type = WfMessageTypes.Notify;
				break;
			}
			return type;
		}
	}
	
	/**
	 * Codes 0, 1 and 2 stand for Processing, Completed and Canceled. This is a distinct type from
	 * the UserProcessStates that process logs use.
	 */
	public enum WfMessageStates {
		Processing(0),
		Completed(1),
		Canceled(2);

		private int intval;

		private WfMessageStates(int ival) {
			this.intval = ival;
		}

		public int intValue() {
			return intval;
		}

		/**
		 * Follows the same lookup pattern: valueOf(1) returns Completed, and any code outside 0 to
		 * 2, such as -1, returns null.
		 */
		public static WfMessageStates valueOf(int ival) {
			WfMessageStates state = null;
			switch (ival) {
			case 0:
				state = WfMessageStates.Processing;
				break;
			case 1:
				state = WfMessageStates.Completed;
				break;
			case 2:
				state = WfMessageStates.Canceled;
				break;
			}
			return state;
		}
	}
	
	private String f_application_id;
	private String f_application_name;
	private String f_flow_id;
	private String f_flow_name;
	private String f_source_name;
	private String f_data_type;
	/**
	 * Primitive long ids default to 0 until set, since they cannot be null.
	 */
	private long f_data_id;
	private long f_processlog_id;
	private long f_flowlog_id;
	private String f_title;
	private long f_user_id;
	private long f_sender_id;
	private String f_sender_name;
	/**
	 * Plain int column; reading it as a WfMessageTypes goes through valueOf(int), which turns an
	 * unlisted value into null.
	 */
	private int f_type;
	/**
	 * Plain int column; reading it as a WfMessageStates goes through valueOf(int), so a stored
	 * value such as 3 maps to null.
	 */
	private int f_state;

	public String getF_application_id() {
		return f_application_id;
	}

	public void setF_application_id(String f_application_id) {
		this.f_application_id = f_application_id;
	}

	public String getF_application_name() {
		return f_application_name;
	}

	public void setF_application_name(String f_application_name) {
		this.f_application_name = f_application_name;
	}

	public String getF_flow_id() {
		return f_flow_id;
	}

	public void setF_flow_id(String f_flow_id) {
		this.f_flow_id = f_flow_id;
	}

	public String getF_flow_name() {
		return f_flow_name;
	}

	public void setF_flow_name(String f_flow_name) {
		this.f_flow_name = f_flow_name;
	}

	public long getF_processlog_id() {
		return f_processlog_id;
	}

	public void setF_processlog_id(long f_processlog_id) {
		this.f_processlog_id = f_processlog_id;
	}

	public long getF_flowlog_id() {
		return f_flowlog_id;
	}
	
	public void setF_flowlog_id(long f_flowlog_id) {
		this.f_flowlog_id = f_flowlog_id;
	}
	
	public String getF_title() {
		return f_title;
	}

	public void setF_title(String f_title) {
		this.f_title = f_title;
	}

	public long getF_user_id() {
		return f_user_id;
	}

	public void setF_user_id(long f_user_id) {
		this.f_user_id = f_user_id;
	}

	public long getF_sender_id() {
		return f_sender_id;
	}

	public void setF_sender_id(long f_sender_id) {
		this.f_sender_id = f_sender_id;
	}

	public String getF_sender_name() {
		return f_sender_name;
	}

	public void setF_sender_name(String f_sender_name) {
		this.f_sender_name = f_sender_name;
	}

	public int getF_type() {
		return f_type;
	}

	public void setF_type(int f_type) {
		this.f_type = f_type;
	}

	public int getF_state() {
		return f_state;
	}

	public void setF_state(int f_state) {
		this.f_state = f_state;
	}

	public String getF_source_name() {
		return f_source_name;
	}

	public void setF_source_name(String f_source_name) {
		this.f_source_name = f_source_name;
	}

	public String getF_data_type() {
		return f_data_type;
	}

	public void setF_data_type(String f_data_type) {
		this.f_data_type = f_data_type;
	}

	public long getF_data_id() {
		return f_data_id;
	}

	public void setF_data_id(long f_data_id) {
		this.f_data_id = f_data_id;
	}
}
