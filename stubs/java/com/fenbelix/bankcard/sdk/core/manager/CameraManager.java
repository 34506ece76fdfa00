/* Stands for the bank-card SDK's camera manager (outside code): a small replacement over
 * android.hardware.Camera with the members BankCameraActivity calls. */
package com.fenbelix.bankcard.sdk.core.manager;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraManager
{
	/** The message a preview frame is delivered with; its obj is the frame's bytes. */
	private static final int DECODE = 200;

	private final Context context;
	private final Handler handler;
	private Camera camera;
	private int previewWidth, previewHeight;
	private Rect surfaceFrame;

	public CameraManager(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}

	/** Opens the first back-facing camera; throws when the device has none. */
	public void openCamera()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				camera = Camera.open(i);
				return;
			}
		}
		throw new RuntimeException("no back camera");
	}

	public boolean isOpened()
	{
		return camera != null;
	}

	/** Picks the largest preview size that fits the screen (else the smallest) and sets it. */
	public void initPreviewSize()
	{
		previewWidth = previewHeight = 0;
		if (camera == null)
		{
			return;
		}
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = params.getPreviewSize();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes != null && !sizes.isEmpty())
		{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int maxW = Math.max(dm.widthPixels, dm.heightPixels);
			int maxH = Math.min(dm.widthPixels, dm.heightPixels);
			Camera.Size fit = null, smallest = null;
			for (Camera.Size s : sizes)
			{
				if (s.width <= maxW && s.height <= maxH && (fit == null || s.width * s.height > fit.width * fit.height))
				{
					fit = s;
				}
				if (smallest == null || s.width * s.height < smallest.width * smallest.height)
				{
					smallest = s;
				}
			}
			size = fit != null ? fit : smallest;
			params.setPreviewSize(size.width, size.height);
			camera.setParameters(params);
		}
		previewWidth = size.width;
		previewHeight = size.height;
	}

	public int getPreviewWidth()
	{
		return previewWidth;
	}

	public int getPreviewHeight()
	{
		return previewHeight;
	}

	public void setPreviewDisplay(SurfaceHolder holder)
	{
		if (camera == null)
		{
			return;
		}
		try
		{
			camera.setPreviewDisplay(holder);
			surfaceFrame = new Rect(holder.getSurfaceFrame());
		}
		catch (IOException e)
		{
			Log.e("CameraManager", "setPreviewDisplay", e);
		}
	}

	public void startPreview()
	{
		if (camera != null)
		{
			camera.startPreview();
		}
	}

	public void closeCamera()
	{
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void autoFocus()
	{
		if (camera == null)
		{
			return;
		}
		try
		{
			camera.autoFocus(new Camera.AutoFocusCallback()
			{
				@Override
				public void onAutoFocus(boolean success, Camera camera)
				{
				}
			});
		}
		catch (RuntimeException e)
		{
			Log.e("CameraManager", "autoFocus", e);
		}
	}

	/** The next preview frame comes to the handler as DECODE with the frame's bytes. */
	public void requestPreviewFrame()
	{
		if (camera == null)
		{
			return;
		}
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
		{
			@Override
			public void onPreviewFrame(byte[] data, Camera camera)
			{
				handler.obtainMessage(DECODE, data).sendToTarget();
			}
		});
	}

	public void setFlashMode(String mode)
	{
		switchFlash(mode);
	}

	public boolean openFlash()
	{
		return switchFlash(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public boolean closeFlash()
	{
		return switchFlash(Camera.Parameters.FLASH_MODE_OFF);
	}

	/** Sets the flash mode if the camera supports it; answers whether it was set. */
	private boolean switchFlash(String mode)
	{
		if (camera == null)
		{
			return false;
		}
		try
		{
			Camera.Parameters params = camera.getParameters();
			List<String> modes = params.getSupportedFlashModes();
			if (modes == null || !modes.contains(mode))
			{
				return false;
			}
			params.setFlashMode(mode);
			camera.setParameters(params);
			return true;
		}
		catch (RuntimeException e)
		{
			Log.e("CameraManager", "flash " + mode, e);
			return false;
		}
	}

	/** Maps a rectangle on the preview surface onto the preview frame's coordinates. */
	public Rect getPreviewRect(Rect rect)
	{
		float sx = (float) previewWidth / surfaceFrame.width();
		float sy = (float) previewHeight / surfaceFrame.height();
		return new Rect((int) (rect.left * sx), (int) (rect.top * sy), (int) (rect.right * sx), (int) (rect.bottom * sy));
	}
}
