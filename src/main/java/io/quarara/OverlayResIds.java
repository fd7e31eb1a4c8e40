/*
 * Exposes one layout resource id as a constant set statically.
 */
package io.quarara;

public final class OverlayResIds {

	public static final int overlayLayoutId;

	static {
		overlayLayoutId = 2131230828;
	}

}
