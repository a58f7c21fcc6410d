package ru.draletra.termopress3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Temperature curve of the running program: telemetry pairs (seconds, °C) drawn as a line with
 * numbered axes. Pinch zooms around the fingers, drag and fling pan. Until the user does either,
 * the visible range follows the data.
 */
public class InteractiveLineGraphView extends View {
	private static final float MIN_X_RANGE = 60;		// секунд по оси X, не меньше
	private static final float MIN_Y_RANGE = 100;		// °C по оси Y, не меньше
	private static final float MIN_FLING_VELOCITY = 50;	// px/s, медленнее - бросок останавливается

	// Visible range in data units: left..right are seconds, top..bottom are °C (bottom is the maximum).
	private final RectF viewport = new RectF(0, 0, MIN_X_RANGE, MIN_Y_RANGE);
	private boolean userViewport;				// пользователь масштабировал или сдвигал график
	private final Rect content = new Rect();	// область графика в пикселях, без подписей осей
	private final Path path = new Path();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint axisPaint = new Paint();
	private final Paint gridPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private final OverScroller scroller;
	private float lastSpanX, lastSpanY;
	private int lastFlingX, lastFlingY;

	public InteractiveLineGraphView(Context context) {
		super(context);
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		linePaint.setColor(Color.RED);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * dp);
		axisPaint.setColor(Color.BLACK);
		axisPaint.setStrokeWidth(dp);
		gridPaint.setColor(Color.LTGRAY);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
		scroller = new OverScroller(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				lastSpanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
				lastSpanY = ScaleGestureDetectorCompat.getCurrentSpanY(detector);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float spanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
				float spanY = ScaleGestureDetectorCompat.getCurrentSpanY(detector);
				// Fingers nearly in line with an axis give a tiny span on it; that axis is left as is.
				float newWidth = (spanX > 10 && lastSpanX > 10) ? viewport.width() * lastSpanX / spanX : viewport.width();
				float newHeight = (spanY > 10 && lastSpanY > 10) ? viewport.height() * lastSpanY / spanY : viewport.height();
				zoom(detector.getFocusX(), detector.getFocusY(), Math.max(newWidth, 1), Math.max(newHeight, 1));
				lastSpanX = spanX;
				lastSpanY = spanY;
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				pan(distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The scroller position counts in the same sense as onScroll's distances.
				lastFlingX = lastFlingY = 0;
				scroller.fling(0, 0, (int) -velocityX, (int) -velocityY,
						Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				invalidate();
				return true;
			}
		});
	}

	/** Pairs (seconds, °C) to draw; the subclass for the tuning screen returns its own list. */
	protected ArrayList<Float> getTelemetry() {
		return RunProgActivity.telemetry;
	}

	/** Visible range in data units (left..right seconds, top..bottom °C); for tests. */
	RectF getViewport() {
		return viewport;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float ts = textPaint.getTextSize();
		content.set(getPaddingLeft() + (int) (3 * ts), getPaddingTop() + (int) ts,
				w - getPaddingRight() - (int) (2 * ts), h - getPaddingBottom() - (int) (2 * ts));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = scaleDetector.onTouchEvent(event);
		handled = gestureDetector.onTouchEvent(event) || handled;
		return handled || super.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scroller.computeScrollOffset()) {
			pan(scroller.getCurrX() - lastFlingX, scroller.getCurrY() - lastFlingY);
			lastFlingX = scroller.getCurrX();
			lastFlingY = scroller.getCurrY();
			// The slow tail of a fling only moves the curve by fractions of a pixel: cut it short.
			if (OverScrollerCompat.getCurrVelocity(scroller) < MIN_FLING_VELOCITY) {
				scroller.forceFinished(true);
			}
		}
	}

	/** Zooms to the new size keeping the data point under (focusX, focusY) in place. */
	private void zoom(float focusX, float focusY, float newWidth, float newHeight) {
		float fx = (focusX - content.left) / content.width();
		float fy = (content.bottom - focusY) / content.height();
		float x = viewport.left + fx * viewport.width();
		float y = viewport.top + fy * viewport.height();
		viewport.set(x - fx * newWidth, y - fy * newHeight, x - fx * newWidth + newWidth, y - fy * newHeight + newHeight);
		userViewport = true;
		invalidate();
	}

	/** Shifts the visible range by a distance in pixels, as onScroll reports it. */
	private void pan(float dx, float dy) {
		viewport.offset(dx * viewport.width() / content.width(), -dy * viewport.height() / content.height());
		userViewport = true;
		invalidate();
	}

	private float toX(float x) {
		return content.left + (x - viewport.left) * content.width() / viewport.width();
	}

	private float toY(float y) {
		return content.bottom - (y - viewport.top) * content.height() / viewport.height();
	}

	/** Step of 1, 2 or 5 times a power of ten giving about five labels over the range. */
	private static float labelStep(float range) {
		float raw = range / 5;
		float pow = (float) Math.pow(10, Math.floor(Math.log10(raw)));
		float n = raw / pow;
		return pow * (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10);
	}

	private static String label(float value, float step) {
		return step >= 1 ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (content.isEmpty()) {
			return;
		}
		ArrayList<Float> data = getTelemetry();
		int n = data.size() / 2 * 2;
		if (!userViewport) {
			float maxY = 0;
			for (int i = 1; i < n; i += 2) {
				maxY = Math.max(maxY, data.get(i));
			}
			viewport.set(0, 0, Math.max(MIN_X_RANGE, n > 0 ? data.get(n - 2) : 0),
					Math.max(MIN_Y_RANGE, (float) Math.ceil(maxY / 10) * 10));
		}
		float ts = textPaint.getTextSize();
		float step = labelStep(viewport.width());
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (long k = (long) Math.ceil(viewport.left / step); k * step <= viewport.right; k++) {
			float v = k * step;
			float x = toX(v);
			canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
			canvas.drawText(label(v, step), x, content.bottom + 1.5f * ts, textPaint);
		}
		step = labelStep(viewport.height());
		textPaint.setTextAlign(Paint.Align.RIGHT);
		for (long k = (long) Math.ceil(viewport.top / step); k * step <= viewport.bottom; k++) {
			float v = k * step;
			float y = toY(v);
			canvas.drawLine(content.left, y, content.right, y, gridPaint);
			canvas.drawText(label(v, step), content.left - ts / 3, y + ts / 3, textPaint);
		}
		canvas.drawLine(content.left, content.top, content.left, content.bottom, axisPaint);
		canvas.drawLine(content.left, content.bottom, content.right, content.bottom, axisPaint);

		path.reset();
		for (int i = 0; i < n; i += 2) {
			if (i == 0) {
				path.moveTo(toX(data.get(i)), toY(data.get(i + 1)));
			} else {
				path.lineTo(toX(data.get(i)), toY(data.get(i + 1)));
			}
		}
		canvas.save();
		canvas.clipRect(content);
		canvas.drawPath(path, linePaint);
		canvas.restore();
	}
}
