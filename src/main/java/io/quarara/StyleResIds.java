/*
 * Exposes two resource ids as constants assigned statically.
 */
package io.quarara;

public final class StyleResIds {

	public static final int primaryResId;
	public static final int secondaryResId;

	static {
		primaryResId = 2131296476;
		secondaryResId = 2131296483;
	}

}
