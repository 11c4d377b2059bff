/*
 * Lays out a horizontal panel holding an expand button and a RecyclerView of info rows, inflated
 * from view_info_panel, and slides the list in and out of view. After the first layout, once
 * widths are known, the persisted expanded flag decides whether the list is shown or parked off to
 * the right with the button beside it. Tapping the button slides the list left to the button's
 * width and stores the expanded state. The list itself reports through infoPanelOutOfScreen when
 * it has been swiped away, and that brings the button back.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.mlas.R;

public class InfoPanelView extends LinearLayout implements InfoPanelViewAnimationsListener {

    private ImageButton expandButton;
    private RecyclerView recyclerView;

    public InfoPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.RIGHT);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_info_panel, this, true);
        // Child order in view_info_panel matters: index 0 must be the button and index 1 the
        // RecyclerView, here and in setAdapter.
        expandButton = (ImageButton) getChildAt(0);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandInfoPanel();
            }
        });
        recyclerView = (RecyclerView) getChildAt(1);
        // Widths are zero until the first layout pass, so the starting positions are set from a
        // one-shot global layout listener that removes itself before running.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initVisibilities();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private void expandInfoPanel() {
        // Moves the list left by its width minus the button width, which from the collapsed x (the
        // list width) ends at the button width. For example, width 600 and button 48 go from 600
        // to 48.
        final TranslateAnimation animation = new TranslateAnimation(0, -(recyclerView.getWidth() - expandButton.getWidth()), 0, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                recyclerView.setVisibility(VISIBLE);
                hideButton();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation only draws the view shifted, so the animation is cleared
                // and setX commits the position where it ended.
                recyclerView.clearAnimation();
                recyclerView.setX(expandButton.getWidth());
                InfoPanelPersister.persistExpanded(getContext(), true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(200);
        recyclerView.startAnimation(animation);
    }

    private void initVisibilities() {
        if (!InfoPanelPersister.isExpanded(getContext())) {
            recyclerView.setVisibility(INVISIBLE);
            // Both views are parked at x equal to the list width, which is the starting point
            // expandInfoPanel's translation assumes.
            recyclerView.setX(recyclerView.getWidth());
            expandButton.setVisibility(VISIBLE);
            expandButton.setX(recyclerView.getWidth());
        } else {
            recyclerView.setVisibility(VISIBLE);
            expandButton.setVisibility(INVISIBLE);
        }
    }


    public void setAdapter(InfoPanelAdapter adapter) {
        RecyclerView recyclerView = (RecyclerView) getChildAt(1);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches on the panel background unhandled, so they go on to the
        // parent.
        return false;
    }

    @Override
    public void infoPanelOutOfScreen() {
        // InfoPanelsRecyclerView calls this on its parent once it has slid off screen.
        showButton();
    }

    /**
     * Fades the button to transparent over 100 ms without changing its visibility, which is why
     * showButton resets alpha to 1.
     */
    private void hideButton() {
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
        fadeOut.setDuration(100);
        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                expandButton.setAlpha((float) animation.getAnimatedValue());
            }
        });
        fadeOut.start();
    }

    private void showButton() {
        // Starts the button one button width right of its resting x and slides it left by that
        // width. For example, list 600 and button 48 go from 648 to 600.
        expandButton.setX(recyclerView.getWidth() + expandButton.getWidth());
        final TranslateAnimation animation = new TranslateAnimation(0, -expandButton.getWidth(), 0, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                expandButton.setVisibility(VISIBLE);
                expandButton.setAlpha(1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expandButton.clearAnimation();
                // Commits the resting x once the drawn-only translation is cleared.
                expandButton.setX(recyclerView.getWidth());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(200);
        expandButton.startAnimation(animation);
    }
}
