// Stand-in for the ad service, which is not rebuilt here: it loads nothing.
package com.mivorio.dev546104.app980709;

/**
 * The ad kinds a screen asks for.
 */
public final class AdConfig {

	public enum AdType {
		CONTENT
	}

	private AdConfig() {
	}
}
