/*
 * Node-instance states, each with a fixed int code; the pending states use negative codes, e.g.
 * PendingCompletion is -3.
 */
package com.sollaza.workflow.core;

public enum NodeInstStates {
    Created(1),
    Processing(2),
    PendingCompletion(-3),
    Completed(3),
    PendingCancel(-4),
    Canceled(5);
    
    private int intVal;
    public int intValue()
    {
    	return intVal;
    }
    
    NodeInstStates(int intVal)
    {
    	this.intVal = intVal;
    }
}
