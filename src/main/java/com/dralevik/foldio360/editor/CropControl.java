/*
 * Draws an interactive crop rectangle over an image and lets the user change it: everything
 * outside the box is dimmed, the four corners carry L-shaped handles, and thirds guide lines cross
 * the whole view. onTouchEvent is the hub. Each event first works out the allowed area from the
 * bitmap size that the hosting EditActivity reports. Then one finger either slides the box
 * (MoveCropBox) or drags a corner (Corner), after which LimitCropBoxSize restores the shape's
 * ratio and minimum size; two fingers scale the box around its centre in
 * resizeCropBoxByMultiTouch. The box edges, the previous touch point, the resize mode and the crop
 * shape are fields shared by the outer class and its inner helpers, which read and update them
 * directly. A confirmed single tap cycles the shape and animates to the new box, while initCropBox
 * and releaseCropBox animate the box in from the full view and back out to it, using the size
 * cached by the last onDraw.
 */
package com.dralevik.foldio360.editor;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.dralevik.foldio360.gallery.gallery.MType;

public class CropControl extends View {

    private final String TAG=CropControl.class.getSimpleName();
    /**
     * View size cached by each onDraw. The animation helpers, the tap handler and the guide lines
     * all read these, so they stay 0 until the first draw.
     */
    private float width, height;

    /**
     * Current crop box edges in view pixels. All four at 0 means no box yet, which drawCropBox
     * checks before dimming. The animators store int-truncated values here.
     */
    private float left, top, right, bottom;

    /**
     * One Paint shared by every draw call; each step sets the colour, alpha and stroke width it
     * needs before drawing.
     */
    private Paint paint=new Paint();

    /**
     * Resize modes chosen on ACTION_DOWN, also passed to highlightCornerGuide to pick which handle
     * turns orange. RESIZE_ALL is used only for the pinch highlight. The corner values 1 to 4 are
     * all positive, which the resizeType > 0 test in onTouchEvent relies on.
     */
    private final int RESIZE_NULL=0;
    private final int RESIZE_LEFT_TOP=1;
    private final int RESIZE_RIGHT_TOP=2;
    private final int RESIZE_RIGHT_BOTTOM=3;
    private final int RESIZE_LEFT_BOTTOM=4;
    private final int RESIZE_ALL=5;
    int resizeType=RESIZE_NULL;
    /**
     * True when the current gesture started inside the box or in a corner hit zone; single-finger
     * moves change the box only while it is set.
     */
    boolean isTouchedInTheCropBox=false;

    /**
     * Allowed area for the box, recomputed from the bitmap's aspect ratio on every touch event.
     */
    float limitLeft, limitRight, limitBottom, limitTop;

    /**
     * Last single-finger point, which MoveCropBox, Corner and LimitCropBoxSize use as the drag
     * reference, and the finger span seen at the previous pinch step.
     */
    float oldX, oldY, oldDist;

    /**
     * Box and finger span captured at ACTION_POINTER_DOWN. A pinch rebuilds the box from these
     * plus the accumulated adjustments, not from its last result.
     */
    float baseLeft, baseRight, baseBottom, baseTop, baseDist;
    float accumulatedAdjustWidth=0, accumulatedAdjustHeight=0;

    GestureDetector detector;
    /**
     * Half-size of each corner hit zone: a touch within 70 px of a corner on both axes, bounds
     * exclusive, grabs that corner.
     */
    int tappingAreaWidth =70;

    /**
     * Crop shapes cycled by a confirmed tap in the order SQUARE, RECT_34, RECT_43. Corner and
     * LimitCropBoxSize treat them as height/width ratios of 1, 4/3 and 3/4.
     */
    private final int SQUARE =1;
    private final int RECT_34=2;
    private final int RECT_43=3;
    int cropAreaType=SQUARE;

    public CropControl(Context context) {
        super(context);
        // GestureTap handles only confirmed single taps; onTouchEvent feeds the detector every
        // event before doing its own handling.
        detector =new GestureDetector(getContext(), new GestureTap());
    }

    public CropControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        detector =new GestureDetector(getContext(), new GestureTap());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Caching the size here makes it available to the animation helpers and the tap handler,
        // which run outside drawing.
        width = getWidth();
        height = getHeight();

