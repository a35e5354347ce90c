// Stand-in for the Spine runtime's SpineView (not served): an empty View that renders nothing and
// hands its controller to the controller's callback as soon as it is created.
package com.esotericsoftware.spine.android;

import android.content.Context;
import android.view.View;

public class SpineView extends View {
    private SpineView(Context context) {
        super(context);
    }

    public static SpineView loadFromAssets(String atlasFileName, String skeletonFileName, Context context,
                                           SpineController controller) {
        SpineView view = new SpineView(context);
        controller.initialize();
        return view;
    }
}
