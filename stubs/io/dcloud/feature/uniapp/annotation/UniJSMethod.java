/*
 * Stand-in for the uni-app runtime SDK, which no registry serves: only what the plugins use.
 * Marks a module method that a uni-app page may call; uiThread tells the runtime which thread runs it.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
