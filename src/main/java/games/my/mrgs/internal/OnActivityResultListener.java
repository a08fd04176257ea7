/*
 * Callback receiving an activity's result with its request and result codes.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
