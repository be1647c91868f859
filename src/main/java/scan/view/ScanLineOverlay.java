/*
 * Draws a scanner overlay on a transparent SurfaceView kept above other views: four corner
 * brackets around a centred square frame, a half-black shade outside that frame, and a horizontal
 * line sweeping down inside it. The constructor builds the stroke colour from creation params.
 * surfaceChanged derives the frame geometry and a repeating ValueAnimator from the surface size.
 * Each animator update stores linePosition and invalidates, so onDraw repaints through drawFrame.
 * startAnimation and stopAnimation toggle the animating flag that gates the line, and
 * surfaceDestroyed drops the animator.
 */
package scan.view;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Region.Op;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Map;

public class ScanLineOverlay extends SurfaceView implements SurfaceHolder.Callback {
    public Activity activity;
    public float linePosition;
    public ValueAnimator animator;
    public boolean animating;

    public String label = "scan";
    public int color;
    public boolean transparent = false;
    /**
     * Fraction of the surface's shorter side taken by the frame; the constructor always replaces
     * this default with params["scale"].
     */
    public double scale = 0.7;

    // Surface size and scan frame geometry in pixels
    public double height;
    public double width;
    public double frameSize;
    public double offsetX;
    public double offsetY;
    /**
     * Display density from surfaceChanged; it scales the stroke width and the animation duration,
     * and stays 0 until that callback runs.
     */
    public float density;

    public ScanLineOverlay(Context context, Activity activity, Map<String, Object> params) {
        super(context);
        this.scale = (double) params.get("scale");
        int r = (int) params.get("r");
        int g = (int) params.get("g");
        int b = (int) params.get("b");
        double a = (double) params.get("a");
        // a is taken as 0..1: floor(a*256) is clamped to 0..255, so a=1.0 gives 256 and then 255,
        // and a=0.5 gives 128.
        int alpha = Math.max(0, Math.min(255, (int) Math.floor(a * 256)));
        // A fully transparent colour sets transparent, which keeps drawFrame from painting the
        // scan line; the shade outside the frame is still drawn.
        if (alpha == 0) {
            transparent = true;
        }
        color = Color.argb(alpha, r, g, b);
        this.activity = activity;
        // Without this registration, surfaceCreated never enables drawing and surfaceChanged never
        // sets the geometry or the animator.
        this.getHolder().addCallback(this);
    }

    /**
     * Static setter used by the animator's update listener; it only stores the value, and the
     * listener triggers the redraw.
     */
    public static void setLinePosition(ScanLineOverlay v, float linePosition) {
        v.linePosition = linePosition;
    }

    public final void drawFrame(Canvas canvas) {
        // Bracket arms are 10% of frameSize and the sweep covers the middle 80%; with frameSize
        // 756 that gives 75.6 px arms, a 604.8 px line span, and frameOffsetX = (width - 604.8) /
        // 2.
        float arcSize = (float) (frameSize * 0.1);
        float frameSpace = (float) (frameSize * 0.8);
        float frameOffsetX = (float) (width - frameSpace) / 2.0F;
        float frameOffsetY = (float) (height - frameSpace) / 2.0F;
        float frameStartX = (float) offsetX;
        float frameStartY = (float) offsetY;
        // Corners and shading appear only when the frame is smaller than the surface's short side;
        // at scale 1 or above, only the line is drawn.
        if (scale < 1.0F) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Cap.ROUND);
            paint.setStrokeJoin(Join.ROUND);
            paint.setStyle(Style.STROKE);
            // Top left
            canvas.drawLine(frameStartX, frameStartY, frameStartX + arcSize, frameStartY, paint);
            canvas.drawLine(frameStartX, frameStartY, frameStartX, frameStartY + arcSize, paint);
            // Top right
            canvas.drawLine(frameStartX + (float) frameSize, frameStartY, frameStartX + (float) frameSize - arcSize,
                    frameStartY, paint);
            canvas.drawLine(frameStartX + (float) frameSize, frameStartY, frameStartX + (float) frameSize,
                    frameStartY + arcSize, paint);
            // Bottom right
            canvas.drawLine(frameStartX + (float) frameSize, frameStartY + (float) frameSize,
                    frameStartX + (float) frameSize - arcSize, frameStartY + (float) frameSize, paint);
            canvas.drawLine(frameStartX + (float) frameSize, frameStartY + (float) frameSize,
                    frameStartX + (float) frameSize, frameStartY + (float) frameSize - arcSize, paint);
            // Bottom left
            canvas.drawLine(frameStartX, frameStartY + (float) frameSize, frameStartX + arcSize,
                    frameStartY + (float) frameSize, paint);
            canvas.drawLine(frameStartX, frameStartY + (float) frameSize, frameStartX,
                    frameStartY + (float) frameSize - arcSize, paint);
            // Clip frame
            canvas.save();
            Path path = new Path();
            // The excluded rectangle is grown by 2 px on each side, so the shaded area keeps a
            // small gap from the frame edge.
            path.addRect(frameStartX - 2, frameStartY - 2,
                    (float) ((float) frameStartX + frameSize + 2), (float) ((float) frameStartY + frameSize + 2),
                    Path.Direction.CCW);
            // DIFFERENCE removes the frame from the clip, so the full-surface fill below darkens
            // only the area outside the frame.
            canvas.clipPath(path, Op.DIFFERENCE);

