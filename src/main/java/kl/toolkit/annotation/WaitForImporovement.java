package kl.toolkit.annotation;

/**
 * Marks code that works but is known to want a better implementation.
 */
public @interface WaitForImporovement {
	String description();
}
