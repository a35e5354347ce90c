// Stand-in for an ironSource Ad Quality SDK type (ad SDK, not served): a be made from a name.
package com.ironsource.adqualitysdk.sdk.i;

public class bn extends be {
    private final String name;

    public bn(String name) {
        this.name = name;
    }
}
