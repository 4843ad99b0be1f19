package com.sollaza.workflow.event;

import com.sollaza.workflow.WorkflowException;

/**
 * Implementations are looked up per "flowId-version" through EventFactory.getDataSyncInstance.
 */
public interface IDataInstanceSync {

    /**
     * 
     * @param dataType 业务数据类型
     * @param dataId 业务数据Id
     * @param flowlogId 流程实例Id
     * @param statusNode 流程当前状态所在节点名称
     * @param statusProcessors 当前流转到的处理人名称,多人以逗号分隔
     * @throws WorkflowException
     */
    void sync(String dataType, long dataId, long flowlogId, String statusNode, String statusProcessors)
            throws WorkflowException;

}
