package com.sollaza.workflow.identity;

/**
 * Administrator has no registered verifier, so listUserIdentities never reports it.
 */
public enum IdentityTypes {
	Administrator,       //管理员
	CandidateProcessor,  //候选参与者
	CurrentProcessor,    //当前参与者
	HistoryProcessor,    //历史参与者
	PreviousNodeProcessor, //上一节点参与者
	InstanceCreator,     //发起者
	CurrentReader        //当前阅读者
}
