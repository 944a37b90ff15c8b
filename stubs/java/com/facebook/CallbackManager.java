/* Stand-in for the Facebook SDK's CallbackManager: takes the login screen's activity result. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
