/*
 * Read-only accessors for three server address strings that an application supplies.
 */
package kl.toolkit.util;

public interface AppConfiguration {
	public String getROOT_URL();
	public String getCLIENT_API();
	public String getCLIENT_API_HTTPS();
}
