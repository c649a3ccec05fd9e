package kl.toolkit.annotation;

/**
 * Marks code that is to be changed before a release build.
 */
public @interface ReleaseModiffy {
	String description();
}
