package com.sollaza.workflow.event;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.core.dao.ProcessLog;

/**
 * 处理日志监听
 *
 * @see ProcessLog
 */
public interface IUserProcessEvent {

    /**
     * 开始处理时触发
     */
    void onBeginProcess(ProcessLog pLog, User user);

    /**
     * 取消处理时触发
     */
    void onCancelProcess(ProcessLog pLog, User user);

    /**
     * 完成处理时触发
     */
    void onCompleteProcess(ProcessLog pLog, User user);
}
