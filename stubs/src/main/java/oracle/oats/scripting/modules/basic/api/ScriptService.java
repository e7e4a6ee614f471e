/*
 * Stand-in for the script engine's ScriptService annotation, written for this project: it marks
 * the fields of a script that the engine's start fills with a service before initialize() runs.
 */
package oracle.oats.scripting.modules.basic.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ScriptService {
}
