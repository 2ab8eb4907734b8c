/*
 * Draws timed danmaku on an Android view and keeps its own estimate of the media position between
 * reports from the player. That estimate is basePosition plus elapsed uptime scaled by
 * speedFactor, counted only while playing and advancing. setPosition, setPlaying and
 * setSpeedFactor rebase it before changing state, so time already played is kept. A Choreographer
 * frame callback is posted only while the view is attached, visible and playing and holds data,
 * and it is removed otherwise. release tears down the renderer and its executor; after that,
 * setData, reset, setPlaying, setPosition and setSpeedFactor return at once.
 */
package com.github.tvbox.osc.player.danmaku;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.Display;
import android.view.View;

import androidx.base.fi_2;
import androidx.base.fy;
import androidx.base.jy;
import androidx.base.my;
import androidx.base.rx;
import androidx.base.s0;
import androidx.base.sr2;
import androidx.base.zx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class TvDanmakuView extends View {
    public final my renderer;
    public final jy dataSource;

    /**
     * Added to the clock position whenever it is passed to dataSource or compared with item times;
     * basePosition itself never includes it.
     */
    public long timeOffset = 0;
    /**
     * basePosition is the media position at baseUptime. For example, a base of 10000 read 500 ms
     * later at speed 1.5 gives 10750.
     */
    public long basePosition = 0;
    public long baseUptime = 0;
    public boolean playing = false;
    public boolean visible = true;
    public boolean attached = false;
    public float speedFactor = 1.0f;

    public boolean started = false;
    public boolean frameScheduled = false;
    public boolean drawPending = false;
    public long frameTime = 0;
    public long lastPositionUptime = 0;
    /**
     * Long.MIN_VALUE marks that no position sample has been taken yet, and setPosition checks for
     * exactly this value.
     */
    public long lastPosition = Long.MIN_VALUE;
    public long lastChangeUptime = 0;
    /**
     * Cleared when reports stop moving for 1.5 s after a jump, which freezes currentPosition until
     * the reports move again.
     */
    public boolean advancing = true;
    public boolean seeking = false;
    /**
     * Defaults to about 16.67 ms, or 60 Hz, until updateFrameInterval reads the display.
     */
    public float frameIntervalMs = 1000f / 60f;

    /**
     * One-way flag: nothing in this class sets it back to false.
     */
    public boolean released;

    public final sr2 frameCallback;

    public TvDanmakuView(Context context) {
        super(context);
        this.frameCallback = new sr2(this);
        renderer = new my(context);
        dataSource = new jy(renderer);
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
    }

    // 清空弹幕数据并重置运行状态
    public final void reset() {
        // Clears the same dataSource fields as setData, except d, and leaves started false, so the
        // next setPosition restarts playback from that position.
        if (released) return;
        dataSource.a = null;
        dataSource.b = 0;
        dataSource.c = 0;
        dataSource.e = false;
        dataSource.f.clear();
        dataSource.g.a();
        started = false;
        advancing = true;
        seeking = false;
        lastPositionUptime = 0;
        lastPosition = Long.MIN_VALUE;
        lastChangeUptime = 0;
        frameTime = 0;
        // With dataSource.a now null, the condition in updateFrameCallback is false, so any posted
        // callback is removed.
        updateFrameCallback();
        invalidate();
    }

    public final long currentPosition() {
        long p = basePosition;
        if (playing && advancing) {
            // Elapsed time stops counting while paused or frozen, so the returned value stays at
            // basePosition.
            p += (long) ((SystemClock.uptimeMillis() - baseUptime) * speedFactor);
        }
        return p;
    }

    public final void updateFrameInterval() {
        float fps = 60f;
        Display d = getDisplay();
        if (d != null) {
            float r = d.getRefreshRate();
            // Rates outside 20 to 240 Hz keep the 60 Hz default. A 50 Hz display gives 20 ms, and
            // a reported 0 gives 16.67 ms.
            if (!(r < 20f) && !(r > 240f)) fps = r;
        }
        frameIntervalMs = 1000f / fps;
    }

    public final void release() {
        if (released) return;
        frameScheduled = false;
        drawPending = false;
        frameTime = 0;
        // The callback is removed before released is set, so no posted frame can run after
        // teardown.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        released = true;
        dataSource.a = null;
        dataSource.b = 0;
        dataSource.c = 0;
        dataSource.e = false;
        dataSource.f.clear();
        dataSource.g.a();
        // Setting renderer.y makes onDraw return before drawing anything.
        renderer.y = true;
        renderer.a();
        renderer.f.b();
        ((ArrayDeque) renderer.g.b).clear();
        ThreadPoolExecutor executor = renderer.w;
        if (executor != null) {
            // shutdownNow interrupts running tasks, and nulling the field keeps it from being shut
            // down twice.
            executor.shutdownNow();
            renderer.w = null;
        }
        started = false;
    }

    // 队列为空时，看下一条弹幕是否在 1.2 秒内出现
    public final boolean hasUpcomingDanmaku() {
        if (!started) return false;
        long rt = currentPosition() + timeOffset;
        if (dataSource.f.isEmpty()) {
            zx[] items = dataSource.a;
            if (items == null) return false;
            int index = dataSource.b;
            if (index >= items.length) return false;
            zx next = items[index];
            if (next == null) return false;
            // With rt at 5000, an item at 6300 is past the 6200 window and returns false, while
            // one at 6100 returns true. A negative item time always counts as upcoming.
            if (next.a >= 0 && next.a > rt + 1200) return false;
        }
        // A non-empty dataSource.f always counts as having work, without looking at any item
        // times.
        return true;
    }

    public final void updateFrameCallback() {
        boolean should = attached && visible && playing && dataSource.a != null;
        // frameScheduled stops a second post of the same callback, and frameTime is zeroed so the
        // next frame starts fresh timing.
        if (should && !frameScheduled) {
            frameScheduled = true;
            drawPending = false;
            frameTime = 0;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        } else if (!should && frameScheduled) {
            frameScheduled = false;
            drawPending = false;
            frameTime = 0;
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
    }

    public final void tryPostFrame() {
        // Acts only when drawPending is set. It then clears the flag and lets updateFrameCallback
        // post again if renderer.e() is positive or an item is due within 1.2 s.
        if (drawPending && attached && visible && playing && dataSource.a != null
                && (renderer.e() > 0 || hasUpcomingDanmaku())) {
            drawPending = false;
            updateFrameCallback();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateFrameInterval();
        updateFrameCallback();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The flag is cleared before super so updateFrameCallback removes the callback while the
        // view is still attached.
        attached = false;
        updateFrameCallback();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first setPosition sets started.
        if (released || !visible || !started) return;
        if (renderer.y) return;
        // renderer.m is scaled by 255 and truncated, so 0.6 gives an alpha of 153.
        int a = (int) (renderer.m * 255);
        renderer.h.setAlpha(a);
        renderer.i.h(canvas);
        renderer.j.h(canvas);

        // Items in renderer.k.c are drawn first, so items in renderer.l.c are painted over them.
        for (fy it : (ArrayList<fy>) renderer.k.c)
            ((my) renderer.k.a).b(canvas, it);
        for (fy it : (ArrayList<fy>) renderer.l.c)
            ((my) renderer.l.a).b(canvas, it);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs even after release, since it only reads the display.
        updateFrameInterval();
        if (released) return;
        // Read before the resize, so a viewport that only now becomes usable can trigger a
        // reposition below.
        boolean viewportVisible = renderer.c();
        int oldViewportWidth = renderer.u;
        int oldViewportHeight = renderer.v;
        boolean rebuildTracks = false;
        if (w != oldViewportWidth || h != oldViewportHeight) {
            renderer.u = Math.max(0, w);
            renderer.v = Math.max(0, h);
            renderer.h();
            renderer.j();
            // The first layout, when the old size was zero, only stores the size and skips
            // rebuilding and rescaling.
            if (oldViewportWidth > 0 && oldViewportHeight > 0) {
                int newHeight = renderer.v;
                if (oldViewportHeight > 0 && newHeight > 0
                        && (float) Math.abs(newHeight - oldViewportHeight) / oldViewportHeight > 0.12f) {
                    if (rx.a) renderer.e();
                    renderer.a();
                    rebuildTracks = true;
                } else {
                    if (oldViewportWidth > 0 && renderer.u > 0 && oldViewportWidth != renderer.u) {
                        // Going from 1280 to 1920 wide gives a ratio of 1.5.
                        float ratio = (float) renderer.u / oldViewportWidth;
                        if (rx.a) renderer.e();
                        renderer.i.l(ratio);
                        renderer.j.l(ratio);
                    }
                    fi_2 scroll = renderer.k;
                    float vpScroll = ((my) scroll.a).b.width();
                    // Each item's c is recomputed with s0.d against the new viewport width.
                    for (fy it : (ArrayList<fy>) scroll.c)
                        it.c = s0.d(vpScroll, it);
                    fi_2 fixed = renderer.l;
                    float vpFixed = ((my) fixed.a).c.width();
                    for (fy it : (ArrayList<fy>) fixed.c)
                        it.c = s0.d(vpFixed, it);
                }
            }
        }

        // dataSource is repositioned to the current clock only when tracks were rebuilt or the
        // viewport was unusable before this resize.
        if (started && renderer.c() && (rebuildTracks || !viewportVisible)) {
            long rt = currentPosition() + timeOffset;
            dataSource.b(rt);
        }

        tryPostFrame();
        invalidate();
    }

    // ===== public API =====

    // 替换弹幕数据并重置运行状态
    public void setData(List<zx> data) {
        if (released) return;
        // An empty list is treated like null and leaves no data, so no frame callback is posted.
        zx[] arr = (data == null || data.isEmpty()) ? null : data.toArray(new zx[0]);
        dataSource.a = arr;
        dataSource.b = 0;
        dataSource.c = 0;
        dataSource.e = false;
        dataSource.d = 0L;
        dataSource.f.clear();
        dataSource.g.a();
        started = false;
        advancing = true;
        seeking = false;
        lastPositionUptime = 0;
        lastPosition = Long.MIN_VALUE;
        lastChangeUptime = 0;
        frameTime = 0;
        updateFrameCallback();
        invalidate();
    }

    /** 播放/暂停切换 */
    public void setPlaying(boolean p) {
        if (released) return;
        if (playing == p) return;
        // Rebasing first keeps the time played so far. Pausing at 500 ms past a base of 10000
        // stores 10500.
        if (started) {
            basePosition = currentPosition();
            baseUptime = SystemClock.uptimeMillis();
        }
        playing = p;
        drawPending = false;
        updateFrameCallback();
        // Only a pause triggers a redraw here; resuming relies on the frame callback.
        if (!p) invalidate();
    }

    /**
     * 播放位置更新
     */
    public void setPosition(long pos) {
        if (released) return;
        long now = SystemClock.uptimeMillis();
        long previousPosition = lastPosition;
        // Samples closer than 40 ms to the last accepted one skip stall tracking but still reach
        // the sync logic below.
        if (lastPositionUptime <= 0 || now - lastPositionUptime >= 40) {
            lastPositionUptime = now;
            if (lastPosition == Long.MIN_VALUE) {
                lastPosition = pos;
                lastChangeUptime = now;
                advancing = true;
            } else {
                boolean wasAdvancing = advancing;
                // A move of 5 ms or more counts as progress, and if the clock was frozen it
                // restarts from this exact report.
                if (pos - lastPosition >= 5) {
                    lastPosition = pos;
                    lastChangeUptime = now;
                    seeking = true;
                    if (!wasAdvancing) {
                        basePosition = pos;
                        baseUptime = now;
                    }
                    advancing = true;
                } else if (seeking && wasAdvancing && now - lastChangeUptime >= 1500) {
                    long cp = basePosition;
                    if (playing) cp += (long) ((now - baseUptime) * speedFactor);
                    basePosition = cp;
                    baseUptime = now;
                    advancing = false;
                }
            }
        }

        if (!started) { // 首发：直接开播
            basePosition = pos;
            baseUptime = now;
            started = true;
            advancing = true;
            seeking = false;
            lastPosition = pos;
            lastChangeUptime = now;
            // The offset is applied only on the dataSource side, so basePosition stays in player
            // time.
            dataSource.b(pos + timeOffset);
            tryPostFrame();
            invalidate();
            return;
        }
        long rw = currentPosition();
        long diff = pos - rw;
        long d = Math.abs(diff);
        // With the clock at 60000, a report of 63500 differs by 3500, so the clock is rebased and
        // dataSource is moved to the new time.
        if (d > 2000L) { // 选集 seek
            basePosition = pos;
            baseUptime = now;
            advancing = true;
            seeking = false;
            lastPosition = pos;
            lastChangeUptime = now;
            dataSource.b(pos + timeOffset);
            tryPostFrame();
            invalidate();
            return;
        }
        // Between 80 ms and 2 s only the clock is rebased, and only forward (pos at or ahead of
        // the clock, or more than 5 ms past the previous sample), so a slightly late report cannot
        // pull danmaku backwards; 80 ms or less is left alone.
        if (d > 80L) { // 抖动/到位校正，不断开弹幕
            // For example, with the clock at 10000, a report of 9850 and a previous sample of
            // 9840, 9850 is above 9845, so the clock rebases.
            if (pos >= rw || pos > previousPosition + 5) {
                basePosition = pos;
                baseUptime = now;
            }
            tryPostFrame();
            return;
        }
        // A gap of 80 ms or less leaves the clock running unchanged.
        tryPostFrame(); // 正常推进
    }

    /** 倍速切换 */
    public void setSpeedFactor(float f) {
        if (released) return;
        if (started) {
            basePosition = currentPosition();
            baseUptime = SystemClock.uptimeMillis();
        }
        // Speeds of 0 or below are clamped to 0.1, so the clock never stops or runs backwards
        // because of speed.
        speedFactor = Math.max(0.1f, f);
    }

    /**
     * Sets up the same frame callback, renderer and dataSource as the single-argument constructor.
     */
    public TvDanmakuView(Context context, AttributeSet set) {
        super(context, set);
        this.frameCallback = new sr2(this);
        renderer = new my(context);
        dataSource = new jy(renderer);
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
    }

    public TvDanmakuView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        this.frameCallback = new sr2(this);
        renderer = new my(context);
        dataSource = new jy(renderer);
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
    }
}
