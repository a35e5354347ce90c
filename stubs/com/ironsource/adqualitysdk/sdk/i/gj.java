// Stand-in for an ironSource Ad Quality SDK type (ad SDK, not served): the members gi overrides.
package com.ironsource.adqualitysdk.sdk.i;

public abstract class gj {
    public abstract String ﾇ();

    public abstract Class ﾒ();

    public abstract be ｋ();

    public abstract String ﻛ();
}
