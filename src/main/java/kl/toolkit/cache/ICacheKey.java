/*
 * Declares one method that supplies a long key for a cache entry.
 */
package kl.toolkit.cache;

public interface ICacheKey {

	public long getKey();
}
