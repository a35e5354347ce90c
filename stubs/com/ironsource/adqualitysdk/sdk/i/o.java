// Stand-in for an ironSource Ad Quality SDK type (ad SDK, not served): the shared lock and
// counters that gi's decode uses.
package com.ironsource.adqualitysdk.sdk.i;

public class o {
    public static final Object ﻐ = new Object();
    public static int ﾇ;
    public static int ﾒ;
}
