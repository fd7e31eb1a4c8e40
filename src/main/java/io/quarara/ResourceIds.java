/*
 * Exposes the generated view id R.id.__cobrowsable as a public constant.
 */
package io.quarara;

public final class ResourceIds {
    public static final int resourceId;

    public ResourceIds() {
    }

    static {
        resourceId = R.id.__cobrowsable;
    }
}
