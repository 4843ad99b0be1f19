package com.sollaza.workflow.event;

import com.sollaza.workflow.WorkflowException;

/**
 * Implementations are looked up per "flowId-version" through EventFactory.getDataSyncInstance.
 */
public interface IDataInstanceSync {

    /**
     * 
     * @param flowId 流程模板Id
     * @param flowlogId 流程实例Id
     * @param dataId 业务数据Id
     * @param dataType 业务数据类型
     * @param dataKey 业务数据KEY
     * @throws WorkflowException
     */
    void sync(String flowId, long flowlogId, long dataId, String dataType, String dataKey)
            throws WorkflowException;

}
