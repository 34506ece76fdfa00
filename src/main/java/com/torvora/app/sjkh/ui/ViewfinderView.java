package com.torvora.app.sjkh.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框：在预览区域中央画出银行卡框，并在识别到的卡号高度画一条线。
 */
public class ViewfinderView extends View
{
	private final Paint framePaint = new Paint();
	private final Paint linePaint = new Paint();
	private int previewWidth, previewHeight;
	private Rect finder = new Rect();
	private int lineY;

	public ViewfinderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(4);
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(3);
	}

	/**
	 * The finder is 80% of the preview's width with a bank card's proportions (86 x 54), centred in
	 * the preview.
	 */
	public void setPreviewSize(int width, int height, Handler handler)
	{
		previewWidth = width;
		previewHeight = height;
		int w = width * 8 / 10;
		// Height is capped at 90% of the preview so a wide, short preview still fits. For a 1000 x
		// 500 preview, w = 800 and 800 * 54 / 86 = 502, so h = 450.
		int h = Math.min(w * 54 / 86, height * 9 / 10);
		// Integer division centres the finder. With odd differences it can sit one pixel off
		// centre.
		finder = new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		invalidate();
	}

	/** The finder rectangle, in the coordinates of the preview it was centred in. */
	public Rect getFinder()
	{
		// This is in preview coordinates; onDraw shifts them onto the view.
		return finder;
	}

	/** Draws the line at this height of the preview; 0 clears it. */
	public void setLineRect(int y)
	{
		lineY = y;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The preview surface is centred in this view.
		canvas.translate((getWidth() - previewWidth) / 2, (getHeight() - previewHeight) / 2);
		canvas.drawRect(finder, framePaint);
		// A lineY of 0 or less draws no line.
		if (lineY > 0)
		{
			// lineY is a preview coordinate, like finder, so the line spans exactly the finder's
			// width.
			canvas.drawLine(finder.left, lineY, finder.right, lineY, linePaint);
		}
	}
}
