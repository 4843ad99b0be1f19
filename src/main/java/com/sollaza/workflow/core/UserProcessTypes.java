/*
 * Kinds of user processing on a node, each with an int code from 0 to 2.
 */
package com.sollaza.workflow.core;

public enum UserProcessTypes {
    MainProcess(0),
    AssistProcess(1),
    Reader(2);

    private int intVal;

    UserProcessTypes(int intVal) {
        this.intVal = intVal;
    }

    public int intValue() {
        return intVal;
    }
}