            Paint shadedPaint = new Paint();
            // floor(0.5*256) = 128, a half-opaque black.
            int shadedAlpha = Math.max(0, Math.min(255, (int) Math.floor(0.5 * 256)));
            int shadedColor = Color.argb(shadedAlpha, 0, 0, 0);
            shadedPaint.setColor(shadedColor);
            shadedPaint.setStyle(Style.FILL);
            canvas.drawRect(0, 0, (float) width, (float) height, shadedPaint);
            // restore drops the clip; otherwise the scan line, which lies inside the frame, would
            // be clipped away.
            canvas.restore();
        }
        // Draw moving scanline
        if (animating && !transparent) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Cap.ROUND);
            paint.setStrokeJoin(Join.ROUND);
            paint.setStyle(Style.STROKE);
            // linePosition runs from 0 to frameSpace, so this ratio is the line's progress down
            // the sweep: fully opaque for the first two thirds, then fading linearly to 0 at the
            // bottom.
            if ((linePosition / frameSpace) < (2f / 3f)) {
                paint.setAlpha(255);
            } else {
                // Example: at ratio 5/6, 1 - (5/6 - 2/3) * 3 = 0.5, giving alpha 128; at ratio 1
                // the value reaches 0.
                float fadedAlpha = 1 - ((linePosition / frameSpace) - (2f / 3f)) * 3;
                int lineAlpha = Math.max(0, Math.min(255, (int) Math.floor(fadedAlpha * 256)));
                paint.setAlpha(lineAlpha);
            }
            Path linePath = new Path();
            // The line is placed from the centred frameSpace span rather than from
            // offsetX/offsetY, which leaves a 10% margin inside the bracketed frame on each side.
            linePath.moveTo(frameOffsetX, frameOffsetY + linePosition);
            linePath.lineTo(frameOffsetX + frameSpace, frameOffsetY + linePosition);
            linePath.close();
            canvas.drawPath(linePath, paint);
        }
    }

    /**
     * Pausing keeps the animator's progress, so startAnimation continues from the same line
     * position; invalidate repaints at once so the line disappears without waiting for an update.
     */
    public void stopAnimation() {
        animating = false;
        if (animator != null) {
            animator.pause();
        }
        invalidate();
    }

    /**
     * Before surfaceChanged the animator is null, so only the flag changes and onDraw starts the
     * animator later.
     */
    public void startAnimation() {
        animating = true;
        if (animator != null) {
            animator.resume();
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The animator is built in surfaceChanged but started here, on the first draw after it
        // exists; a newly built animator reports not started.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
        drawFrame(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView skips onDraw by default; clearing will-not-draw enables it, and the on-top
        // z-order with a transparent format lets views below show through unpainted areas.
        setWillNotDraw(false);
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        animating = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        // Example: a 1080x1920 surface at scale 0.7 gives frameSize 756, offsetX 162 and offsetY
        // 582, which centres the square.
        frameSize = Math.min(width, height) * scale;
        offsetX = (width - frameSize) / 2;
        offsetY = (height - frameSize) / 2;
        // Set up physical size constants
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Set up empty animator to begin animation
        if (animator != null) {
            // An animator from an earlier size change is cancelled so that two animators never
            // drive linePosition at once.
            animator.cancel();
        }
        // Animates linePosition in pixels across the 80% sweep span.
        animator = ValueAnimator.ofFloat(0, (float) (0.80 * frameSize));
        // Duration grows with the frame size in density-independent units: 756 px at density 3
        // gives 756 / 175 / 3 * 1.5 * 1000 = 2160 ms.
        long duration = (long) ((frameSize / 175 / density) * 1.5 * 1000);
        animator.setDuration(duration);
        // A null interpolator makes ValueAnimator use linear timing, so the line moves at constant
        // speed.
        animator.setInterpolator(null);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator v) {
                setLinePosition(ScanLineOverlay.this, (float) v.getAnimatedValue());
                invalidate();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Removing listeners and nulling the field stop updates to this view, and they keep onDraw
        // from restarting anything until surfaceChanged builds a new animator.
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }
}
