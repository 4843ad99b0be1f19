/*
 * Describes one action offered to a user: its type, the caption shown on its button, and a route
 * id. FlowActionUtil builds every instance shown here as a RouteButton whose route id names the
 * outgoing route the button follows.
 */
package com.sollaza.workflow.action;

public class FlowAction {
	/**
	 * 流程操作类型，RouteButton 表示节点流出路由
	 */
	private FlowActionTypes flowActionType;
	/**
	 * 按键标题
	 */
	private String caption;
	/**
	 * 当操作类型为路由按键时，该值不为空
	 */
	private String routeId;

	public FlowAction(FlowActionTypes type, String caption, String routeId) {
		this.flowActionType = type;
		this.caption = caption;
		this.routeId = routeId;
	}

	public FlowActionTypes getFlowActionType() {
		return flowActionType;
	}

	public void setFlowActionType(FlowActionTypes flowActionType) {
		this.flowActionType = flowActionType;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}
}
