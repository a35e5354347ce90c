// Stand-in for HyprMX's placement type (ad SDK, not served): only the class itself is named.
package com.hyprmx.android.sdk.placement;

public enum PlacementType {
}
