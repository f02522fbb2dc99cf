package com.gizwits.gizwifisdk.api.nfc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.LinearLayout;

/**
 * The panel of the NFC screen: paints its own white rounded background, since the screen clears
 * the view's background.
 */
public class NFCBgLinearlayout extends LinearLayout {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NFCBgLinearlayout(Context context) {
		super(context);
		setWillNotDraw(false);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 40, 40, paint);
		super.onDraw(canvas);
	}
}
