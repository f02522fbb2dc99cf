/*
 * Draws a round icon whose size comes only from the view's width. It paints a blue ring, then one
 * of two figures inside it, then a thick white ring over the outer edge. isLike picks the figure:
 * a check mark when true, otherwise a rounded-rectangle outline with a dot and a semi-transparent
 * wedge. Calling setLike switches to the check mark and asks for a redraw.
 */
package com.gizwits.gizwifisdk.api.nfc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class NFCTouchView extends View {
	/**
	 * Selects the figure onDraw paints inside the ring. It starts false, and only setLike changes
	 * it.
	 */
	boolean isLike = false;
	public NFCTouchView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint pp = new Paint();
		// Height is never read, so every coordinate assumes a square view; a taller view leaves
		// unused space below the icon.
		int width = getWidth();

		pp.setColor(Color.parseColor("#1a76f5"));
		pp.setAntiAlias(true);
		pp.setStyle(Paint.Style.STROKE);
		pp.setStrokeWidth(15);
		// The radius is set 15 in from the half-width so the 15-pixel stroke stays inside the
		// view's bounds.
		canvas.drawCircle(width / 2, width / 2, width / 2 - 15, pp);

		if (isLike) {
			pp.setStyle(Paint.Style.FILL);
			pp.setStrokeCap(Paint.Cap.ROUND);

			//画笔x坐标点
            int pointX1 = width / 3;
			//画笔x坐标点
            int pointX2 = width / 2 - 20;
			//画笔x坐标点
            int pointX3 = width - width / 3;
			//画笔y坐标点
            int pointY1 = width / 2;
			//画笔y坐标点
            int pointY2 = width - width / 3;
			//画笔y坐标点
            int pointY3 = width / 3;
			// For width 300 the check runs from (100,150) down to (130,200), then up to (200,100).
			canvas.drawLine(pointX1, pointY1, pointX2, pointY2, pp);
			canvas.drawLine(pointX2, pointY2, pointX3, pointY3, pp);
		} else {
			pp.setStrokeWidth(10);
			canvas.drawRoundRect(new RectF(width / 3 - 20, width / 3, width - width / 3 + 20, width), 15, 15, pp);
			pp.setStyle(Paint.Style.FILL);
			pp.setStrokeWidth(15);
			canvas.drawCircle(width / 3 + 5, width / 3 + 25, 15, pp);
			// Alpha 0x55 gives a see-through version of the ring's blue, so the wedge shows over
			// the outline.
			pp.setColor(Color.parseColor("#551a76f5"));
			Path p = new Path();
			p.moveTo(width / 3 - 20,width / 2 + 40);
			p.lineTo(width - width / 3 + 20,width - 40);
			p.lineTo(width - width / 3 + 20,width);
			p.lineTo(width / 3 - 20,width);
			p.close();
			canvas.drawPath(p, pp);
		}

		pp.setColor(Color.WHITE);
		pp.setStyle(Paint.Style.STROKE);
		pp.setStrokeWidth(30);
		// Drawn last, with width 30 and a radius 5 past the half-width, so it paints over the rim
		// of everything drawn before it.
		canvas.drawCircle(width / 2, width / 2, width / 2 + 5, pp);
	}

	public void setLike() {
		isLike = true;
		// postInvalidate rather than invalidate, so this may be called from a thread other than
		// the UI thread.
		this.postInvalidate();
	}

}
