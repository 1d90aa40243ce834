/*
 * Runs a TranslateAnimation over the offset between two positions. When it ends, the listener
 * moves the view's real layout there, because the animation alone only shifts where the view is
 * drawn.
 */
package jp.selmetia.app.Selmetia0021.UI;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view from one layout position to another and leaves it laid out there.
 */
public class TranslateAnimationEx extends TranslateAnimation implements Animation.AnimationListener {

    private View view;
    private int toX, toY;

    public TranslateAnimationEx(View view, long duration, int fromX, int toX, int fromY, int toY) {
        // These are deltas, not positions: fromX 100 with toX 140 slides the view 40 px.
        super(0, toX - fromX, 0, toY - fromY);
        this.view = view;
        this.toX = toX;
        this.toY = toY;
        setDuration(duration);
        setAnimationListener(this);
    }

    public void animate() {
        view.startAnimation(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing first drops the finished translation, so it is not drawn on top of the new
        // layout.
        view.clearAnimation();
        view.layout(toX, toY, toX + view.getWidth(), toY + view.getHeight());
    }

    @Override public void onAnimationStart(Animation animation) {}
    @Override public void onAnimationRepeat(Animation animation) {}
}
