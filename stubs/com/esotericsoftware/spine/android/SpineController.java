// Stand-in for the Spine runtime's SpineController (not served): holds the animation state and
// calls back once the view that uses it is ready.
package com.esotericsoftware.spine.android;

public class SpineController {
    public interface OnInitialized {
        void onInitialized(SpineController controller);
    }

    private final OnInitialized onInitialized;
    private final AnimationState animationState = new AnimationState();

    public SpineController(OnInitialized onInitialized) {
        this.onInitialized = onInitialized;
    }

    void initialize() {
        onInitialized.onInitialized(this);
    }

    public AnimationState getAnimationState() {
        return animationState;
    }
}