        // The box is drawn first and the guide lines last, so the guides are painted over the
        // dimmed area too.
        drawCropBox(canvas, left, top, right, bottom);
        drawGuideLines(canvas);
    }

    private void drawCropBox(Canvas canvas, float left, float top, float right, float bottom) {
        // setColor also replaces alpha with the colour's own, so each setAlpha must come after it.
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);

        paint.setStrokeWidth(1);
        // Insetting by 1 px keeps the outline inside the box, so edges lying on the view border
        // stay visible.
        canvas.drawLine(left + 1, top + 1, left + 1, bottom - 1, paint);
        canvas.drawLine(left + 1, top + 1, right - 1, top + 1, paint);
        canvas.drawLine(right - 1, top + 1, right - 1, bottom - 1, paint);
        canvas.drawLine(left + 1, bottom - 1, right - 1, bottom - 1, paint);

        int COLOR_ORANGEISH=Color.rgb(255, 84, 0);

        paint.setColor(Color.BLACK);
        // Each corner is black unless the current gesture targets it; the pinch highlight
        // RESIZE_ALL lights all four.
        if(highlightTarget==RESIZE_LEFT_TOP||highlightTarget==RESIZE_ALL) paint.setColor(COLOR_ORANGEISH);
        drawCornerLeftTop(canvas, left, top, 80, 14);

        paint.setColor(Color.BLACK);
        if(highlightTarget==RESIZE_RIGHT_TOP||highlightTarget==RESIZE_ALL) paint.setColor(COLOR_ORANGEISH);
        drawCornerRightTop(canvas, top, right, 80, 14);

        paint.setColor(Color.BLACK);
        if(highlightTarget==RESIZE_RIGHT_BOTTOM||highlightTarget==RESIZE_ALL) paint.setColor(COLOR_ORANGEISH);
        drawCornerRightBottom(canvas, right, bottom, 80, 14);

        paint.setColor(Color.BLACK);
        if(highlightTarget==RESIZE_LEFT_BOTTOM||highlightTarget==RESIZE_ALL) paint.setColor(COLOR_ORANGEISH);
        drawCornerLeftBottom(canvas, left, bottom, 80, 14);

        // Before any box is set all edges are 0 and nothing is dimmed. Otherwise four bands cover
        // everything outside the box: full-width strips above and below it, and side strips
        // between top and bottom.
        if(left!=0||top!=0||right!=0||bottom!=0) {
            paint.setColor(Color.BLACK);
            // Alpha 150 of 255 keeps the image visible but darker outside the box.
            paint.setAlpha(150);
            canvas.drawRect(0, 0, width, top, paint);
            canvas.drawRect(0, top, left, bottom, paint);
            canvas.drawRect(right, top, width, bottom, paint);
            canvas.drawRect(0, bottom, width, height, paint);
        }
    }

    private void drawCornerRightBottom(Canvas c, float right, float bottom, float len, float thick) {

        // Horizontal bar, then vertical bar, both ending at the corner point, so the L lies inside
        // the box.
        c.drawRect(right-len, bottom-thick, right, bottom, paint);
        c.drawRect(right-thick, bottom-len, right, bottom, paint);
    }

    private void drawCornerLeftBottom(Canvas c, float left, float bottom, float len, float thick) {

        c.drawRect(left, bottom-len, left+thick, bottom, paint);
        c.drawRect(left, bottom-thick, left+len, bottom, paint);
    }

    /**
     * Each corner is an L of two len x thick bars inside the box, drawn 80 x 14 px.
     */
    private void drawCornerRightTop(Canvas c, float top, float right, float len, float thick) {

        c.drawRect(right-len, top, right, top+thick, paint);
        c.drawRect(right-thick, top, right, top+len, paint);
    }

    private void drawCornerLeftTop(Canvas c, float left, float top, float len, float thick) {

        c.drawRect(left, top, left+len, top+thick, paint);
        c.drawRect(left, top, left+thick, top+len, paint);
    }

    /**
     * Which handle is orange. It is set on touch down and during a pinch, and cleared on release.
     */
    private int highlightTarget=RESIZE_NULL;
    /**
     * invalidate only schedules a redraw, so edge fields written after this call within the same
     * event still show in that frame.
     */
    public void highlightCornerGuide(int highlightTarget) {
        this.highlightTarget =highlightTarget;
        invalidate();
    }

    /**
     * Opacity of the guide lines. It starts at 0, so they stay hidden until initCropBox fades them
     * to 255; releaseCropBox fades them back to 0.
     */
    private int guideLineAlpha =0;
    private void drawGuideLines(Canvas canvas) {
        // The thirds lines divide the whole view, not the crop box. Each is drawn twice: a light
        // gray copy half a pixel off, then a white one exactly on the third. With width 1080 the
        // white verticals sit at 360 and 720 and the gray ones at 360.5 and 720.5.
        paint.setStrokeWidth(0.5f);

        //gray
        paint.setColor(Color.LTGRAY);
        paint.setAlpha(guideLineAlpha);
        canvas.drawLine(width/3+0.5f,0,width/3+0.5f,height,paint);
        canvas.drawLine(width/3*2+0.5f,0,width/3*2+0.5f,height,paint);
        canvas.drawLine(0, height/3+0.5f,width,height/3+0.5f,paint);
        canvas.drawLine(0, height/3*2+0.5f,width,height/3*2+0.5f,paint);

        //white
        paint.setColor(Color.WHITE);
        paint.setAlpha(guideLineAlpha);
        canvas.drawLine(width/3,0,width/3,height,paint);
        canvas.drawLine(width/3*2,0,width/3*2,height,paint);
        canvas.drawLine(0, height/3,width,height/3,paint);
        canvas.drawLine(0, height/3*2,width,height/3*2,paint);
    }

    /**
     * Replaces all four edges with no bounds checks and requests a redraw; onTouchEvent clamps the
     * values before calling it.
     */
    public void setPositions(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
    public float getPosLeft() {
        return left;
    }
    public float getPosTop() {
        return top;
    }
    public float getPosRight() {
        return right;
    }
    public float getPosBottom() {
        return bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event first so that taps are detected; its result is ignored, and
        // this method always consumes the event.
        detector.onTouchEvent(event);

        // getWidth() is an int, so the division truncates before the multiply: a 1080 px view
        // gives 54 * 9 = 486, and a 1010 px view gives 50 * 9 = 450.
        float minBoxSize = getWidth()/20*9;

        // The context must be an EditActivity, otherwise the cast throws ClassCastException.
        float bmpWidth=((EditActivity)getContext()).getBmpWidth();
        float bmpHeight=((EditActivity)getContext()).getBmpHeight();

        // Limits start as the whole view. A non-square bitmap narrows one axis to the band it
        // fills when scaled to fit the view and centred; a square bitmap keeps the whole view.
        limitBottom =getHeight(); limitTop=0; limitLeft=0; limitRight=getWidth();

        if(bmpWidth>bmpHeight) {
            // Example: a 1080 x 1440 view and a 4000 x 3000 bitmap give adjustHeight 810, so
            // limitTop is 315 and limitBottom 1125.
            float adjustHeight = getWidth() * bmpHeight/ bmpWidth;
            limitBottom = adjustHeight + (getHeight() - adjustHeight)/2;
            limitTop = (getHeight() - adjustHeight)/2;
        }else if(bmpWidth<bmpHeight) {
            // A taller bitmap narrows the horizontal band instead, centred the same way.
            float adjustWidth = getHeight() * bmpWidth / bmpHeight;
            limitLeft = (getWidth() - adjustWidth)/2;
            limitRight = adjustWidth + (getWidth() - adjustWidth)/2;
        }

        // Masking off the pointer-index bits lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever finger caused them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean isTouchedTwo = event.getPointerCount() >= 2;

        if (action == MotionEvent.ACTION_DOWN) {

            oldX = event.getX();
            oldY = event.getY();

            // Corners are tested in this fixed order, so where the zones of a very small box
            // overlap, the first match wins.
            if(isTouchedCornerOfLeftTop(event)) {
                resizeType=RESIZE_LEFT_TOP;
            }else if(isTouchedCornerOfRightTop(event)){
                resizeType=RESIZE_RIGHT_TOP;
            }else if(isTouchedCornerOfRightBottom(event)) {
                resizeType=RESIZE_RIGHT_BOTTOM;
            }else if(isTouchedCornerOfLeftBottom(event)) {
                resizeType=RESIZE_LEFT_BOTTOM;
            }else {
                resizeType=RESIZE_NULL;
            }

            float left=getPosLeft();
            float top=getPosTop();
            float right=getPosRight();
            float bottom=getPosBottom();
            // A touch inside the box, or in any corner zone (which reaches 70 px beyond the
            // edges), counts as grabbing the box.
            isTouchedInTheCropBox=(oldX>=left && oldX<= right && oldY>=top && oldY<=bottom);
            isTouchedInTheCropBox = isTouchedInTheCropBox || resizeType > 0;
            // Lights the grabbed corner, or clears the highlight when the touch is not on a
            // corner.
            highlightCornerGuide(resizeType);

        } else if (action == MotionEvent.ACTION_MOVE) {
            // With two or more fingers the pinch handler writes the fields itself, and the clamp,
            // limit and oldX update below are skipped.
            if(isTouchedTwo) {
                resizeCropBoxByMultiTouch(event, minBoxSize);
                return true;
            }

            float curX=event.getX();
            float curY=event.getY();

            float left = getPosLeft();
            float top = getPosTop();
            float right = getPosRight();
            float bottom = getPosBottom();

            // A gesture that began outside the box leaves the edges as they are, though they still
            // pass through the clamps below.
            if(isTouchedInTheCropBox) {

                // resizeType picks one helper, and each branch copies back only the edges that
                // helper may change, so the opposite edges stay fixed.
                if(resizeType ==RESIZE_NULL) {
                    // move the whole box
                    MoveCropBox moved=new MoveCropBox(curX, curY, left, top, right, bottom).move();
                    left = moved.getLeft(); top = moved.getTop(); right = moved.getRight(); bottom = moved.getBottom();
                }
                if(resizeType ==RESIZE_LEFT_TOP) {
                    Corner corner=new Corner(minBoxSize, curX, curY, left, top, right, bottom).moveLeftTop();
                    left = corner.getLeft(); top = corner.getTop();
                }

                if(resizeType ==RESIZE_RIGHT_TOP) {
                    Corner corner=new Corner(minBoxSize, curX, curY, left, top, right, bottom).moveRightTop();
                    top = corner.getTop(); right = corner.getRight();
                }

                if(resizeType ==RESIZE_RIGHT_BOTTOM) {
                    Corner corner=new Corner(minBoxSize, curX, curY, left, top, right, bottom).moveRightBottom();
                    right = corner.getRight();  bottom = corner.getBottom();
                }

                if(resizeType ==RESIZE_LEFT_BOTTOM) {
                    Corner corner=new Corner(minBoxSize, curX, curY, left, top, right, bottom).moveLeftBottom();
                    left = corner.getLeft();  bottom = corner.getBottom();
                }
            }

            // Clamp to the allowed area. Left and top snap to the limit, while right and bottom
            // snap to one pixel inside it, as the pinch path does.
            left = left < limitLeft ? limitLeft : left;
            top = top<limitTop?limitTop:top;
            right = right > limitRight ? limitRight -1 : right;
            bottom = bottom > limitBottom ? limitBottom -1 : bottom;

            //check minWidth
            LimitCropBoxSize limited = new LimitCropBoxSize(minBoxSize, curX, curY, left, top, right, bottom).limit();
            // When the finger is past the grabbed corner and moving back toward the box, limit()
            // has already advanced oldX and oldY and the event is dropped, so the box waits until
            // the finger reaches its edge again.
            if(limited.isOutOfRange()) return true;
            // Otherwise the box takes the edges corrected for ratio and minimum size.
            left = limited.getLeft(); top = limited.getTop(); right = limited.getRight(); bottom = limited.getBottom();

            // The reference point advances only after an accepted move, so each delta is measured
            // from the last handled event.
            oldX = curX;
            oldY = curY;

            setPositions(left, top, right, bottom);

        } else if (action == MotionEvent.ACTION_UP) {
            // Ending the gesture clears the mode, the highlight and the pinch state, so the next
            // touch starts fresh.
            resizeType=RESIZE_NULL;
            highlightCornerGuide(RESIZE_NULL);
            isTouchedInTheCropBox=false;

            oldDist = 0;
            accumulatedAdjustWidth = 0; accumulatedAdjustHeight = 0;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {

            // A second finger starts a pinch: its span and the current box are recorded as the
            // baseline that later moves scale from.
            float cX0 = event.getX(0);
            float cX1 = event.getX(1);
            float cY0 = event.getY(0);
            float cY1 = event.getY(1);

            float disX = Math.abs(cX0 - cX1);
            float disY = Math.abs(cY0 - cY1);
            oldDist = baseDist = (float) Math.sqrt(disX * disX + disY * disY);

            baseLeft = getPosLeft();
            baseTop = getPosTop();
            baseRight = getPosRight();
            baseBottom = getPosBottom();

            accumulatedAdjustWidth = 0;
            accumulatedAdjustHeight = 0;

            // Cleared so that once one finger lifts, the remaining finger cannot drag the box;
            // only a new ACTION_DOWN can grab it again.
            isTouchedInTheCropBox=false;

        }else if(action==MotionEvent.ACTION_POINTER_UP) {

            highlightCornerGuide(RESIZE_NULL);
            isTouchedInTheCropBox=false;
        }
        return true;
    }

    /**
     * Rebuilds the box from the pointer-down baseline. Half the change in finger span is added
     * outward on each edge, the result is shifted back inside the limits, and it is then kept
     * between the largest box of the current shape that fits and the minimum-size box centred on
     * the baseline centre.
     */
    private void resizeCropBoxByMultiTouch(MotionEvent event, float minBoxSize) {
        float cX0 = event.getX(0);
        float cY0 = event.getY(0);

        float cX1 = event.getX(1);
        float cY1 = event.getY(1);

        float disX = Math.abs(cX0 - cX1);
        float disY = Math.abs(cY0 - cY1);
        // Only the first two pointers count; any further fingers are ignored.
        float dist = (float) Math.sqrt(disX * disX + disY * disY);

        highlightCornerGuide(RESIZE_ALL);

        // Example: a span growing from 300 to 340 gives adjust 20, which moves each edge of a
        // square 20 px outward, so width and height each grow by 40.
        float fingerGap = (dist - oldDist);

        float adjust = fingerGap/2;

        // RECT_34 grows width at 3/4 the rate of height and RECT_43 grows height at 3/4 the rate
        // of width, so the shape's proportions are kept.
        if(cropAreaType==SQUARE) {
            accumulatedAdjustWidth +=adjust;
            accumulatedAdjustHeight+=adjust;
        }else if(cropAreaType==RECT_34) {
            accumulatedAdjustWidth +=adjust*3/4;
            accumulatedAdjustHeight+=adjust;
        }else if(cropAreaType==RECT_43) {
            accumulatedAdjustWidth +=adjust;
            accumulatedAdjustHeight+=adjust*3/4;
        }

        // Edges are rebuilt from the baseline plus the running total, so a step that was clamped
        // does not compound into the next one.
        left =baseLeft-accumulatedAdjustWidth;
        right=baseRight+accumulatedAdjustWidth;

        top=baseTop-accumulatedAdjustHeight;
        bottom=baseBottom+accumulatedAdjustHeight;

        // An edge past a limit is pulled back and the opposite edge moved by the same amount,
        // which shifts the box instead of shrinking it; right and bottom stop one pixel inside.
        if(left<limitLeft) {
            float adjustValue=limitLeft-left;
            left = limitLeft;
            right= right+adjustValue;
        }

        if(top<limitTop) {
            float adjustValue=limitTop-top;
            top = limitTop;
            bottom += adjustValue;
        }

        if(right>=limitRight) {
            float adjustValue = right-limitRight;
            right = limitRight-1;
            left = left - adjustValue;
        }

        if(bottom>=limitBottom) {
            float adjustValue = bottom-limitBottom;
            bottom = limitBottom-1;
            top += -adjustValue;
        }

        //center point
        //accumulated adjust cropbox size
        float centerX=(baseRight+baseLeft)/2;
        // The centre comes from the baseline box, so both the minimum box and the fitted box are
        // anchored where the pinch began.
        float centerY=(baseBottom+baseTop)/2;

        float ratioW = 1;
        float ratioH = 1;

        // ratioW scales the minimum width and ratioW*ratioH the minimum height. With minBoxSize 486,
        // RECT_34 gives a 364.5 x 486 minimum, RECT_43 gives 486 x 364.5 and SQUARE 486 x 486.
        if(cropAreaType==RECT_34) {ratioW=0.75f; ratioH=1.3333334f;} else
        if(cropAreaType==RECT_43) {ratioW=1; ratioH=0.75f;}

        //if after move crop box, the width is smaller than minWidth, resize it to minWidth.
        float minLeft = centerX - (minBoxSize * ratioW) / 2;
        // minLeft to minBottom describe the smallest allowed box, centred on the baseline centre.
        float minRight = centerX + (minBoxSize * ratioW) / 2;
        float minTop = centerY - (minBoxSize * ratioW * ratioH) / 2;
        float minBottom = centerY + (minBoxSize * ratioW * ratioH) / 2;

        //adjust size considering device's screen limits.
        float adjustRight = limitRight;
        // The adjust values start as the allowed area and are narrowed to the largest box of this
        // shape that fits in it. In a tall area the width is full and the height is width *
        // ratioH; in a wide area the height is full and the width is height / ratioH.
        float adjustLeft = limitLeft;
        float adjustBottom = limitBottom;
        float adjustTop = limitTop;
        float adjustWidth = adjustRight - adjustLeft;
        float adjustHeight = adjustBottom - adjustTop;

        // If the band would cross limitBottom it is pinned to end there, if it would cross
        // limitTop it starts there, and otherwise it is centred on centerY. Example: limits
        // 0..1080 by 0..1440, RECT_34 (ratioH 4/3) and centerY 720 give a half-height of 720 and a
        // band of 0..1440.
        if(adjustHeight>adjustWidth) {
            float adjustedHalfOfHeight = (adjustWidth/2) * ratioH;
            if((centerY+adjustedHalfOfHeight)>limitBottom) {
                adjustTop = limitBottom-(adjustWidth*ratioH);
            }else if ((centerY - adjustedHalfOfHeight) < limitTop) {
                adjustBottom = limitTop + (adjustWidth*ratioH);
            } else {
                adjustTop = centerY - adjustedHalfOfHeight;
                adjustBottom = centerY + adjustedHalfOfHeight;
            }
        }

        // The same rule applies along x for a wide area. If the area is exactly square neither
        // branch runs, and the whole area is the outer bound.
        if(adjustHeight<adjustWidth) {
            float adjustedHalfOfWidth = (adjustHeight/2) * 1/ratioH;
            if((centerX+adjustedHalfOfWidth)>limitRight) {
                adjustLeft = limitRight - (adjustHeight*1/ratioH);
            }else if((centerX-adjustedHalfOfWidth)<limitLeft) {
                adjustRight = limitLeft + (adjustHeight*1/ratioH);
            } else {
                adjustLeft = centerX - adjustedHalfOfWidth;
                adjustRight = centerX + adjustedHalfOfWidth;
            }
        }

        //keep the box inside the limits and no smaller than the minimum size
        left = Math.min(Math.max(adjustLeft,left), minLeft);
        // Each edge is first held inside the fitted bound, then the minimum wins: left and top can
        // be no greater than the minimum box's, and right and bottom no smaller. The box therefore
        // never ends smaller than the minimum, even when that crosses the bound.
        top = Math.min(Math.max(adjustTop,top), minTop);
        right = Math.max(Math.min(adjustRight-1,right), minRight);
        bottom = Math.max(Math.min(adjustBottom-1,bottom), minBottom);

        // Stored so that the next step measures only the new change in span.
        oldDist = dist;
    }

    /**
     * Corner hit test over a 140 x 140 zone centred on the corner; the bounds are open, so a point
     * exactly 70 px away misses.
     */
    private boolean isTouchedCornerOfLeftBottom(MotionEvent event) {

        return (event.getX()<getPosLeft()+ tappingAreaWidth && event.getX()>getPosLeft()- tappingAreaWidth &&
                event.getY()<getPosBottom()+ tappingAreaWidth && event.getY()>getPosBottom()- tappingAreaWidth);
    }

    private boolean isTouchedCornerOfRightBottom(MotionEvent event) {

        return (event.getX()<getPosRight()+ tappingAreaWidth && event.getX()>getPosRight()- tappingAreaWidth &&
                event.getY()<getPosBottom()+ tappingAreaWidth && event.getY()>getPosBottom()- tappingAreaWidth);
    }

    private boolean isTouchedCornerOfRightTop(MotionEvent event) {

        return (event.getX()<getPosRight()+ tappingAreaWidth && event.getX()>getPosRight() - tappingAreaWidth&&
                event.getY()<getPosTop()+ tappingAreaWidth && event.getY()>getPosTop()- tappingAreaWidth);
    }

    private boolean isTouchedCornerOfLeftTop(MotionEvent event) {

        return (event.getX()<getPosLeft()+ tappingAreaWidth && event.getX()>getPosLeft()- tappingAreaWidth &&
                event.getY()<getPosTop()+ tappingAreaWidth && event.getY()>getPosTop()- tappingAreaWidth);
    }

    public void initCropBox() {
        // Animates from the full view to a box inset by a seventh on each side while fading the
        // guides in. A 1080 x 1440 view targets 154, 205, 925, 1234 after int truncation.
        PropertyValuesHolder start_l=PropertyValuesHolder.ofInt("LEFT",0,(int)(width/7));
        PropertyValuesHolder start_t=PropertyValuesHolder.ofInt("TOP",0,(int)(height/7));
        PropertyValuesHolder start_r=PropertyValuesHolder.ofInt("RIGHT",(int)width,(int)(width-width/7));
        PropertyValuesHolder start_b=PropertyValuesHolder.ofInt("BOTTOM",(int)height,(int)(height-height/7));
        PropertyValuesHolder alpha_v=PropertyValuesHolder.ofInt("GUIDE_LINE_ALPHA",0,255);

        // Each update writes the edges and the guide alpha and requests a redraw, so the box
        // follows the animation over 350 ms.
        animator=new ValueAnimator();
        animator.setValues(start_l, start_t, start_r, start_b, alpha_v);
        animator.setDuration(350);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                left=(int)animation.getAnimatedValue("LEFT");
                top=(int)animation.getAnimatedValue("TOP");
                right=(int)animation.getAnimatedValue("RIGHT");
                bottom=(int)animation.getAnimatedValue("BOTTOM");

                guideLineAlpha = (int)animation.getAnimatedValue("GUIDE_LINE_ALPHA");

                invalidate();
            }
        });
        animator.start();

        // Resets the limits to the whole view; onTouchEvent recomputes them from the bitmap on the
        // next touch.
        limitBottom =getHeight(); limitTop=0; limitLeft=0; limitRight=getWidth();
    }

    /**
     * Animates from the given edges to the edges already stored in the fields, so callers first
     * store the target and pass the old box as the start, as the tap handler does.
     */
    public void resizeCropBox(int left, int top, int right, int bottom) {
        PropertyValuesHolder pvh_l=PropertyValuesHolder.ofInt("LEFT",left,(int)(this.left));
        PropertyValuesHolder pvh_t=PropertyValuesHolder.ofInt("TOP",top,(int)(this.top));
        PropertyValuesHolder pvh_r=PropertyValuesHolder.ofInt("RIGHT",right,(int)(this.right));
        PropertyValuesHolder pvh_b=PropertyValuesHolder.ofInt("BOTTOM",bottom,(int)(this.bottom));

        animator=new ValueAnimator();
        animator.setValues(pvh_l, pvh_t, pvh_r, pvh_b);
        animator.setDuration(350);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CropControl.this.left=(int)animation.getAnimatedValue("LEFT");
                CropControl.this.top=(int)animation.getAnimatedValue("TOP");
                CropControl.this.right=(int)animation.getAnimatedValue("RIGHT");
                CropControl.this.bottom=(int)animation.getAnimatedValue("BOTTOM");

                invalidate();
            }
        });
        animator.start();
    }

    public void releaseCropBox() {
        // Animates the box out to the full view and fades the guides out; at the end the dim bands
        // have zero size.
        PropertyValuesHolder pvh_l=PropertyValuesHolder.ofInt("LEFT",(int)left,0);
        PropertyValuesHolder pvh_t=PropertyValuesHolder.ofInt("TOP",(int)top,0);
        PropertyValuesHolder pvh_r=PropertyValuesHolder.ofInt("RIGHT",(int)right,(int)width);
        PropertyValuesHolder pvh_b=PropertyValuesHolder.ofInt("BOTTOM",(int)bottom,(int)height);

        PropertyValuesHolder alphaValue=PropertyValuesHolder.ofInt("GUIDE_LINE_ALPHA",255,0);

        animator=new ValueAnimator();
        animator.setValues(pvh_l, pvh_t, pvh_r, pvh_b, alphaValue);
        animator.setDuration(350);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CropControl.this.left=(int)animation.getAnimatedValue("LEFT");
                CropControl.this.top=(int)animation.getAnimatedValue("TOP");
                CropControl.this.right=(int)animation.getAnimatedValue("RIGHT");
                CropControl.this.bottom=(int)animation.getAnimatedValue("BOTTOM");

                guideLineAlpha = (int)animation.getAnimatedValue("GUIDE_LINE_ALPHA");

                invalidate();
            }
        });
        animator.start();
    }

    private ValueAnimator animator;

    /**
     * Slides the box by the finger delta since oldX and oldY without changing its size.
     */
    private class MoveCropBox {
        private float curX, curY, left, top, right, bottom;

        public MoveCropBox(float curX, float curY, float left, float top, float right, float bottom){
            this.curX = curX;
            this.curY = curY;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getRight() {
            return right;
        }

        public float getBottom() {
            return bottom;
        }

        public MoveCropBox move() {
            // Each axis moves only if the leading edge stays strictly inside its limit; otherwise
            // that axis does not move at all for this event. Example: with left 10 and limitLeft
            // 0, a finger moving 15 px left gives 10 - 15 = -5, which is not above 0, so x stays
            // put.
            if(curX<oldX) {
                if((left-(oldX-curX))>limitLeft) {
                    left = left-(oldX-curX);
                    right = right-(oldX-curX);
                }
            }else {
                if((right+(curX-oldX))<limitRight) {
                    left = left+(curX-oldX);
                    right = right+(curX-oldX);
                }
            }

            if(curY<oldY) {
                if((top-(oldY-curY))>limitTop) {
                    top = top-(oldY-curY);
                    bottom = bottom-(oldY-curY);
                }
            }else {
                if((bottom+(curY-oldY))<limitBottom) {
                    top = top+(curY-oldY);
                    bottom = bottom+(curY-oldY);
                }
            }
            return this;
        }
    }

    /**
     * Moves one corner toward the finger while the opposite corner stays put. ratio is the shape's
     * height/width: 1 for SQUARE, 4/3 for RECT_34 and 3/4 for RECT_43.
     */
    private class Corner {
        private float curX, curY, left, top, right, bottom, ratio, minWidth;

        public Corner(float minWidth, float curX, float curY, float left, float top, float right, float bottom){
            this.minWidth = minWidth;
            this.curX = curX;
            this.curY = curY;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

            ratio=1;
            if(cropAreaType==RECT_34) {ratio=1.3333334f;} else
            if(cropAreaType==RECT_43) {ratio=0.75f;}
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getRight() {
            return right;
        }

        public float getBottom() {
            return bottom;
        }

        public Corner moveLeftTop() {
            // basePoint is the corner's offset from the previous touch, baseMoveSize its offset
            // from the current touch, and moveSize the finger delta. The first comparison picks
            // the dominant axis, and each branch either moves both edges by the delta or jumps the
            // corner onto the finger's coordinate on that axis.
            float basePoint_x = left - oldX;
            float basePoint_y = top - oldY;
            float baseMoveSize_x = left - curX;
            float baseMoveSize_y = top - curY;

            float moveSize_x = oldX-curX;
            float moveSize_y = oldY-curY;

            //on the fringe
            if(minWidth*1/ratio==right-left && (curX>left) && (curY>top)) return this;

            // Example with ratio 1, left 100, top 100, previous touch 110,120 and current 100,115:
            // basePoint is -10,-20, so the first branch runs; baseMoveSize_x 0 beats -15, and left
            // and top both move out by 10 to 90.
            if(basePoint_x *ratio >basePoint_y) {
                //crop box left kabe dragged

                if(baseMoveSize_x *ratio >baseMoveSize_y) {
                    //the drag point is smaller => finger on top
                    left = left - moveSize_x;
                    // top follows left scaled by ratio, keeping the height/width the shape
                    // requires.
                    top = top - moveSize_x *ratio;
                }else {
                    //the drag point is larger => finger on down
                    left = left - baseMoveSize_x;
                    top = top - baseMoveSize_x *ratio;
                }
            } else {
                // crop box top kabe dragged
                if(baseMoveSize_x *ratio>baseMoveSize_y) {
                    //the drag point is smaller
                    left = left - baseMoveSize_y/ratio;
                    top = top - baseMoveSize_y;
                }else {
                    //the drag point is larger
                    left = left - moveSize_y/ratio;
                    top = top - moveSize_y;
                }
            }
            return this;
        }

        /**
         * Mirror of moveLeftTop for the top-right corner; the x offsets are negated because right
         * grows as the finger moves right.
         */
        public Corner moveRightTop() {
            float basePoint_x = right - oldX;
            float basePoint_y = top - oldY;
            float baseMoveSize_x = right - curX;
            float baseMoveSize_y = top - curY;

            float moveSize_x = oldX-curX;
            float moveSize_y = oldY-curY;

            //on the fringe
            if(minWidth==right-left && (curX<right) && (curY>top)) return this;

            if(basePoint_x *-1* ratio >basePoint_y) {
                //crop box yoko dragged

                if(baseMoveSize_x *-1* ratio >baseMoveSize_y) {
                    //the drag point is smaller
                    right = right - moveSize_x;
                    // Here top moves by the same amount as right regardless of ratio;
                    // LimitCropBoxSize afterwards trims the box to the shape's ratio.
                    top = top + moveSize_x;
                }else {
                    //the drag point is larger
                    right = right - baseMoveSize_x;
                    top = top + baseMoveSize_x;
                }
            } else {
                // crop box tate dragged
                if(baseMoveSize_x *-1* ratio <=baseMoveSize_y) {
                    //the drag point is smaller
                    right = right + moveSize_y;
                    top = top - moveSize_y;
                }else {
                    //the drag point is larger
                    right = right + baseMoveSize_y;
                    top = top - baseMoveSize_y;
                }
            }
            return this;
        }

        /**
         * Resizes from the bottom-right, moving right and bottom by equal amounts; the ratio
         * correction again falls to LimitCropBoxSize.
         */
        public Corner moveRightBottom() {
            float basePoint_x = right - oldX;
            float basePoint_y = bottom - oldY;
            float baseMoveSize_x = right - curX;
            float baseMoveSize_y = bottom - curY;

            float moveSize_x = oldX-curX;
            float moveSize_y = oldY-curY;

            //on the fringe
            if(minWidth==right-left && (curX<right) && (curY<bottom)) return this;

            if(basePoint_x *ratio <basePoint_y) {
                //crop box left kabe dragged

                if(baseMoveSize_x *ratio <baseMoveSize_y) {
                    //the drag point is smaller
                    right = right - moveSize_x;
                    bottom = bottom - moveSize_x;
                }else {
                    //the drag point is larger
                    right = right - baseMoveSize_x;
                    bottom = bottom - baseMoveSize_x;
                }
            } else {
                // crop box top kabe dragged
                if(baseMoveSize_x *ratio>=baseMoveSize_y) {
                    //the drag point is smaller
                    right = right - moveSize_y;
                    bottom = bottom - moveSize_y;
                }else {
                    //the drag point is larger
                    right = right - baseMoveSize_y;
                    bottom = bottom - baseMoveSize_y;
                }
            }
            return this;
        }

        /**
         * Mirror for the bottom-left corner, where left moves opposite to bottom.
         */
        public Corner moveLeftBottom() {
            float basePoint_x = left - oldX;
            float basePoint_y = bottom - oldY;
            float baseMoveSize_x = left - curX;
            float baseMoveSize_y = bottom - curY;

            float moveSize_x = oldX-curX;
            float moveSize_y = oldY-curY;

            //on the fringe
            if(minWidth==right-left && (curX>left) && (curY<bottom)) return this;

            if(basePoint_x *-1* ratio <basePoint_y) {
                //crop box yoko dragged

                if(baseMoveSize_x *-1* ratio <baseMoveSize_y) {
                    //the drag point is smaller
                    left = left - moveSize_x;
                    bottom = bottom + moveSize_x;
                }else {
                    //the drag point is larger
                    left = left - baseMoveSize_x;
                    bottom = bottom + baseMoveSize_x;
                }
            } else {
                // crop box tate dragged
                if(baseMoveSize_x *-1* ratio>=baseMoveSize_y) {
                    //the drag point is smaller
                    left = left + moveSize_y;
                    bottom = bottom - moveSize_y;
                }else {
                    //the drag point is larger
                    left = left + baseMoveSize_y;
                    bottom = bottom - baseMoveSize_y;
                }
            }
            return this;
        }
    }

    /**
     * Runs after every single-finger move. For a corner drag it drops moves made while the finger
     * is past the grabbed corner and heading back in, then trims the box to the shape's ratio and
     * raises it to the minimum size, keeping the opposite corner fixed. For a plain slide it
     * returns the edges unchanged.
     */
    private class LimitCropBoxSize {
        private float curX, curY, left, top, right, bottom, ratio, ratioMinWidth, minWidth;
        private boolean outOfRange;

        boolean isOutOfRange(){
            return outOfRange;
        }
        public LimitCropBoxSize(float minWidth, float curX, float curY, float left, float top, float right, float bottom){
            ratioMinWidth=1;
            ratio=1;

            this.minWidth = minWidth;
            this.curX = curX;
            this.curY = curY;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

            // Same shape table as Corner, plus ratioMinWidth, the fraction of minWidth that serves
            // as the minimum width.
            if(cropAreaType==RECT_34) {ratioMinWidth=0.75f;ratio=1.3333334f;} else
            if(cropAreaType==RECT_43) {ratioMinWidth=1;ratio=0.75f;}
        }

        public float getLeft() {
            return left;
        }
        public float getTop() {
            return top;
        }

        public float getRight() {
            return right;
        }

        public float getBottom() {
            return bottom;
        }

        public LimitCropBoxSize limit() {
            //verify the box size
            if(resizeType==RESIZE_LEFT_TOP) {
                // Finger above the top edge but moving down, or left of the left edge but moving
                // right: the move is ignored and only oldX and oldY advance, so the box does not
                // shrink until the finger is back at the edge.
                if((curY<top && oldY-curY<0)||(curX<left&&oldX-curX<0)){
                    oldX = curX;
                    oldY = curY;
                    outOfRange = true;
                    return this;
                }

                // Whichever dimension is too large is cut back to match the other through ratio,
                // moving only the grabbed edges. Example with ratio 1: a 300 x 280 box loses 20 px
                // of width, so left becomes right - 280.
                if((right-left)>((bottom-top)/ratio)) left=right-((bottom-top)/ratio);
                if((right-left)*ratio<(bottom-top))  top=bottom-((right-left)*ratio); //top増やす
                //if-else違うからな, if elseじゃなくて、別のifで。
                if((((bottom-top)/ratio)<(minWidth*ratioMinWidth))){
                    // Below the minimum, the box is rebuilt at minimum size from the fixed
                    // bottom-right corner.
                    left=right-(minWidth*ratioMinWidth); top=bottom-((minWidth*ratioMinWidth)*ratio);
                }
            }

            if(resizeType==RESIZE_RIGHT_TOP) {
                // Same rule for the top-right corner, with the x directions mirrored.
                if((curY<top && oldY-curY<0)||(curX>right&&oldX-curX>0)) {
                    oldX = curX; oldY = curY; outOfRange = true;
                    return this;
                }

                if((right-left)>((bottom-top)/ratio)) right=left+((bottom-top)/ratio);
                if((right-left)*ratio<(bottom-top))  top=bottom-((right-left)*ratio); //top増やす
                if((((bottom-top)/ratio)<(minWidth*ratioMinWidth))){
                    right=left+(minWidth*ratioMinWidth); top=bottom-((minWidth*ratioMinWidth)*ratio);
                }
            }

            if(resizeType==RESIZE_RIGHT_BOTTOM) {
                if((curY>bottom && oldY-curY>0)||(curX>right&&oldX-curX>0)){
                    oldX = curX; oldY = curY; outOfRange=true;
                    return this;
                }

                if((right-left)>((bottom-top)/ratio)) right=left+((bottom-top)/ratio);
                if((right-left)*ratio<(bottom-top))  bottom=top+((right-left)*ratio);
                // Unlike the other corners, this branch resets to the minimum only when both the
                // height-based and the width-based measures fall below it.
                if((((bottom-top)/ratio )<(minWidth*ratioMinWidth))&&(((right-left)*ratio )<(minWidth*ratioMinWidth))) {
                    right=left+(minWidth*ratioMinWidth); bottom=top+((minWidth*ratioMinWidth)*ratio);
                }
            }

            if(resizeType==RESIZE_LEFT_BOTTOM) {
                if((curY>bottom && oldY-curY>0)||(curX<left&&oldX-curX<0)){
                    oldX = curX; oldY = curY; outOfRange = true;
                    return this;
                }

                if((right-left)>((bottom-top)/ratio)) left=right-((bottom-top)/ratio);
                if((right-left)*ratio<(bottom-top))  bottom=top+((right-left)*ratio);
                if((((bottom-top)/ratio)<(minWidth*ratioMinWidth))){
                    left=right-(minWidth*ratioMinWidth); bottom=top+((minWidth*ratioMinWidth)*ratio);
                }
            }

            // Reached for slides and for accepted corner moves.
            outOfRange=false;
            return this;
        }
    }

    /**
     * Receives confirmed single taps and uses them to cycle the crop shape.
     */
    class GestureTap extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // The shape changes only for single-shot images, and only when no corner is being
            // dragged.
            if(((EditActivity)getContext()).getImageType()==MType.SINGLE_SHOT) {
                if(resizeType==RESIZE_NULL) {

                    setNextCropAreaType();

                    // Each branch saves the current box as ints, writes the new target into the
                    // fields, and then resizeCropBox animates from the saved box to that target.
                    if(cropAreaType==SQUARE) {
                        int left = (int)CropControl.this.left; int top=(int)CropControl.this.top;
                        int right = (int)CropControl.this.right; int bottom=(int)CropControl.this.bottom;
                        initSquare();
                        resizeCropBox(left, top, right, bottom);
                    }else if(cropAreaType==RECT_34) {
                        int left = (int)CropControl.this.left; int top=(int)CropControl.this.top;
                        int right = (int)CropControl.this.right; int bottom=(int)CropControl.this.bottom;
                        initSquare();
                        // RECT_34 narrows the default box by an eighth of its width on each side,
                        // keeping 3/4 of the width. Example: width 1080 gives 154.3..925.7 and
                        // shrinkWidth 96.4, so the box becomes 250.7..829.3.
                        float shrinkWidth = (CropControl.this.right-CropControl.this.left)/8;
                        CropControl.this.left= CropControl.this.left+shrinkWidth;
                        CropControl.this.right = CropControl.this.right-shrinkWidth;
                        resizeCropBox(left, top, right, bottom);
                    }else if(cropAreaType==RECT_43) {
                        int left = (int)CropControl.this.left; int top=(int)CropControl.this.top;
                        int right = (int)CropControl.this.right; int bottom=(int)CropControl.this.bottom;
                        initSquare();
                        // RECT_43 does the same with height, keeping 3/4 of it.
                        float shrinkHeight = (CropControl.this.bottom-CropControl.this.top)/8;
                        CropControl.this.top=CropControl.this.top+shrinkHeight;
                        CropControl.this.bottom = CropControl.this.bottom-shrinkHeight;
                        resizeCropBox(left, top, right, bottom);
                    }
                }
            }
            return true;
        }

        private void initSquare() {

            // The default box, inset by a seventh of the view on each side; it is square only if
            // the view is.
            CropControl.this.left =width/7;
            CropControl.this.top =height/7;
            CropControl.this.right =width -width/7;
            CropControl.this.bottom =height - height/7;
        }

        private void setNextCropAreaType() {

            // Cycles SQUARE, RECT_34, RECT_43 and back to SQUARE; any other value also goes to
            // SQUARE.
            if(cropAreaType==SQUARE) cropAreaType=RECT_34; else
            if(cropAreaType==RECT_34) cropAreaType=RECT_43; else
                                  cropAreaType=SQUARE;
        }
    }
}
