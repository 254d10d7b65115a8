/*
 * Moves a view's content below the status bar when the theme is not fullscreen. It reads
 * windowFullscreen from the theme, looks up the system status bar height, then adds that height to
 * a fixed layout height and to the top padding. Each call adds the offset again.
 */
package cn.eldatra.lianzitong.utils;

import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class StatusBarUtil {
    public static void addViewOffset(View view) {
        boolean isFullScreen = false;
        TypedArray array = null;
        try {
            // If reading the attribute fails, isFullScreen stays false and the offset is still
            // applied.
            array = view.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
            isFullScreen = array.getBoolean(0, false);
        } catch (Exception ignored) {

        } finally {
            if (array != null) {
                array.recycle();
            }
        }
        if (!isFullScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int result = 0;
                // If the dimension is not found, the ID is 0 and result stays 0, so nothing
                // changes in size.
                int resourceId = view.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = view.getContext().getResources().getDimensionPixelSize(resourceId);
                }
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Only a positive fixed height grows. MATCH_PARENT and WRAP_CONTENT are negative
                // and are left as they are, but padding is still added. Example: 56 px plus a 24
                // px bar gives 80 px and 24 px more top padding.
                if (layoutParams.height > 0 && result > 0) {
                    layoutParams.height = layoutParams.height + result;
                    view.setLayoutParams(layoutParams);
                }
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + result, view.getPaddingRight(), view.getPaddingBottom());
            }
        }
    }
}
