// A small stand-in for WaveView (com.gelitenight.waveview.library), which is not served here: two
// sine waves (behind and front colour) filled down to the bottom of the view. The ratios are set
// by the app's ObjectAnimators through the public setters, by name.
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    public enum ShapeType { SQUARE }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Both colours start at 0, fully transparent, until setWaveColor is called, unlike the
     * library, which starts with translucent white waves.
     */
    private int behindColor, frontColor;
    private boolean showWave;
    private float waveShiftRatio, amplitudeRatio = 0.05f, waterLevelRatio = 0.5f;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // SQUARE, the only shape called, is the view's rectangle, which the waves always fill.
    public void setShapeType(ShapeType shapeType) {
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behindColor = behindWaveColor;
        frontColor = frontWaveColor;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showWave || getWidth() == 0) return;
        drawWave(canvas, behindColor, waveShiftRatio + 0.25f);
        drawWave(canvas, frontColor, waveShiftRatio);
    }

    // One wave length spans the width; the shift ratio moves it by that fraction of a length.
    private void drawWave(Canvas canvas, int color, float shift) {
        int width = getWidth(), height = getHeight();
        float level = height * (1 - waterLevelRatio), amplitude = height * amplitudeRatio;
        path.rewind();
        path.moveTo(0, height);
        for (int x = 0; x <= width; x++) {
            path.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * ((float) x / width + shift)));
        }
        path.lineTo(width, height);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
