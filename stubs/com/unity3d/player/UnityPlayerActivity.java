// Stand-in for Unity's player activity (the host engine, not rebuilt): a plain Activity that is the
// app's launcher, so that the plug-in's links and launch intents have somewhere to land.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
