/*
 * Lets the user drag the info list sideways and, on release, snaps it either off screen to the
 * right or back to its resting x, the button width. The down point is saved in x1/y1. Each move
 * whose horizontal distance from that point exceeds the vertical one shifts the view by that
 * distance and consumes the event, and other events go to normal RecyclerView handling. Hiding
 * stores the collapsed state and tells the parent, which must implement
 * InfoPanelViewAnimationsListener, so it can show its expand button.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import pl.com.norveno.android.libs.mlas.R;

public class InfoPanelsRecyclerView extends RecyclerView {

    private float x1;
    private float y1;
    private float x2;
    private float y2;

    public InfoPanelsRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Any x other than exactly the button width counts as moved, compared with float
                // equality.
                if (!isInOriginalPlace()) {
                    animateSlide();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                x2 = event.getX();
                y2 = event.getY();
                float deltaX = x2 - x1;
                float deltaY = y2 - y1;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                // Deltas are measured from the down point, not from the previous move.
                if(isMovingHorizontallyToTheRight(absDeltaX, absDeltaY) && getX() >= getButtonWidth()) {
                    setX(getX() + deltaX);
                    invalidate();
                    return true;
                }
        }
        // The down is taken, so the moves and the release that follow come here too.
        return super.onTouchEvent(event) || action == MotionEvent.ACTION_DOWN;
    }

    private void animateSlide() {
        final boolean animateHide = animateHide();
        if (animateHide) {
            // Moves right from the current x to the width plus the button width. For example,
            // width 600, button 48 and x 350 move 298 to end at 648.
            final TranslateAnimation animation = new TranslateAnimation(0, getWidth() - getX() + getButtonWidth(), 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                        // This sum reduces to getWidth() + getButtonWidth(), the same off-screen x
                        // the animation ended at.
                        setX(getX() + getWidth() - getX() + getButtonWidth());
                        InfoPanelPersister.persistExpanded(getContext(), false);
                        ((InfoPanelViewAnimationsListener) getParent()).infoPanelOutOfScreen();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setDuration(200);
            startAnimation(animation);
        } else {
            // Moves left back to the button width. For example, x 200 with button 48 moves 152.
            final TranslateAnimation animation = new TranslateAnimation(0, -(getX() - getButtonWidth()), 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                    setX(getButtonWidth());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setDuration(200);
            startAnimation(animation);
        }
    }

    /**
     * Compares only magnitudes, so a drag in either horizontal direction passes.
     */
    private boolean isMovingHorizontallyToTheRight(float absDeltaX, float absDeltaY) {
        return absDeltaX > absDeltaY;
    }

    private float getButtonWidth() {
        // getDimension returns pixels, the same unit as getX.
        return getContext().getResources().getDimension(R.dimen.map_button_size_forced_small);
    }

    private boolean animateHide() {
        // Hides once the left edge has passed half the view's own width, for example 300 for a
        // 600-wide list.
        return getX() >= getWidth() / 2.0f;
    }

    private boolean isInOriginalPlace() {
        return getX() == getButtonWidth();
    }

}
