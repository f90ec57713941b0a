/*
 * Shows a busy spinner by cycling an ImageView through sixteen drawable frames, with an optional
 * background fill and a centered overlay bitmap. Start schedules a java.util.Timer, and each tick
 * posts an UpdateSpinnerRunnable to a Handler, so every frame change runs on the Handler's thread
 * rather than the timer thread. Stop only raises a flag. The runnable acts on that flag once the
 * minimum display time has passed, cancelling the timer and hiding the view. One ReentrantLock,
 * shared by drawing, frame updates and timer control, keeps the frame index, image list, overlay
 * and timer consistent across those threads.
 */
package com.talbemex.DMSUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrivia.hbconnect.talbemex.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DrawAllocation")
public class DMSSpinnerView extends ImageView {

    public enum MODE {

        CIRCLE_D

    }

    public static int ONE_SECOND_MILLISECS = 1000; // one second

    private ArrayList<Integer> mCircleDImages = new ArrayList<Integer>() {
        private static final long serialVersionUID = 1L;

        {
            add(R.drawable.tail_one);
            add(R.drawable.tail_two);
            add(R.drawable.tail_three);
            add(R.drawable.tail_four);
            add(R.drawable.tail_five);
            add(R.drawable.tail_six);
            add(R.drawable.tail_seven);
            add(R.drawable.tail_eight);
            add(R.drawable.tail_nine);
            add(R.drawable.tail_ten);
            add(R.drawable.tail_eleven);
            add(R.drawable.tail_twelve);
            add(R.drawable.tail_thirteen);
            add(R.drawable.tail_fourteen);
            add(R.drawable.tail_fifteen);
            add(R.drawable.tail_sixteen);
        }
    };

    /**
     * 1000 / 20 gives 50 ms per frame, so the sixteen frames complete one turn in 0.8 seconds.
     */
    private int CIRCLE_D_MILLISECS = ONE_SECOND_MILLISECS / 20;

    /**
     * -1 means stopped; 0 or more is the next frame to show. SetMode and UpdateSpinnerRunnable
     * test for -1 to decide whether the spinner is running.
     */
    private int mSpinnerIndex = -1;
    private int mMillisecs = CIRCLE_D_MILLISECS;
    private ArrayList<Integer> mImages = mCircleDImages;
    /**
     * Must be reentrant: UpdateSpinnerRunnable holds it while calling StopTimer, which locks it
     * again on the same thread.
     */
    private ReentrantLock _lock = new ReentrantLock();

    private Timer mTimer = null;
    /**
     * Bound to the looper of the thread that constructs the view, which is where every frame
     * update then runs.
     */
    private Handler mHandler = new Handler();
    
    private Bitmap mOverlayImage = null;
    
    private int mBackgroundColor = Color.TRANSPARENT;
    /**
     * Alpha from 0 to 255, applied only to the background fill in onDraw.
     */
    private int mBackgroundOpacity = 255;
    
    private long mStartTime = 0;
    private boolean mStopFlag = false;

    public DMSSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DMSSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DMSSpinnerView(Context context) {
        super(context);
    }

    public void SetMode(MODE mode) {
        try {
            // Captured before Stop so that a running spinner restarts with the new timing and
            // frames.
            boolean restart = mSpinnerIndex >= 0;
            Stop();
            _lock.lock();
            switch (mode) {
                case CIRCLE_D:
                    mMillisecs = CIRCLE_D_MILLISECS;
                    mImages = mCircleDImages;
                    break;
            }
            // A view alpha of 1 means fully opaque.
            setAlpha(1);
            _lock.unlock();
            invalidate();
            if (restart) {
                Start();
            }
        } catch (Exception e) {
            DMSDebugLog.Write("DMSSpinnerView.SetMode", e);
        }
    }
    
    public void SetBackgroundColor(int backgroundColor) {
    	mBackgroundColor = backgroundColor;
    }
    
