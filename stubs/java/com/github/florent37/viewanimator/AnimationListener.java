package com.github.florent37.viewanimator;

import android.view.View;

/**
 * Stand-in for florent37's ViewAnimator (not served): its listener interfaces.
 */
public interface AnimationListener {
    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }

    interface Update<V extends View> {
        void update(V view, float value);
    }
}
