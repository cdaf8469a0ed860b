// Stand-in for the cocos2d-x engine's activity, which is not part of this project: a plain
// Activity, so the game's own activity can start without the engine and its renderer.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
