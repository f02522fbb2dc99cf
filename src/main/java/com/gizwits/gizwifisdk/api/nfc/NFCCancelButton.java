package com.gizwits.gizwifisdk.api.nfc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Button;

/**
 * The cancel button of the NFC screen: paints a light grey rounded face, darker while pressed,
 * so it shows as a button with its background cleared.
 */
public class NFCCancelButton extends Button {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NFCCancelButton(Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(isPressed() ? Color.parseColor("#c8c8c8") : Color.parseColor("#eeeeee"));
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 20, 20, paint);
		super.onDraw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
}
