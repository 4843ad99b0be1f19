/*
 * Maps each workflow identity a user can hold to the action types that identity may perform. The
 * table is filled once in the static block. FlowActionUtil reads one entry per identity and then
 * filters it by instance state, node settings and route settings.
 */
package com.sollaza.workflow.action;

import com.sollaza.workflow.identity.IdentityTypes;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 流程操作定义
 */
public class ActionsDefinition {

	/**
	 * Keyed by identity. HistoryProcessor maps to an empty array, so an identity that is listed
	 * but grants nothing differs from an unlisted one, which yields null.
	 */
	private static Map<IdentityTypes, FlowActionTypes[]> identityActions = Maps.newHashMap();

	static {
		// 候选办理者
		identityActions.put(IdentityTypes.CandidateProcessor, new FlowActionTypes[] {
				FlowActionTypes.CompleteUserProcess, FlowActionTypes.Comment });
		// 当前办理者
		identityActions.put(IdentityTypes.CurrentProcessor, new FlowActionTypes[] {
				FlowActionTypes.CompleteUserProcess, FlowActionTypes.Return,
				FlowActionTypes.Comment });
		// 当前阅读者
		identityActions.put(IdentityTypes.CurrentReader, new FlowActionTypes[] {
				FlowActionTypes.ReadComplete, FlowActionTypes.Comment });
		// 历史办理者
		identityActions.put(IdentityTypes.HistoryProcessor, new FlowActionTypes[] {});
		// 流程发起人
		identityActions.put(IdentityTypes.InstanceCreator, new FlowActionTypes[] {
				FlowActionTypes.Cancel, FlowActionTypes.Resume });
		// 前一节点办理者
		identityActions.put(IdentityTypes.PreviousNodeProcessor, new FlowActionTypes[] { FlowActionTypes.TakeBack });
	}

	/**
	 * 获取用户身份定义的流程操作，未定义时返回 null
	 */
	public static FlowActionTypes[] getDefinedActions(IdentityTypes idType) {
		if (identityActions.containsKey(idType)) {
			// The stored array itself is returned, not a copy, so callers must not change its
			// elements.
			return identityActions.get(idType);
		}
		return null;
	}
}
