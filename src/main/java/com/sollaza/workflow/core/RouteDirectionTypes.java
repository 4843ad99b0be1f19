package com.sollaza.workflow.core;

/**
 * The directions of the routes
 */
public enum RouteDirectionTypes {
    /**
     * Declaration order sets ordinal(): Forward is 0, Backward is 1.
     */
    Forward,
    Backward
}
