/*
 * Declares an empty utility class with no fields or methods.
 */
package com.sollaza.workflow.core.util;

public class InstEventUtil {

}
