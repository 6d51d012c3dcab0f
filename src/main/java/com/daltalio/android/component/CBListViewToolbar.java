/*
 * Toolbar variant that replaces the five placeholder buttons with a single image button in the
 * right slot, reusing rightButtonId. The image swaps to its pressed version while touched and back
 * on release.
 */
package com.daltalio.android.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.daltalio.android.R;

public class CBListViewToolbar extends CBBaseToolbar {

    /**
     * Assigned from buildButtons during the superclass constructor; it has no initializer, so that
     * assignment is not overwritten afterwards.
     */
    ImageButton eachMapButton;
    public CBListViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void buildButtons() {
        // Button作成
        int buttonHeightPx = dpToPx(buttonHeight);

        eachMapButton = new ImageButton(getContext());
        eachMapButton.setBackgroundColor(Color.TRANSPARENT);
        eachMapButton.setId(rightButtonId);
        eachMapButton.setImageResource(R.drawable.nav_btn_eachmap_up);
        eachMapButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    eachMapButton.setImageResource(R.drawable.nav_btn_eachmap_dwn);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    eachMapButton.setImageResource(R.drawable.nav_btn_eachmap_up);
                }
                // Returning false leaves the event to the button's own handling, so clicks still
                // fire.
                return false;
            }
        });
        // A square button, buttonHeightPx on each side.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(buttonHeightPx, buttonHeightPx);
        int buttonMarginPx = 10;
        param.setMargins(buttonMarginPx, 0, buttonMarginPx, 0);
        getRightLayout().addView(eachMapButton, param);
        // As the only weighted child, the right slot takes all of the toolbar's remaining width,
        // and its right gravity keeps the button at the edge.
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 6f);
        this.addView(rightLayout, rightParams);
    }
    
}
