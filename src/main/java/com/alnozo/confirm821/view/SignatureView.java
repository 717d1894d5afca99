/*
 * Records finger strokes into one Path and draws it as black, round-joined, 5-pixel lines.
 * isSigned turns true once any segment is drawn, and clear empties both the path and the flag.
 */
package com.alnozo.confirm821.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent view the finger draws the signature strokes on.
 */
public final class SignatureView extends View {

    /**
     * Set only by a move or a lift, so a bare tap leaves it false.
     */
    public boolean isSigned = false;

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(5f);
    }

    public void clear() {
        mPath.reset();
        isSigned = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts a new subpath without drawing; returning true is needed to receive the
                // MOVE and UP events that follow.
                mPath.moveTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                isSigned = true;
                break;
            // Other actions, such as a cancel, return false and change nothing.
            default:
                return false;
        }
        // Schedules onDraw so the new segment appears.
        invalidate();
        return true;
    }
}
