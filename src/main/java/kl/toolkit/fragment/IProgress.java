/*
 * Pair of no-argument callbacks, progressing and progressed, that network tasks accept as
 * progress.
 */
package kl.toolkit.fragment;

public interface IProgress {
	public void progressing();
	public void progressed();
}
