package kl.toolkit.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** can be figured with {@link BaseJsonBean}
 *   like property by name */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAttri {
	String name() default "";
	// Element type for bean-array fields; it must extend BaseJsonBean.
	Class arrayBase() default Object.class;
}
