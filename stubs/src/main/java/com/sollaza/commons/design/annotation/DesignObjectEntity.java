package com.sollaza.commons.design.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the platform's DesignObjectEntity annotation: the type and group of a design object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DesignObjectEntity {
	String typeName();

	String groupName();

	boolean serialize() default false;
}
