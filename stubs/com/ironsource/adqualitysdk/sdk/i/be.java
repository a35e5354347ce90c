// Stand-in for an ironSource Ad Quality SDK type (ad SDK, not served): the type gi returns.
package com.ironsource.adqualitysdk.sdk.i;

public class be {
}
