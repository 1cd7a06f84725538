/*
 * A surface view that shows the camera preview for the camera held by PlayerApplication, and that
 * can paint itself black instead of its normal content. The surface callbacks control the camera.
 * Creating the surface attaches the preview to this holder and starts it. Destroying the surface
 * stops the camera. A size change records the full-surface rectangle that draw later fills. The
 * context must be a VideoPlayerActivity whose application is a PlayerApplication, because both
 * callbacks cast to those types.
 */
package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    private Context mContext;
    Rect r;
    /**
     * When true, draw fills the recorded surface rectangle with black instead of drawing the view
     * normally.
     */
    public boolean mustBeBlack = false;

    public CameraSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CameraSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Covers the whole surface at its current size; a black draw depends on this having run at
        // least once.
        r = new Rect(0, 0, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        PlayerApplication app = (PlayerApplication) ((VideoPlayerActivity) mContext).getApplication();

        if (app != null) {
            try {
                if (app.getCamera() != null) {
                    // The display must be attached before startPreview. If attaching throws an
                    // IOException, startPreview is skipped and the error is only printed.
                    app.getCamera().setPreviewDisplay(holder);
                    app.getCamera().startPreview();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        PlayerApplication app = (PlayerApplication) ((VideoPlayerActivity) mContext).getApplication();

        if (app != null) {
            if (app.getCamera() != null)
                app.stopCamera();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Log.d("", "draw!!!!!!!!!");
        if (mustBeBlack) {
            Log.d("", "Must be black screen!!!!!!!!!");
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Style.FILL);
            // The view's own canvas covers the surface; only a canvas from lockCanvas may be
            // posted to the holder.
            canvas.drawRect(r, paint);
        } else
            super.draw(canvas);
    }
}
