/*
 * Draws a Signature's strokes, each a flat array of x,y pairs in signature units, scaled by the
 * smaller of the width and height ratios so the whole signature fits; the pen width is scaled the
 * same way. When editable, touches build the current stroke in a list, turning view pixels into
 * signature units by dividing by that scale. onDraw shows the stroke while it is drawn, and on up
 * or cancel it is appended to the signature. A touch with no signature creates one sized to the
 * view.
 */
package com.galrelin.common.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrelin.common.ui.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a Signature scaled to fit the view. When editable, finger strokes are added to it.
 */
public class SignatureView extends View {

	private Signature signature;
	/**
	 * Pen width in pixels at scale 1; it defaults to 2 dp, which is 6 px at density 3.
	 */
	private float strokeBaseline;
	private boolean editable;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	// Points of the stroke being drawn, in signature coordinates
	private List<Float> currentStroke;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeBaseline = 2 * getResources().getDisplayMetrics().density;
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
		currentStroke = null;
		invalidate();
	}

	public Signature getSignature() {
		return signature;
	}

	/**
	 * Pen width in pixels at the size the signature was taken; scaled with the signature.
	 */
	public void setSignatureStrokeBaseline(float width) {
		strokeBaseline = width;
		invalidate();
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (signature == null) {
			return;
		}
		float scale = scale();
		// The width never drops below 1 px: a baseline of 4 at scale 0.2 gives 0.8, which is drawn
		// as 1.
		paint.setStrokeWidth(Math.max(1.0f, strokeBaseline * scale));

		for (float[] stroke : signature.getStrokes()) {
			drawStroke(canvas, stroke, scale);
		}
		if (currentStroke != null) {
			drawStroke(canvas, toArray(currentStroke), scale);
		}
	}

	// View pixels per signature unit
	private float scale() {
		if (signature.getWidth() > 0 && signature.getHeight() > 0) {
			return Math.min(getWidth() / signature.getWidth(), getHeight() / signature.getHeight());
		}
		// A signature with zero width or height is drawn unscaled.
		return 1.0f;
	}

	private void drawStroke(Canvas canvas, float[] stroke, float scale) {
		// Fewer than two values cannot hold a point, so nothing is drawn.
		if (stroke.length < 2) {
			return;
		}
		path.reset();
		path.moveTo(stroke[0] * scale, stroke[1] * scale);
		// A tap leaves a single point; a tiny line makes it visible as a dot
		path.lineTo(stroke[0] * scale + 0.1f, stroke[1] * scale);
		// A trailing odd value is skipped, since each step needs both coordinates.
		for (int i = 2; i + 1 < stroke.length; i += 2) {
			path.lineTo(stroke[i] * scale, stroke[i + 1] * scale);
		}
		canvas.drawPath(path, paint);
	}

	private static float[] toArray(List<Float> points) {
		float[] result = new float[points.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = points.get(i);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editable) {
			// Non-editable views leave touches to View's default handling.
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (signature == null) {
					signature = new Signature(getWidth(), getHeight());
				}
				currentStroke = new ArrayList<Float>();
				currentStroke.add(event.getX() / scale());
				currentStroke.add(event.getY() / scale());
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentStroke != null) {
					for (int i = 0; i < event.getHistorySize(); i++) {
						currentStroke.add(event.getHistoricalX(i) / scale());
						currentStroke.add(event.getHistoricalY(i) / scale());
					}
					currentStroke.add(event.getX() / scale());
					currentStroke.add(event.getY() / scale());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (currentStroke != null) {
					currentStroke.add(event.getX() / scale());
					currentStroke.add(event.getY() / scale());
					// The lift point is added too, so even a tap stores two points.
					signature.addStroke(toArray(currentStroke));
					currentStroke = null;
				}
				break;
		}
		invalidate();
		// Consuming every event in editable mode keeps the move and up events of a gesture coming
		// after the down.
		return true;
	}
}
