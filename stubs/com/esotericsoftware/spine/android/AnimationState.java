// Stand-in for the Spine runtime's animation state (not served): keeps the animation set on each
// track so that it can be read back; nothing is animated.
package com.esotericsoftware.spine.android;

import java.util.HashMap;
import java.util.Map;

public class AnimationState {
    private final Map<Integer, String> animations = new HashMap<>();

    public void setAnimation(int trackIndex, String animationName, boolean loop) {
        animations.put(trackIndex, animationName);
    }

    public String getCurrent(int trackIndex) {
        return animations.get(trackIndex);
    }
}
