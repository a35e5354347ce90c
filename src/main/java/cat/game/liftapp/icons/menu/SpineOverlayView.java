/*
 * Wraps a Spine view loaded from the cat atlas and skeleton in assets. Once the controller reports
 * it is ready, the looping idle animation starts on track 0, and callers can switch animations
 * later.
 */
package cat.game.liftapp.icons.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esotericsoftware.spine.android.SpineController;
import com.esotericsoftware.spine.android.SpineView;

public class SpineOverlayView extends FrameLayout
{
    private SpineView spineView;
    private SpineController controller;

    public SpineOverlayView(Context context) {
        super(context);
        init(context);
    }

    public SpineOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Created before loading so its ready callback can start idle as soon as the skeleton
        // exists.
        controller = new SpineController(this::OnInitialized);

        spineView = SpineView.loadFromAssets(
                "spine/cat.atlas",
                "spine/cat.json",
                context,
                controller
        );

        // Задаём размеры по умолчанию, потом можно изменить в layout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        spineView.setLayoutParams(params);

        addView(spineView);
    }

    private void OnInitialized(SpineController spineController) {
        spineController.getAnimationState().setAnimation(0, "idle", true);
    }

    /**
     * Sets track 0, replacing whatever plays there, such as idle; with loop false the animation
     * plays once.
     */
    public void showAnim(String animName, boolean loop) {
        if(controller != null) {
            controller.getAnimationState().setAnimation(0, animName, loop);
        }
    }
}
