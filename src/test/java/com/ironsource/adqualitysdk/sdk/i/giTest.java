/*
 * One test: ﾒ() on a new gi, held through the gj type, must return PlacementType.class.
 */
package com.ironsource.adqualitysdk.sdk.i;

import static org.junit.Assert.assertEquals;

import com.hyprmx.android.sdk.placement.PlacementType;

import org.junit.Test;

public class giTest {

    @Test
    public void namesHyprMxPlacementTypeAsItsClass() {
        gj piece = new gi();
        assertEquals(PlacementType.class, piece.ﾒ());
    }
}
