// Stand-in for the Android support library (not available here): the one ContextCompat call used.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    /**
     * This needs API 21; the real ContextCompat also falls back to Resources on older levels.
     */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
