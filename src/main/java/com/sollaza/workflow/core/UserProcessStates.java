package com.sollaza.workflow.core;

/**
 * The states of a user's process on a node instance
 */
public enum UserProcessStates {

    /**
     * Each pending code is its final state negated: Completed 2 gives -2, Canceled 3 gives -3.
     */
    Created(0),
    Processing(1),
    PendingCompletion(-2),
    Completed(2),
    PendingCancel(-3),
    Canceled(3);

    private int intVal;

    public int intValue() {
        return intVal;
    }

    UserProcessStates(int intVal) {
        this.intVal = intVal;
    }
}
