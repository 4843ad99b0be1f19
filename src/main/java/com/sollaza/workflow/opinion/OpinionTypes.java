/*
 * Type codes written to an opinion row: 1 for process comments, 2 for field opinions.
 */
package com.sollaza.workflow.opinion;

public enum OpinionTypes {
	/**
	 * 流程批示
	 */
	ProcessComment(1),
	/**
	 * 字段意见
	 */
	FieldOpinion(2);
	
	private int intVal = 0;
	private OpinionTypes(int intVal){
		this.intVal = intVal;
	}
	public int intValue() {
		return this.intVal;
	}
}
