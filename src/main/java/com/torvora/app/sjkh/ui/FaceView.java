/*
 * Draws face-detection results as rectangles over an ImageView. A caller passes Camera.Face arrays
 * to setFaces, or clears them with clearFaces, and each call invalidates the view so onDraw
 * repaints. onDraw reads the current facing from the CameraManager singleton and prepares a
 * coordinate matrix through MediaUtils. It then maps each face rectangle with that matrix and
 * strokes the result with one shared paint.
 */
package com.torvora.app.sjkh.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torvora.app.sjkh.camera.CameraManager;
import com.torvora.app.sjkh.util.MediaUtils;

/**
 * FaceView为矩形渲染层View，依据人脸检测结果传入的人脸信息，实时绘制出带有矩形的人脸框
 */
public class FaceView extends ImageView {
    private Camera.Face[] faces;

    private Paint paint;
    private Matrix matrix = new Matrix();
    private RectF rect = new RectF();

    private Drawable drawable = null;
    private Context context;

    private Handler handler;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
        this.context = context;
    }

    public void setFaces(Camera.Face[] faces) {
        this.faces = faces;

        invalidate();
    }

    public void clearFaces(){
        faces = null;

        invalidate();
    }


    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while faces is null or empty, not even the ImageView's own content, so
        // clearFaces blanks the view.
        if (null != faces && faces.length >= 1) {
            boolean isFront = false;
            // A facing value other than front or back leaves isFront false, the same as the back
            // camera.
            final int facing = CameraManager.getInstance().getFacing();
            switch (facing) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    isFront = false;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    isFront = true;
                    break;
            }
            // The matrix is prepared on every draw from the current facing, a fixed 90 degree
            // value and the view's present size, so it follows a resize or a camera switch.
            MediaUtils.prepareMatrix(matrix, isFront, 90, getWidth(),getHeight());

            canvas.save();

            matrix.postRotate(0);
            canvas.rotate(-0);

            for (int i = 0; i < faces.length; i++) {
                // Face rectangles come in the camera's -1000 to 1000 coordinate space. Copying
                // into the reused rect leaves the face data unmodified and avoids allocating
                // during draw.
                rect.set(faces[i].rect);

                matrix.mapRect(rect); // 根据matrix得到映射结果，将该映射关系作用到一个原始矩形，即可得到一个新矩形。
                canvas.drawRect(rect, paint);
            }

            // 恢复原始状态
            canvas.restore();
            super.onDraw(canvas);
        }
    }



    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        // Alpha 180 of 255 is set after the colour, so it replaces the opaque alpha of Color.GREEN
        // and gives a semi-transparent outline.
        paint.setAlpha(180);

    }

}
