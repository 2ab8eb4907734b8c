/*
 * A View that draws danmaku items from a loaded list, keeping its own clock in step with positions
 * reported by the player. The clock is pausedPosition plus the uptime elapsed since
 * pauseStartTime, scaled by speedFactor. setPosition compares the clock with each report and seeks
 * the data source when the drift is large. A Choreographer frame callback and an endless
 * ValueAnimator form the draw loop. updateDrawState runs that loop only while the view is
 * attached, enabled, playing, not held and loaded. Rendering goes through danmakuContext, whose
 * executor is shut down by release.
 */
package com.github.tvbox.osc.player.danmu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.base.iy;
import androidx.base.lr2;
import androidx.base.ml0;
import androidx.base.oi;
import androidx.base.qy;
import androidx.base.vy;
import androidx.base.xy;
import androidx.base.z0;
import androidx.base.zy;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class TvDanmakuView extends View {

    public final zy danmakuContext;
    public final xy dataSource;
    public ValueAnimator animator;

    /**
     * Added to the elapsed clock to form the danmaku time used to seek the data source and to test
     * items for readiness.
     */
    public long baseOffset = 0L;
    /**
     * Clock anchor: the elapsed position in ms at the last re-anchor. pauseStartTime holds the
     * uptime of that moment.
     */
    public long pausedPosition = 0L;
    public long pauseStartTime = 0L;

    public boolean playing = false;
    public boolean enabled = true;
    public float speedFactor = 1f;
    /**
     * Set by the first setPosition after data loads. Until then the clock has no anchor and onDraw
     * draws nothing.
     */
    public boolean hasData = false;
    /**
     * Tracks whether startDrawing has run without a matching stop, so updateDrawState never starts
     * or stops the loop twice.
     */
    public boolean frameScheduled = false;
    public boolean attached = false;
    public long lastResetTime = 0L;

    /**
     * Set only by suspendDrawing. resumeIfPending restarts the loop only while this is true.
     */
    public boolean needsRestart = false;
    public boolean overlayHold = false;
    public long lastPositionTime = 0L;

    public final lr2 frameCallback = new lr2(this);

    public TvDanmakuView(Context context) {
        super(context);
        this.danmakuContext = new zy(context);
        this.dataSource = new xy(danmakuContext);
        setupAnimator();
    }

    public TvDanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.danmakuContext = new zy(context);
        this.dataSource = new xy(danmakuContext);
        setupAnimator();
    }

    public TvDanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.danmakuContext = new zy(context);
        this.dataSource = new xy(danmakuContext);
        setupAnimator();
    }

    // Stops the frame loop and marks the view to restart once danmaku become due again.
    public static void suspendDrawing(TvDanmakuView view) {
        // needsRestart is set so that resumeIfPending, which setPosition calls, can restart the
        // loop once something is ready to draw.
        xy ds = view.dataSource;
        view.frameScheduled = false;
        view.needsRestart = true;
        view.resetTimeline();
        ValueAnimator animator = view.animator;
        if (animator != null && animator.isStarted()) {
            view.animator.cancel();
        }
        if (iy.a) {
            int index = ds.b;
            if (view.hasData) {
                view.getDanmakuTime();
            }
            ds.c();
        }
    }

    /**
     * Called from every constructor. The animator runs 0 to 1 over 1000 ms indefinitely and is
     * started and cancelled along with the frame loop.
     */
    public final void setupAnimator() {
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
        setBackground(null);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(1000L);
        animator.setInterpolator(new LinearInterpolator());
    }

    public final void startDrawing() {
        // frameScheduled is set before posting, so a nested updateDrawState does not start the
        // loop again.
        frameScheduled = true;
        needsRestart = false;
        resetTimeline();
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public final void stopDrawing() {
        frameScheduled = false;
        needsRestart = false;
        resetTimeline();
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
    }

    public void setData(List<qy> lines) {
        List<qy> output = lines;
        xy ds = dataSource;
        // Both branches reset the same data source fields and call f.a(). A null or empty list
        // leaves the array null, which keeps updateDrawState from running the loop.
        if (output != null && !output.isEmpty()) {
            ds.a = output.toArray(new qy[0]);
            ds.b = 0;
            ds.c = 0;
            ds.e = false;
            ds.d = 0L;
            ds.f.a();
        } else {
            ds.a = null;
            ds.b = 0;
            ds.c = 0;
            ds.e = false;
            ds.d = 0L;
            ds.f.a();
        }
        // hasData is cleared so the next setPosition re-anchors the clock and seeks the new list
        // to that time.
        hasData = false;
        resetTimeline();

        if (iy.a) {
            if (output != null && !output.isEmpty()) {
                long first = output.get(0).a;
                long last = ((qy) ml0.d(1, output)).a;
                output.size();
                iy.f();
            } else {
                iy.f();
            }
        }

        invalidate();
        updateDrawState();
    }

    public void setPosition(long posMs) {
        long now = SystemClock.uptimeMillis();
        this.lastPositionTime = now;

        // First report after loading: anchor the clock at posMs and seek the source to posMs +
        // baseOffset.
        if (!hasData) {
            this.pausedPosition = posMs;
            this.pauseStartTime = now;
            hasData = true;
            long dt = posMs + baseOffset;
            dataSource.b(dt);
            if (iy.a) {
                iy.c();
            }
            resumeIfPending();
            if (!playing) {
                invalidate();
            }
            return;
        }

        // Example at speed 1.0 anchored at 10000 ms: 2500 ms later the clock reads 12500. A report
        // of 12600 gives drift 100, while a report of 15000 gives drift 2500.
        long elapsedTime = getElapsedTime();
        long drift = Math.abs(posMs - elapsedTime);

        if (iy.a) {
            iy.c();
        }

        // Drift over 2000 ms is treated as a jump and reseeks the source. Drift from 81 to 2000 ms
        // only re-anchors the clock. Drift of 80 ms or less leaves the clock alone.
        if (drift > 2000L) {
            this.pausedPosition = posMs;
            this.pauseStartTime = SystemClock.uptimeMillis();
            dataSource.b(posMs + baseOffset);
            resetTimeline();
            resumeIfPending();
            // A paused view has no frame loop, so invalidate is needed to show the new position.
            if (!playing) {
                invalidate();
            }
        } else if (drift > 80L) {
            this.pausedPosition = posMs;
            this.pauseStartTime = SystemClock.uptimeMillis();

            if (iy.a) {
                long elapsedUpdated = SystemClock.uptimeMillis();
                if (drift >= 200L || elapsedUpdated - iy.o >= 120L) {
                    iy.o = elapsedUpdated;
                }
            }
            resumeIfPending();
        } else {
            resumeIfPending();
        }
    }

    public void setPlaying(boolean playing) {
        if (this.playing != playing) {
            // The clock is frozen at its value under the old state before the flag flips, so
            // toggling play does not make time jump.
            if (hasData) {
                pausedPosition = getElapsedTime();
                pauseStartTime = SystemClock.uptimeMillis();
            }

            this.playing = playing;
            resetTimeline();
            needsRestart = false;

            if (iy.a) {
            }

            updateDrawState();

            if (!playing) {
                invalidate();
            }
        }
    }

    public void setSpeedFactor(float speedFactor) {
        // Values below 0.1, including zero and negatives, become 0.1, so a playing clock always
        // advances.
        float clampedSpeed = Math.max(0.1f, speedFactor);

        if (iy.a) {
            float oldSpeed = this.speedFactor;
            if (iy.a && oldSpeed != clampedSpeed) {
                iy.z = clampedSpeed;
                iy.e(oldSpeed);
                iy.e(clampedSpeed);
            }
        }

        // Re-anchor at the old speed before storing the new one. For example, 4000 ms already
        // played at 2x is banked as 8000 ms before the rate changes.
        if (hasData) {
            pausedPosition = getElapsedTime();
            pauseStartTime = SystemClock.uptimeMillis();
        }

        this.speedFactor = clampedSpeed;
    }

    public void setOverlayHold(boolean hold) {
        if (overlayHold == hold) {
            return;
        }

        overlayHold = hold;

        if (iy.a) {
            if (hold) {
            }
        }

        // Holding calls danmakuContext.a(). Releasing seeks the source to the current danmaku
        // time, because the clock kept running while drawing was held.
        if (hold) {
            danmakuContext.a();
        } else {
            if (hasData) {
                long dt = getDanmakuTime();
                dataSource.b(dt);
                resetTimeline();
            }
        }

        updateDrawState();
        invalidate();
    }

    public final void clearDanmaku() {
        dataSource.a = null;
        dataSource.b = 0;
        dataSource.c = 0;
        dataSource.e = false;
        dataSource.f.a();

        // With hasData false, onDraw returns early, so the invalidate below leaves the view blank.
        hasData = false;
        resetTimeline();
        invalidate();
    }

    public final void release() {
        stopDrawing();
        xy ds = dataSource;
        ds.a = null;
        ds.b = 0;
        ds.c = 0;
        ds.e = false;
        ds.f.a();

        zy dc = danmakuContext;
        // dc.B is what onDraw checks to return at once after release. The executor is shut down
        // and dropped.
        dc.B = true;
        dc.a();
        dc.f.b();
        ((ArrayDeque) dc.g.b).clear();
        ExecutorService service = dc.A;
        if (service != null) {
            service.shutdownNow();
            dc.A = null;
        }
        hasData = false;
    }

    public final long getElapsedTime() {
        // Paused, the clock stands at pausedPosition. Playing, for example with pausedPosition
        // 10000, 2000 ms of uptime since pauseStartTime and speed 1.5, it reads 10000 + 3000 =
        // 13000.
        long elapsed = pausedPosition;
        if (playing) {
            long now = SystemClock.uptimeMillis();
            long diff = now - pauseStartTime;
            elapsed = pausedPosition + (long) (diff * speedFactor);
        }
        return elapsed;
    }

    public final long getDanmakuTime() {
        return getElapsedTime() + baseOffset;
    }

    public final boolean isNextReady() {
        if (!hasData) {
            return false;
        }

        // Checks the item at index ds.b of ds.a. It is ready if its time is negative or at most
        // 1200 ms past the danmaku time; for example, time 14000 against 13000 is ready, since
        // 14000 ≤ 14200. An index past the end or a null slot gives false.
        long dt = getDanmakuTime();
        xy ds = dataSource;

        qy[] arr = ds.a;
        if (arr != null) {
            int idx = ds.b;
            if (idx < arr.length) {
                qy d = arr[idx];
                if (d != null) {
                    long showAt = d.a;
                    if (showAt < 0 || showAt <= dt + 1200L) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public final void updateDrawState() {
        // All five conditions must hold for the loop to run. Losing any one of them stops it.
        boolean needsDraw = attached && enabled && playing && !overlayHold && dataSource.a != null;

        if (needsDraw && !frameScheduled) {
            startDrawing();
        } else if (!needsDraw && frameScheduled) {
            stopDrawing();
        }
    }

    public final void resetTimeline() {
        lastResetTime = 0L;
        boolean isDebug = iy.a;
        if (isDebug) {
            if (isDebug) {
                iy.A = 2;
            }
        }
    }

    public final void resumeIfPending() {
        if (!needsRestart) {
            return;
        }

        // A suspended loop restarts only when drawing is otherwise allowed and either
        // danmakuContext.d() is positive or the next item is ready.
        if (!attached || !enabled || !playing || overlayHold) {
            return;
        }

        if (dataSource.a == null) {
            return;
        }

        if (danmakuContext.d() > 0 || isNextReady()) {
            needsRestart = false;

            if (iy.a) {
                if (hasData) {
                    getDanmakuTime();
                }
                dataSource.c();
                danmakuContext.d();
            }

            if (!frameScheduled) {
                startDrawing();
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // attached must be set before updateDrawState, which requires it.
        attached = true;
        updateDrawState();
    }

    @Override
    public final void onDetachedFromWindow() {
        attached = false;
        // The loop is stopped before detaching, so no frame callback runs for a detached view.
        stopDrawing();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        zy dc = danmakuContext;
        int oldViewW = dc.w;
        int oldViewH = dc.x;

        // Only a real size change is pushed to dc.w and dc.x, clamped to at least 0, followed by
        // g() and i().
        if (w != oldViewW || h != oldViewH) {
            oldViewW = dc.w;
            oldViewH = dc.x;
            dc.w = Math.max(0, w);
            dc.x = Math.max(0, h);
            dc.g();
            dc.i();

            // With a nonzero previous size, a height change over 12% calls dc.a(); for example,
            // 1080 to 900 is 180/1080 ≈ 0.167. Otherwise a width change scales dc.i and dc.j by
            // new/old width, such as 1920 to 1280 giving 0.667. Each item in dc.k and dc.l then
            // has c recomputed from its context's b or c rect width.
            if (oldViewW > 0 && oldViewH > 0) {
                if (oldViewH > 0 && dc.x > 0 && (float) Math.abs(dc.x - oldViewH) / oldViewH > 0.12f) {
                    if (iy.a) {
                        dc.d();
                        iy.a();
                    }
                    dc.a();
                } else {
                    if (oldViewW > 0 && dc.w > 0 && oldViewW != dc.w) {
                        float scaleRatio = (float) dc.w / oldViewW;
                        if (iy.a) {
                            dc.d();
                            iy.a();
                        }
                        dc.i.n(scaleRatio);
                        dc.j.n(scaleRatio);
                    }

                    oi scrollItemList = dc.k;
                    float viewWidthDp = ((zy) scrollItemList.a).b.width();
                    Iterator it1 = ((LinkedList) scrollItemList.c).iterator();
                    while (it1.hasNext()) {
                        vy item1 = (vy) it1.next();
                        item1.c = z0.d(viewWidthDp, item1);
                    }

                    oi topItemList = dc.l;
                    float widthDp = ((zy) topItemList.a).c.width();
                    Iterator it2 = ((LinkedList) topItemList.c).iterator();
                    while (it2.hasNext()) {
                        vy item2 = (vy) it2.next();
                        item2.c = z0.d(widthDp, item2);
                    }
                }
            } else {
                if (iy.a) {
                    iy.a();
                }
            }
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Nothing is drawn while disabled or before the first setPosition anchors the clock.
        if (!enabled || !hasData) {
            return;
        }

        boolean isDebug = iy.a;
        if (isDebug) {
            danmakuContext.d();
        }

        zy dc = danmakuContext;
        if (dc.B) {
            return;
        }

        // dc.m is treated as a 0–1 fraction and turned into a 0–255 paint alpha; for example, 0.5
        // gives 127.
        int alpha = (int) (dc.m * 255.0f);
        dc.h.setAlpha(alpha);

        // dc.i and dc.j draw first, then each item in dc.k and dc.l through the context's b
        // method, so items in later lists paint over earlier output.
        dc.i.j(canvas);
        dc.j.j(canvas);

        oi scrollItemList = dc.k;
        LinkedList scrollItems = (LinkedList) scrollItemList.c;
        Iterator iterator = scrollItems.iterator();
        while (iterator.hasNext()) {
            vy item = (vy) iterator.next();
            zy danmakuCtx = (zy) scrollItemList.a;
            danmakuCtx.b(canvas, item);
        }

        oi centerItemList = dc.l;
        LinkedList centerItems = (LinkedList) centerItemList.c;
        Iterator iterator2 = centerItems.iterator();
        while (iterator2.hasNext()) {
            vy item = (vy) iterator2.next();
            zy danmakuCtx = (zy) centerItemList.a;
            danmakuCtx.b(canvas, item);
        }
    }
}
