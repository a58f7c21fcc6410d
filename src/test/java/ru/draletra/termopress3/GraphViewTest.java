/*
 * Checks the temperature graph views against their telemetry lists, which hold flat time and
 * temperature pairs. The curve's pixel bounds are caught by handing the view a Canvas that records
 * the path it draws, so the tests compare geometry rather than pixels. One test feeds the same
 * data to InteractiveLineGraphView and its KFC subclass and checks that both scale alike. The
 * other sends a two-finger pinch and checks that the viewport narrows only in time and holds when
 * new points arrive.
 */
package ru.draletra.termopress3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The temperature graphs of the run screen and of the coefficient tuning screen. */
@RunWith(RobolectricTestRunner.class)
public class GraphViewTest {

	/** Bounds of the curve (the last path drawn) when the view draws itself. */
	private static RectF curve(InteractiveLineGraphView view) {
		RectF bounds = new RectF();
		// Only drawPath is overridden, so other drawing such as axes and labels leaves the bounds
		// alone.
		view.draw(new Canvas() {
			@Override
			public void drawPath(Path path, Paint paint) {
				path.computeBounds(bounds, true);
			}
		});
		return bounds;
	}

	private static InteractiveLineGraphView laidOut(InteractiveLineGraphView view) {
		// An 800 by 400 pixel size gives the view an area to map data onto, and the touch x values
		// below assume this width.
		view.layout(0, 0, 800, 400);
		return view;
	}

	private static void set(List<Float> telemetry, Float... pairs) {
		// The telemetry lists are static and outlive a test, so they are emptied before refilling.
		telemetry.clear();
		telemetry.addAll(Arrays.asList(pairs));
	}

	@Test
	public void curveFollowsTheTelemetryOfBothScreens() {
		InteractiveLineGraphView run = laidOut(new InteractiveLineGraphView(RuntimeEnvironment.getApplication()));
		InteractiveLineGraphView kfc = laidOut(new InteractiveLineGraphViewKFC(RuntimeEnvironment.getApplication()));
		set(RunProgActivity.telemetry, 0f, 25f, 30f, 50f);
		set(OfficeKFC.telemetry, 0f, 25f, 30f, 50f);
		// Both screens get the same four values, so their curves must match exactly.
		RectF few = curve(run);
		assertEquals(few, curve(kfc));
		// the range is at least 60 s and 100 °C; with more data it follows the data
		set(RunProgActivity.telemetry, 0f, 25f, 30f, 50f, 60f, 75f, 120f, 100f);
		RectF more = curve(run);
		// With 0–30 s and 25–50 °C the ranges stay at 60 s and 100 °C, while 0–120 s and 25–100 °C
		// stretch time to 120 and keep temperature at 100. The start and the lowest point keep
		// their pixels, the width goes from 30/60 to 120/120 of the plot (ratio 0.5), and the
		// height goes from 25/100 to 75/100 (ratio 25/75).
		assertEquals(few.left, more.left, 0.01);
		assertEquals(few.bottom, more.bottom, 0.01);
		assertEquals(0.5, few.width() / more.width(), 0.01);
		assertEquals(25.0 / 75, few.height() / more.height(), 0.01);
		// OfficeKFC.telemetry was not changed, so the KFC view still draws the short curve: the
		// two views read separate lists.
		assertEquals(few, curve(kfc));
	}

	/**
	 * Builds a finger event with one pointer per x, with pointer ids equal to their indexes, all
	 * at y 200, halfway down the view.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsTheTimeAxisAndStaysWhenDataComes() {
		InteractiveLineGraphView view = laidOut(new InteractiveLineGraphView(RuntimeEnvironment.getApplication()));
		set(RunProgActivity.telemetry, 0f, 25f, 120f, 200f);
		RectF drawn = curve(view);
		RectF before = new RectF(view.getViewport());
		// The first draw sets the viewport to the data's extent: 0–120 s, 0–200 °C.
		assertEquals(new RectF(0, 0, 120, 200), before);

		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 250));
		// The pointer index in the action's upper bits marks the second finger, at x 550, as the
		// one going down.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 550));
		// Five moves at d = 10, 45, 80, 115, 150 spread the fingers evenly about x 400, the view's
		// middle.
		for (float d = 10; d <= 150; d += 35) {
			view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250 - d, 550 + d));
		}
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 700));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
		RectF after = new RectF(view.getViewport());
		// the fingers spread apart: the time range narrows, keeping the time under their middle
		assertTrue(after.width() < 0.7 * before.width());
		// fx is where x 400 falls across the first curve, as a fraction; the time at that fraction
		// must match before and after, within 0.5.
		float fx = (400 - drawn.left) / drawn.width();
		assertEquals(before.left + fx * before.width(), after.left + fx * after.width(), 0.5);
		// Only the time axis zooms.
		assertEquals(before.height(), after.height(), 0.01);

		set(RunProgActivity.telemetry, 0f, 25f, 120f, 200f, 240f, 250f);
		// New data up to 240 s, and drawing it must not reset the zoomed viewport.
		RectF zoomed = curve(view);
		assertEquals(after, view.getViewport());
		// The narrower time range spreads the longer data over more pixels than the first draw.
		assertTrue(zoomed.width() > drawn.width());
	}
}
