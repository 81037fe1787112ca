package com.dalmelio.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water filled up to waterLevelRatio of the height, its surface two sine waves: one behind in the
 * first colour, one in front in the second, a quarter wavelength apart so both show. WaveHelper
 * animates the ratios through their setters.
 */
public class WaveView extends View {
    public enum ShapeType {
        CIRCLE
    }

    private ShapeType mShapeType;
    private boolean mShowWave;
    private float mWaveShiftRatio;
    private float mWaterLevelRatio;
    private float mAmplitudeRatio;

    private final Paint mBehindWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFrontWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With CIRCLE the water stays inside the largest circle that fits the view. */
    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        mBehindWavePaint.setColor(behindWaveColor);
        mFrontWavePaint.setColor(frontWaveColor);
        invalidate();
    }

    /** Nothing of the water is drawn until this is true. */
    public void setShowWave(boolean showWave) {
        mShowWave = showWave;
        invalidate();
    }

    /** 0..1: the waves move sideways by this share of a wavelength. */
    public void setWaveShiftRatio(float waveShiftRatio) {
        mWaveShiftRatio = waveShiftRatio;
        invalidate();
    }

    /** 0..1: the share of the height filled from the bottom. */
    public void setWaterLevelRatio(float waterLevelRatio) {
        mWaterLevelRatio = waterLevelRatio;
        invalidate();
    }

    /** The waves' height as a share of the view's height. */
    public void setAmplitudeRatio(float amplitudeRatio) {
        mAmplitudeRatio = amplitudeRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowWave) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        canvas.save();
        if (mShapeType == ShapeType.CIRCLE) {
            mPath.reset();
            mPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
            canvas.clipPath(mPath);
        }
        drawWave(canvas, mBehindWavePaint, width, height, 0.25f);
        drawWave(canvas, mFrontWavePaint, width, height, 0f);
        canvas.restore();
    }

    /** Fills below a sine curve one view wide, shifted by waveShiftRatio plus offset wavelengths. */
    private void drawWave(Canvas canvas, Paint paint, int width, int height, float offset) {
        float level = height * (1 - mWaterLevelRatio);
        float amplitude = height * mAmplitudeRatio;
        double phase = 2 * Math.PI * (mWaveShiftRatio + offset);
        mPath.reset();
        mPath.moveTo(0, height);
        for (int x = 0; x <= width; x++) {
            mPath.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / width + phase));
        }
        mPath.lineTo(width, height);
        mPath.close();
        canvas.drawPath(mPath, paint);
    }
}
