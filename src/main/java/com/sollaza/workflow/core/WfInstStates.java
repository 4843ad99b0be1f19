package com.sollaza.workflow.core;

/**
 * The states of workflow instance
 */
public enum WfInstStates {
    /**
     * There are no codes here, so ordinal() follows declaration order, with Created at 0.
     */
    Created,
    Processing,
    PendingCompletion,
    Completed,
    PendingCancel,
    Canceled
}
