/*
 * Reads a ScaleGestureDetector's horizontal or vertical span, using the per-axis value on API 11
 * and later and the combined span on older releases.
 */
package ru.draletra.termopress3;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorCompat {
    private ScaleGestureDetectorCompat() {
    }

    @TargetApi(11)
    public static float getCurrentSpanX(ScaleGestureDetector detector) {
        if (Build.VERSION.SDK_INT >= 11) {
            return detector.getCurrentSpanX();
        }
        // Older releases lack per-axis spans, so X and Y both return this same overall pointer
        // span.
        return detector.getCurrentSpan();
    }

    @TargetApi(11)
    public static float getCurrentSpanY(ScaleGestureDetector detector) {
        if (Build.VERSION.SDK_INT >= 11) {
            return detector.getCurrentSpanY();
        }
        return detector.getCurrentSpan();
    }
}
