/*
 * Names the kinds of workflow actions a user can be offered.
 */
package com.sollaza.workflow.action;

public enum FlowActionTypes {
	/**
	 * 完成办理
	 */
	CompleteUserProcess, ReadComplete, RequestProcess, TakeBack, Return, Cancel, Resume, Comment, Forward, RouteButton
}
