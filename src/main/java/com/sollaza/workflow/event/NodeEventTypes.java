package com.sollaza.workflow.event;

/**
 * Constant names are the keys looked up under "server" in node scripts.
 */
public enum NodeEventTypes {

    Created, //创建
    Started, //开始
    Completed, //完成
    Canceled //取消
}
