/*
 * Draws a transparent overlay on top of the camera preview. It dims the whole view, clears a
 * rectangle where the card belongs, and marks that rectangle's corners in green. When the surface
 * is created, a thread is started that draws one frame and exits. threadStarted stops a second
 * thread from starting while the surface exists, and it is reset on destroy so that a recreated
 * surface is drawn again.
 */
package com.torvora.app.sjkh.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;

/**
 * 拍摄时显示取景框及绿色边角
 */
public class BorderView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private Paint linePaint, borderPaint;
	private Canvas canvas;
	private SurfaceHolder holder;
	private boolean threadStarted = false;
	private int viewWidth, viewHeight;
	// 取景框尺寸切换
	private static boolean useWideFrame = false;

	public BorderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		holder = this.getHolder();
		holder.addCallback(this);
		// The transparent pixel format together with setZOrderOnTop lets the preview underneath
		// show wherever this surface leaves pixels clear.
		holder.setFormat(PixelFormat.TRANSPARENT);
		this.setZOrderOnTop(true);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.RED);
		borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// With CLEAR mode, drawRect erases pixels to full transparency instead of painting red,
		// which is how the window is cut into the dim mask.
		borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		linePaint = new Paint();
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(3);
		this.setKeepScreenOn(true);
		threadStarted = false;
	}

	public BorderView(Context context)
	{
		this(context, null);
	}

	@Override
	public void startAnimation(Animation animation)
	{
		super.startAnimation(animation);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		// drawFrame reads only viewHeight from here; it overwrites viewWidth.
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		if (!threadStarted)
		{
			new Thread(this).start();
			threadStarted = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		threadStarted = false;
	}

	private void drawFrame()
	{
		try
		{
			canvas = holder.lockCanvas();
			int w, h;
			canvas.drawARGB(100, 0, 0, 0); // 绘制半透明遮罩
			// viewWidth becomes a 4:3 width taken from the height, and (getWidth() - viewWidth) /
			// 2 centres it horizontally. Example: in a 1920x1080 view, viewWidth is 1440, w is
			// 1215 and h is 810, so the rectangle runs from (353, 135) to (1567, 945).
			viewWidth = viewHeight * 4 / 3;			// 调整绿色框的位置
			if (useWideFrame)		// 调整绿色框的大小
			{
				w = viewHeight / 1;
				h = viewHeight * 2 / 3;
			}
			else
			{
				w = viewHeight * 9 / 8;
				h = viewHeight * 3 / 4;
			}

			RectF rect = new RectF(viewWidth / 2 - w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 - h / 2, viewWidth / 2 + w / 2
					+ (getWidth() - viewWidth) / 2, viewHeight / 2 + h / 2);
			canvas.drawRect(rect, borderPaint); // 清空框内区域

			// 画四个边角
			// 左上
			canvas.drawLine(viewWidth / 2 - w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 - h / 2, viewWidth / 2 - w / 2
					+ (getWidth() - viewWidth) / 2, viewHeight / 2 - h / 2 + 50, linePaint);
			// Each corner gets two 50 px strokes that run inward from the rectangle's corner, one
			// vertical and one horizontal.
			canvas.drawLine(viewWidth / 2 - w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 - h / 2, viewWidth / 2 - w / 2
					+ (getWidth() - viewWidth) / 2 + 50, viewHeight / 2 - h / 2, linePaint);
			// 右上
			canvas.drawLine(viewWidth / 2 + w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 - h / 2, viewWidth / 2 + w / 2
					+ (getWidth() - viewWidth) / 2, viewHeight / 2 - h / 2 + 50, linePaint);
			canvas.drawLine(viewWidth / 2 + w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 - h / 2, viewWidth / 2 + w / 2
					+ (getWidth() - viewWidth) / 2 - 50, viewHeight / 2 - h / 2, linePaint);
			// 左下
			canvas.drawLine(viewWidth / 2 - w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 + h / 2, viewWidth / 2 - w / 2
					+ (getWidth() - viewWidth) / 2, viewHeight / 2 + h / 2 - 50, linePaint);
			canvas.drawLine(viewWidth / 2 - w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 + h / 2, viewWidth / 2 - w / 2
					+ (getWidth() - viewWidth) / 2 + 50, viewHeight / 2 + h / 2, linePaint);
			// 右下
			canvas.drawLine(viewWidth / 2 + w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 + h / 2, viewWidth / 2 + w / 2
					+ (getWidth() - viewWidth) / 2, viewHeight / 2 + h / 2 - 50, linePaint);
			canvas.drawLine(viewWidth / 2 + w / 2 + (getWidth() - viewWidth) / 2, viewHeight / 2 + h / 2, viewWidth / 2 + w / 2
					+ (getWidth() - viewWidth) / 2 - 50, viewHeight / 2 + h / 2, linePaint);
		}
		catch (Exception e)
		{
			// 绘制失败时忽略
		}
		finally
		{
			// If lockCanvas returned no canvas, the first draw call throws into the catch above
			// and nothing is posted. Otherwise the canvas is unlocked and posted here, even after
			// a drawing error.
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void run()
	{
		// Only one frame is drawn before the thread ends, so the overlay stays the same until the
		// surface is created again.
		drawFrame();
	}
}
