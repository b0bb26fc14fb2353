/*
 * Stand-in for BadgeView's Badge (q.rorbin:badgeview, not served by any registry): a number or
 * dot badge on a target view. Only the members the app calls.
 */
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View view);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setBadgeTextColor(int color);

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    /** 0 hides the badge, a negative number shows a dot, a positive one the number. */
    Badge setBadgeNumber(int badgeNumber);

    int getBadgeNumber();
}
