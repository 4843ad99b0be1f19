package com.sollaza.commons.context;

/**
 * Stand-in for the platform's context variable names.
 */
public enum ContextVariableTypes {
	AppId
}
