// Stand-in for com.addisonelliott.segmentedbutton.SegmentedButtonGroup (SegmentedButton library),
// which is not served here. A horizontal LinearLayout whose child views (any View, e.g. Button or
// TextView, declared inside it in XML) are the segments; a tap on a child selects it.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private int position = 0;
    private OnPositionChangedListener onPositionChangedListener;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    // Every addView variant, including the inflater's, ends here.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(v -> {
            int tapped = indexOfChild(v);
            if (tapped != position) {
                setPosition(tapped, true);
                if (onPositionChangedListener != null) {
                    onPositionChangedListener.onPositionChanged(tapped);
                }
            }
        });
        showSelection();
    }

    public int getPosition() {
        return position;
    }

    /** Selects the segment at position without telling the listener; animate is ignored. */
    public void setPosition(int position, boolean animate) {
        this.position = position;
        showSelection();
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        onPositionChangedListener = listener;
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == position);
            child.setAlpha(i == position ? 1f : 0.5f);
        }
    }
}
