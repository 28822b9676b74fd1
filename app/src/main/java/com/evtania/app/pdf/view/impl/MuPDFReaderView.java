/*
 * Page reader view that routes touch gestures according to an interaction mode (viewing,
 * selecting, drawing) and the comment tool type set in PDFConstants. In viewing mode, scrolls and
 * flings go to the base reader; taps are first offered to the page, then tested against links, and
 * otherwise turn pages near the edges. In selecting mode, scroll gestures become text selection.
 * In drawing mode, down/move/up events are filtered by a small movement tolerance and forwarded to
 * the displayed page as a stroke. When a tool that does not draw moves during drawing, the view
 * saves the stroke and switches to viewing for a temporary scroll, then switches back to drawing
 * on lift, and reports each automatic switch to an optional listener.
 */
package com.evtania.app.pdf.view.impl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.evtania.app.office.support.pdf.params.PDFCommentType;
import com.evtania.app.pdf.PDFConstants;
import com.evtania.app.pdf.core.Hit;
import com.evtania.app.pdf.core.LinkInfo;
import com.evtania.app.pdf.core.LinkInfoExternal;
import com.evtania.app.pdf.core.LinkInfoInternal;
import com.evtania.app.pdf.core.LinkInfoRemote;
import com.evtania.app.pdf.core.LinkInfoVisitor;
import com.evtania.app.pdf.task.SearchTaskResult;
import com.evtania.app.pdf.utils.InkMode;
import com.evtania.app.pdf.utils.OnViewModeChangedRunnable;
import com.evtania.app.pdf.view.MuPDFView;
import com.evtania.app.pdf.view.PageView;
import com.evtania.app.pdf.view.ReaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MuPDFReaderView extends ReaderView {
    /**
     * When true, each page highlights its links and taps are tested against them; setLinksEnabled
     * re-runs child setup so pages pick up changes.
     */
    private boolean mLinksEnabled = false;
    private final Context mContext;
    /**
     * Starts in Viewing and decides how scroll, fling, tap and touch events are handled.
     */
    private Mode mMode = Mode.Viewing;
    /**
     * Set when a pinch starts and cleared by determineTapAbility on the next ACTION_DOWN; while
     * set, taps are not hit-tested and scrolls do not call onDocMotion.
     */
    private boolean tapDisabled = false;
    /**
     * Width in pixels of the edge bands where a tap turns the page; fixed once in setup.
     */
    private int tapPageMargin;
    /**
     * Eraser batching state for itrErasePoint: a counter of move events and the points gathered
     * since the last purge.
     */
    private int stepsToClear = 0;
    private List<PointF> pointsToClear = new ArrayList<PointF>();
    /**
     * True while a drawing session has been switched to Viewing so another tool can scroll;
     * cleared on the lift that ends that scroll.
     */
    private AtomicBoolean tmpScrollEnabled = new AtomicBoolean(false);
    /**
     * Optional listener, may be null; called with the previous and new mode after each automatic
     * mode switch in onTouchEvent and tmpEnablePageScroll.
     */
    private OnViewModeChangedRunnable runOnViewModeChanged = null;


    public MuPDFReaderView(Context context) {
        super(context);
        mContext = context;
        // setup reads mContext, so it must run after the assignment above.
        setup();
    }

    public MuPDFReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    /**
     * ANDing the raw action with its masked form leaves just the masked code, because
     * pointer-index bits lie above the low byte; so only ACTION_DOWN gives 0. Example: ACTION_DOWN
     * 0 & 0 = 0 clears the flag, ACTION_MOVE 2 & 2 = 2 leaves it.
     */
    private void determineTapAbility(MotionEvent ev) {
        if ((ev.getAction() & ev.getActionMasked()) == 0) {
            tapDisabled = false;
        }
    }

    /**
     * Acts only in Drawing mode and switches on the raw action, so only plain down, move and up
     * are forwarded; secondary-pointer and cancel events are ignored.
     */
    private void itrDrawPoint(MotionEvent ev, float pressure) {
        if (mMode == Mode.Drawing) {
            float x = ev.getX();
            float y = ev.getY();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up(x, y);
                    break;
            }
        }
    }

    /**
     * Every event adds its point, and a down adds it twice. Points are purged from the page in
     * batches: down sets the counter to 1, two moves take it to 3, the third move purges five
     * points and resets; after that each fourth move purges, and a lift purges the rest.
     */
    private void itrErasePoint(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        pointsToClear.add(new PointF(x, y));

        MuPDFView mdv = (MuPDFView) getDisplayedView();

        if (mdv != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stepsToClear++;
                    pointsToClear.add(new PointF(x, y));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (stepsToClear < 3) {
                        stepsToClear++;
                    } else {
                        mdv.purgeDrawings(pointsToClear);
                        stepsToClear = 0;
                        pointsToClear.clear();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mdv.purgeDrawings(pointsToClear);
                    stepsToClear = 0;
                    pointsToClear.clear();
                    break;
            }
        }

        // Keeps the shared last-point fields in step, as the drawing path does.
        mX = x;
        mY = y;
    }

    /**
     * Called for each page view the base reader sets up; search boxes are shown only on the page
     * that holds the current search result.
     */
    @Override
    protected void onChildSetup(int i, View v) {
        if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber == i)
            ((MuPDFView) v).setSearchBoxes(SearchTaskResult.get().searchBoxes);
        else
            ((MuPDFView) v).setSearchBoxes(null);

        ((MuPDFView) v).setLinkHighlighting(mLinksEnabled);

        ((MuPDFView) v).setChangeReporter(new Runnable() {
            public void run() {
                applyToChildren(new ReaderView.ViewMapper() {
                    public void applyToView(View view) {
                        ((MuPDFView) view).update();
                    }
                });
            }
        });
    }

    /**
     * Hook called on document scrolling in viewing mode; empty here for subclasses to fill in.
     */
    protected void onDocMotion() {
    }

    /**
     * Hook that receives the non-null result of the page's own click handling.
     */
    protected void onHit(Hit item) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    /**
     * Only Viewing mode lets a fling move pages; the other modes consume it so the page stays put
     * while selecting or drawing.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (mMode) {
            case Viewing:
                return super.onFling(e1, e2, velocityX, velocityY);
            case Selecting:
            case Drawing:
            default:
                return true;
        }
    }

    /**
     * Returning false keeps the current page in place.
     */
    @Override
    protected boolean onMoveOffChild(int v) {
        View view = getView(v);
        if (view != null) {

            // Keep the current page while a temporary scroll has unsaved drawings
            if (isTempScrollEnabled() && ((MuPDFPageView) view).hasUnsavedDrawings()) {
                return false;
            }

            ((MuPDFPageView) view).deselectAnnotation();
        }
        return true;
    }

    @Override
    protected void onMoveToChild(int v, int i) {
        // Leaving the page that holds the search result drops the result, and the children are set
        // up again so their highlight boxes are cleared.
        if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber != i) {
            SearchTaskResult.set(null);
            resetupChildren();
        }
    }

    @Override
    protected void onNotInUse(View v) {
        ((MuPDFView) v).releaseResources();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        // Ignore taps until the next touch begins
        tapDisabled = true;
        return super.onScaleBegin(d);
    }

    @Override
    protected void onScaleChild(View v, Float scale) {
        ((MuPDFView) v).setScale(scale);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
        // A drawing cache built at the old scale is rebuilt for the displayed page once the pinch
        // ends.
        super.onScaleEnd(d);

        final MuPDFPageView pageView = (MuPDFPageView) this.getDisplayedView();
        pageView.rebuildSimDrawingCache();
    }

    /**
     * Selecting mode spans the selection from where the gesture began (e1) to the current point
     * (e2); Drawing consumes the scroll so the page does not move under the pen.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        MuPDFView pageView = (MuPDFView) getDisplayedView();
        switch (mMode) {
            case Viewing:
                if (!tapDisabled)
                    onDocMotion();
                return super.onScroll(e1, e2, distanceX, distanceY);

            case Selecting:
                if (pageView != null) {
                    pageView.selectText(e1.getX(), e1.getY(), e2.getX(), e2.getY());
                }
                return true;

            case Drawing:
            default:
                return true;
        }
    }

    @Override
    protected void onSettle(View v) {
        // When the layout has settled ask the page to render
        // in HQ
        ((MuPDFView) v).updateHq(false);
    }

    /**
     * Steps run in order: the page's own click handling, then links (only when enabled), then edge
     * bands, then the central-area hook. The base handler runs at the end in every case.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean hitPassClickEvent = false;

        if (mMode == Mode.Viewing && !tapDisabled) {
            MuPDFView pageView = (MuPDFView) getDisplayedView();
            Hit passClickResult = null;
            if (pageView != null) {
                passClickResult = pageView.passClickEvent(e.getX(), e.getY());
            }
            // With no displayed page the result stays null, which differs from Hit.Nothing, so the
            // link and edge checks are skipped too.
            hitPassClickEvent = passClickResult != Hit.Nothing;
            if (passClickResult != null) {
                onHit(passClickResult);
            }
            if (!hitPassClickEvent) {
                LinkInfo link = null;
                if (mLinksEnabled && pageView != null)
                    link = pageView.hitLink(e.getX(), e.getY());
                // Bands are checked left, right, top, bottom. Example: width 1080 and margin 216
                // give x = 100 going back and x = 900 (over 864) going forward.
                if (link == null) {
                    if (e.getX() < tapPageMargin) {
                        super.smartMoveBackwards();
                    } else if (e.getX() > super.getWidth() - tapPageMargin) {
                        super.smartMoveForwards();
                    } else if (e.getY() < tapPageMargin) {
                        super.smartMoveBackwards();
                    } else if (e.getY() > super.getHeight() - tapPageMargin) {
                        super.smartMoveForwards();
                    } else {
                        onTapMainDocArea();
                    }
                } else {
                    // Internal links jump to the target page, external ones open a viewing intent,
                    // and remote ones do nothing.
                    link.acceptVisitor(new LinkInfoVisitor() {
                        @Override
                        public void visitInternal(LinkInfoInternal li) {
                            // Clicked on an internal (GoTo) link
                            setDisplayedViewIndex(li.pageNumber);
                        }

                        @Override
                        public void visitExternal(LinkInfoExternal li) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(li.url));
                            try {
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // No installed app handles this link
                            }
                        }

                        @Override
                        public void visitRemote(LinkInfoRemote li) {
                        }
                    });
                }
            }
        }

        return super.onSingleTapUp(e);
    }

    protected void onTapMainDocArea() {
    }

    /**
     * Read-only documents get only base handling. The DEFAULT tool type draws when in Drawing mode
     * and still passes every event to the base reader. The other tool types go through the
     * tool-specific routing below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PDFConstants piv = PDFConstants.getInstance();
        if (piv.isReadOnly()) {
            return super.onTouchEvent(event);
        } else if (PDFCommentType.DEFAULT == piv.getCommentType()) {
            itrDrawPoint(event, 1.0f);
            determineTapAbility(event);
            return super.onTouchEvent(event);
        }

        // During a temporary scroll pinch zoom is disabled, so that scroll can only pan.
        if (tmpScrollEnabled.get() && mMode == Mode.Viewing) {
            disableScale();
        }

        // A temporary page scroll ends here: switch back to drawing mode
        if (tmpScrollEnabled.get() && event.getAction() == MotionEvent.ACTION_UP) {
            tmpScrollEnabled.set(false);
            // Captures the current constant before setMode replaces it, so the listener gets the
            // previous mode.
            Mode fromMode = Mode.valueOf(mMode.name());
            setMode(Mode.Drawing);
            /*
             * 执行模式切换完毕之后的回调函数
             */
            if (null != this.runOnViewModeChanged) {
                this.runOnViewModeChanged.run(fromMode, Mode.Drawing);
            }
            disableScale();
            determineTapAbility(event);
            return super.onTouchEvent(event);
        } else {
            // Tool type and pressure come from the pointer that caused this event.
            boolean isFinger = event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_FINGER;
            boolean isStylus = event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS;
            boolean isErase = event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER;
            float pressure = event.getPressure(event.getActionIndex());
            boolean usePen = piv.getCommentType() == PDFCommentType.USE_PEN;
            // In pen mode, a stylus or eraser touching while viewing switches to drawing; this
            // event is only used to switch and is consumed by the final return true, not drawn.
            if (mMode == Mode.Viewing && (isStylus || isErase) && usePen) {
                Mode fromMode = Mode.valueOf(mMode.name());
                setMode(Mode.Drawing);
                /*
                 * 执行模式切换完毕之后的回调函数
                 */
                if (null != this.runOnViewModeChanged) {
                    this.runOnViewModeChanged.run(fromMode, Mode.Drawing);
                }

                determineTapAbility(event);
                final MuPDFPageView pageView = (MuPDFPageView) this.getDisplayedView();
                if (null != pageView) {
                    pageView.rebuildSimDrawingCache();
                }
            } else {
                // The shared static ink mode is set on every event here, so an eraser pointer
                // turns later strokes into clearing until a non-eraser event resets it.
                PageView.INK_MODE = isErase ? InkMode.CLEAR : InkMode.DEFAULT;
                // An eraser lift ends the stroke directly and is consumed before any mode routing.
                if (isErase && event.getAction() == MotionEvent.ACTION_UP) {
                    touch_up(event.getX(), event.getY());
                    return true;
                }
                switch (mMode) {
                    case Drawing:
                        disableScale();
                        // The matching tool draws; any other tool starts a temporary scroll. Tool
                        // types other than these two fall through to the tap check and base
                        // handling.
                        switch (piv.getCommentType()) {
                            case USE_FINGER:
                                if (isFinger) {
                                    itrDrawPoint(event, pressure);
                                    return true;
                                } else {
                                    tmpEnablePageScroll(event);
                                    return true;
                                }
                            case USE_PEN:
                                if (isStylus || isErase) {
                                    itrDrawPoint(event, pressure);
                                    return true;
                                } else {
                                    tmpEnablePageScroll(event);
                                    return true;
                                }
                        }
                }
                determineTapAbility(event);
                return super.onTouchEvent(event);
            }
        }
        // Reached only after the stylus-triggered switch to Drawing.
        return true;
    }

    /**
     * Acts once per scroll, on the first move: down and up events from the other tool are consumed
     * without effect. The pending stroke is saved before the mode leaves Drawing, and later events
     * then take the Viewing path until the lift restores Drawing.
     */
    private void tmpEnablePageScroll(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!tmpScrollEnabled.get()) {
                final MuPDFView pageView = (MuPDFView) this.getDisplayedView();
                if (null != pageView) {
                    pageView.saveDraw();
                }
                tmpScrollEnabled.set(true);
                final Mode replaceMode = Mode.valueOf(mMode.name());
                setMode(Mode.Viewing);
                disableScale();

                /*
                 * 执行模式切换完毕之后的回调函数
                 */
                if (null != this.runOnViewModeChanged) {
                    this.runOnViewModeChanged.run(replaceMode, Mode.Viewing);
                }
            }
        }
    }

    /**
     * Last point forwarded to the page, used to filter small jitter.
     */
    private float mX, mY;
    /**
     * Minimum movement in pixels along either axis before a point is forwarded.
     */
    private static final float TOUCH_TOLERANCE = 2;

    private void touch_start(float x, float y) {
        MuPDFView mdv = (MuPDFView) getDisplayedView();
        if (mdv != null) {
            mdv.startDraw(x, y);
        }
        mX = x;
        mY = y;
    }

    /**
     * Example: last point (10,10) and new (11,11.5) give dx 1 and dy 1.5, so it is ignored;
     * (10,12.5) gives dy 2.5, which is forwarded and becomes the new last point.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            MuPDFView mdv = (MuPDFView) getDisplayedView();
            if (mdv != null) {
                mdv.continueDraw(x, y);
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * Same tolerance check as touch_move: finishDraw is sent only when the lift point is at least
     * 2 px from the last forwarded point along some axis.
     */
    private void touch_up(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            MuPDFView mdv = (MuPDFView) getDisplayedView();
            if (mdv != null) {
                mdv.finishDraw(x, y);
            }
            mX = x;
            mY = y;
        }
    }

    @Override
    protected void onUnsettle(View v) {
        // When the layout is unsettled then get rid of the HQ patch
        ((MuPDFView) v).removeHq();
    }

    /**
     * Re-running child setup makes every page apply the new highlighting flag.
     */
    public void setLinksEnabled(boolean b) {
        mLinksEnabled = b;
        resetupChildren();
    }

    /**
     * Only assigns the mode; the listener is called by the callers in this class, not here.
     */
    public void setMode(Mode m) {
        mMode = m;
    }

    public void setRunOnViewModeChanged(OnViewModeChangedRunnable listener) {
        runOnViewModeChanged = listener;
    }

    public boolean isTempScrollEnabled() {
        return (tmpScrollEnabled != null && tmpScrollEnabled.get());
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * The margin starts at the horizontal dpi (roughly one inch), is raised to at least 100, then
     * capped at a fifth of the screen width, and the cap wins. Example: dpi 400, width 1080 gives
     * 216; dpi 80, width 400 gives 100, then 80.
     */
    private void setup() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        tapPageMargin = (int) metrics.xdpi;
        if (tapPageMargin < 100)
            tapPageMargin = 100;
        if (tapPageMargin > metrics.widthPixels / 5)
            tapPageMargin = metrics.widthPixels / 5;
    }

    public enum Mode {Viewing, Selecting, Drawing}
}
