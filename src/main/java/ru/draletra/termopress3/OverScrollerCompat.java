package ru.draletra.termopress3;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

/**
 * Helper for accessing features in {@link OverScroller} introduced after API level 4 in a backwards
 * compatible fashion.
 */
public class OverScrollerCompat {
  /**
   * Returns the current velocity.
   *
   * @return The original velocity less the deceleration, or 0 on platforms before API level 14.
   */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static float getCurrVelocity(OverScroller overScroller) {
		// getCurrVelocity exists only from API 14, so the version check is needed to avoid a
		// missing-method error on older platforms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return overScroller.getCurrVelocity();
    }
		return 0;
	}

	/**
	 * Private constructor: only the static helper is meant to be used.
	 */
	private OverScrollerCompat(){
	}
}
