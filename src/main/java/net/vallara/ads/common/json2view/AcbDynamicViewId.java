/*
 * Marks fields with an id string, kept at runtime for reflection, empty by default.
 */
package net.vallara.ads.common.json2view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AcbDynamicViewId {
    String id() default "";
}
