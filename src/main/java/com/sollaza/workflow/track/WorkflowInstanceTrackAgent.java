/*
 * Gathers what an instance's flow track needs into a FlowInstanceTrackObject: the template design
 * plus, when an instance exists, its node logs, process logs and opinions. An agent is created
 * through a get factory, either from an instance (by id, or by business data type and id) or from
 * a template alone. loadTrackObject builds the track object on the first call and caches it on the
 * agent.
 */
package com.sollaza.workflow.track;

import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.opinion.OpinionDataUtil;
import com.sollaza.workflow.opinion.dao.OpinionLog;
import com.sollaza.workflow.track.entity.FlowInstanceTrackObject;

import java.util.List;

/**
 * 流程脉络的工具方法
 * 
 */
public class WorkflowInstanceTrackAgent {
	
	private String  flowId;
	private int flowVersionId;
	private FlowLog flowlog;
	private FlowInstanceTrackObject trackObject;
	
	/**
	 * When no instance matches the business data, flowId becomes an empty string so
	 * loadTrackObject rejects the agent; when one matches, flowId stays null and is filled from
	 * the FlowLog later.
	 */
	private WorkflowInstanceTrackAgent(String dataType, long dataId) throws WorkflowException{
		this.flowlog = InstanceDataUtil.getFlowLog(dataType, dataId);
		if(this.flowlog == null){
			this.flowId = "";
			this.flowVersionId = 0;
		}
		this.trackObject = null;
	}
	
	private WorkflowInstanceTrackAgent(long flowlogId) throws WorkflowException{
		this.flowlog = InstanceDataUtil.getFlowLog(flowlogId);
		this.trackObject = null;
	}
	
	/**
	 * Template-only agent: flowlog stays null, so the track object holds the design but no logs.
	 */
	public WorkflowInstanceTrackAgent(Flow flow){
		this.flowId = flow.getId();
		this.flowVersionId = flow.getF_version();
	}
	
	/**
	 * 创建1个流程脉络工具对象
	 * 
	 * @param flowlogId - 流程实例主键
	 * @return
	 * @throws WorkflowException
	 */
	public static WorkflowInstanceTrackAgent get(long flowlogId) throws WorkflowException{
		return new WorkflowInstanceTrackAgent(flowlogId);
	}
	
	
	/**
	 * 创建1个流程脉络工具对象
	 * 
	 * @param dataType - 业务数据类型
	 * @param dataId - 业务数据主键
	 * @return
	 * @throws WorkflowException
	 */
	public static WorkflowInstanceTrackAgent get(String dataType, long dataId) throws WorkflowException{
		return new WorkflowInstanceTrackAgent(dataType, dataId);
	}
	
	/**
	 * 根据流程模板创建1个流程脉络工具对象
	 * 
	 * @param flow - 流程模板对象
	 * @return
	 * @throws WorkflowException
	 */
	public static WorkflowInstanceTrackAgent get(Flow flow) throws WorkflowException{
		return new WorkflowInstanceTrackAgent(flow);
	}
	
	
	public FlowInstanceTrackObject loadTrackObject() throws WorkflowException{
		
		//流程实例和流程设计都不存在时抛出异常
		if( this.flowlog == null &&( this.flowId == null || "".equals(flowId) ) ) {
			throw WorkflowException.forIllegalArgument("参数对应的流程实例或流程设计对象不存在");
		}
		
		if(trackObject == null){
			trackObject = new FlowInstanceTrackObject();
			
			//流程设计
			if(  (this.flowId == null || "".equals(this.flowId) ) && this.flowlog != null){
				this.flowId = flowlog.getF_flow_id();
				this.flowVersionId = flowlog.getF_flow_versionid();
			}
			Flow flow = WorkflowObjectUtil.getFlowObject(this.flowId, this.flowVersionId);
			if(flow == null) throw WorkflowException.forFlowObjNotExist(this.flowId, this.flowVersionId);
			trackObject.setFlowTemplate(flow);
			
			//流程实例
			if(this.flowlog != null){
				//节点环节
				List<NodeLog> nodelogs = InstanceDataUtil.listAllNodeLogs(this.flowlog.getId());
				if(nodelogs != null && nodelogs.size() > 0){
					trackObject.setNodeLogs(nodelogs);
				}
				
				//用户流程处理记录
				List<ProcessLog> plogs = InstanceDataUtil.listAllProcessLogs(this.flowlog.getId(), null, false);
				if(plogs != null && plogs.size() > 0){
					trackObject.setProcessLogs(plogs);
				}
				
				//流程意见
				List<OpinionLog> ologs = OpinionDataUtil.listOpinionLogs(null, this.flowlog.getId(), 0L, 0L, null);
				if(ologs != null && ologs.size() > 0){
					trackObject.setOpinionLogs(ologs);
				}
			}
		}
		
		return trackObject;
	}
}