    public void SetBackgroundOpacity(int backgroundOpacity) {
    	mBackgroundOpacity = backgroundOpacity;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(final Canvas canvas) {
        try {
            _lock.lock();
            
        	// A transparent color skips the fill entirely, so mBackgroundOpacity has no effect in
        	// that case.
        	if (mBackgroundColor != Color.TRANSPARENT) {
            	Paint p = new Paint();
            	p.setColor(mBackgroundColor);
            	p.setStyle(Paint.Style.FILL);
            	p.setAlpha(mBackgroundOpacity);
                Rect rect = new Rect(0, 0, getWidth(), getHeight());
            	canvas.drawRect(rect, p);
            }
            
            super.onDraw(canvas);
            if (mOverlayImage != null) {
                int w = mOverlayImage.getWidth();
                int h = mOverlayImage.getHeight();
                if (w > 0 && h > 0) {
                    Rect srcRect = new Rect(0, 0, w, h);
                    // Centers the overlay at its own pixel size, without scaling. For example, a
                    // 50 px wide bitmap on a 200 px canvas gets dx = (200 - 50) / 2 = 75.
                    int dx = (canvas.getWidth() - w) / 2;
                    int dy = (canvas.getHeight() - h) / 2;
                    Rect dstRect = new Rect(dx, dy, dx + w, dy + h);
                    canvas.drawBitmap(mOverlayImage, srcRect, dstRect, null);
                }
            }
            _lock.unlock();
        } catch (Exception e) {
            DMSDebugLog.Write("DMSSpinnerView.onDraw", e);
        }
    }
    
    public void SetOverlayImage(Bitmap image) {
        try {
            _lock.lock();
            mOverlayImage = image;
            _lock.unlock();
            invalidate();
        } catch (Exception e) {
            DMSDebugLog.Write("DMSSpinnerView.SetOverlayImage", e);
        }
    }

    private void TimerTick() {
        UpdateSpinner();
    }

    public void Start() {
        try {
            // Cancels any earlier timer first, so a second Start does not leave two timers
            // ticking.
            StopTimer();

            _lock.lock();
            mStartTime = System.currentTimeMillis();
            mStopFlag = false;
            mSpinnerIndex = 0;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerTick();
                }
            }, mMillisecs, mMillisecs);
            _lock.unlock();
        } catch (Exception e) {
            DMSDebugLog.Write("DMSSpinnerView.Start", e);
        }
    }

    /**
     * Only sets the flag. The timer keeps ticking until UpdateSpinnerRunnable acts on it, so the
     * view can stay visible until the minimum display time has passed.
     */
    public void Stop() {
    	mStopFlag = true;
    }
    
    private void StopTimer() {
        try {
            _lock.lock();
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            // Also marks the spinner as stopped, which makes the runnable hide the view.
            mSpinnerIndex = -1;
            _lock.unlock();
        } catch (Exception e) {
            DMSDebugLog.Write("DMSSpinnerView.StopTimer", e);
        }
    }

    private void UpdateSpinner() {
    	
    	// A zero delay simply queues the runnable on the Handler's thread, because timer ticks
    	// arrive on the Timer's own thread.
    	mHandler.postDelayed(new UpdateSpinnerRunnable(this), 0);
    }
    
    private class UpdateSpinnerRunnable implements Runnable {

    	private DMSSpinnerView mView = null;
    	
    	public UpdateSpinnerRunnable(DMSSpinnerView view) {
    		mView = view;
    	}
    	
		@Override
		public void run() {
	        try {
	            if (mView != null) {
	                _lock.lock();
	                // a stop request takes effect only after the spinner has shown for at least 1.5 seconds
	                if (mStopFlag && System.currentTimeMillis() - mStartTime >= 1500L) {
	                	mStopFlag = false;
	                    StopTimer();
	                }
	                // Covers both a stop applied just above and runnables that were already queued
	                // when the timer was cancelled.
	                if (mSpinnerIndex == -1) {
	                    mView.Hide();
	                } else {
	                    // Wraps after the last frame: once frame 15 is shown the index becomes 16,
	                    // and the next tick resets it to 0.
	                    if (mSpinnerIndex < 0 || mSpinnerIndex >= mImages.size()) {
	                        mSpinnerIndex = 0;
	                    }
	                    int imageId = mImages.get(mSpinnerIndex);
	                    setImageResource(imageId);
	                    mSpinnerIndex = mSpinnerIndex + 1;
	                    mView.Show();
	                    invalidate();
	                }
	                _lock.unlock();
	            }
	        } catch (Exception e) {
	            DMSDebugLog.Write("DMSSpinnerView.UpdateSpinnerRunnable.run", e);
	        }
			
		}
    	
    }

    /**
     * Calls setVisibility only when isShown reports the view hidden, so the call each frame
     * usually does nothing.
     */
    public void Show() {
        if (!isShown()) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the view's layout space while it is hidden.
     */
    public void Hide() {
        if (isShown()) {
            setVisibility(INVISIBLE);
        }
    }
}
