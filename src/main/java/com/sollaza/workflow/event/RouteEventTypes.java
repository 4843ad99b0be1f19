package com.sollaza.workflow.event;

/**
 * Constant names are the keys looked up under "server" in route scripts.
 */
public enum RouteEventTypes {

    Backward, //后退节点
    Forward, //前进节点
    Validate //验证
}
