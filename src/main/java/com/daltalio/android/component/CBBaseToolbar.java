/*
 * Horizontal toolbar of five slots (left, left2, center, right2 and right), each a LinearLayout
 * holding a placeholder button with fixed ids 100 to 104. The constructor runs init, which sets
 * the background and then calls buildButtons; subclasses override buildButtons to build their own
 * slots instead. Each slot container is created lazily by its getter, and buildButtons calls the
 * getter before it adds the container field itself, so that order must be kept. Because
 * buildButtons runs inside the superclass constructor, a subclass's field initializers have not
 * yet run when it executes.
 */
package com.daltalio.android.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daltalio.android.R;

public class CBBaseToolbar extends LinearLayout {
    protected LinearLayout leftLayout;
    protected LinearLayout left2Layout;
    protected LinearLayout centerLayout;
    protected LinearLayout right2Layout;
    protected LinearLayout rightLayout;
    
    protected Button leftButton;
    protected Button rightButton;
    protected Button centerButton;
    protected Button left2Button;
    protected Button right2Button;
 
    /**
     * Button height in dp, converted to pixels by dpToPx before use.
     */
    protected final int buttonHeight = 35;
    protected final int toolbarHeight = 35;
    
    /**
     * Fixed view ids for the five buttons, so callers can look them up with findViewById;
     * CBListViewToolbar reuses rightButtonId.
     */
    protected final int leftButtonId = 100;
    protected final int left2ButtonId = 101;
    protected final int centerButtonId = 102;
    protected final int right2ButtonId = 103;
    protected final int rightButtonId = 104;

    public CBBaseToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.back_bar);
        this.buildButtons();
    }
    
    /**
     * Scales by screen density and truncates: 35 dp at density 1.5 gives 52.5, returned as 52 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int)(dp*displayMetrics.density);
    }
    
    protected void buildButtons() {
        //Button作成
        int buttonHeightPx = dpToPx(buttonHeight);
        
        // Each button gets the shared selector background, white placeholder text and content
        // width, and is buttonHeightPx tall inside its slot.
        leftButton = new Button(getContext());
        leftButton.setBackgroundResource(R.drawable.bar_button_selector);
        leftButton.setId(leftButtonId);
        leftButton.setText("左");
        leftButton.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeightPx);
        // This margin is applied as raw pixels, not scaled by density.
        int buttonMarginPx = 10;
        param.setMargins(buttonMarginPx, 0, buttonMarginPx, 0);
        // getLeftLayout creates leftLayout on its first call, so the field is non-null when it is
        // added to the toolbar just below.
        getLeftLayout().addView(leftButton, param);
        // Every slot uses MATCH_PARENT width with the same weight of 6, so the negative surplus is
        // split evenly and each slot ends up a fifth of the toolbar's width.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 6f);
        this.addView(leftLayout, leftParams);
        
        left2Button = new Button(getContext());
        left2Button.setBackgroundResource(R.drawable.bar_button_selector);
        left2Button.setId(left2ButtonId);
        left2Button.setText("左2");
        left2Button.setTextColor(Color.WHITE);
        param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeightPx);
        param.setMargins(buttonMarginPx, 0, buttonMarginPx, 0);
        getLeft2Layout().addView(left2Button, param);
        LinearLayout.LayoutParams left2Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 6f);
        this.addView(left2Layout, left2Params);
        
        centerButton = new Button(getContext());
        centerButton.setBackgroundResource(R.drawable.bar_button_selector);
        centerButton.setId(centerButtonId);
        centerButton.setText("中央");
        centerButton.setTextColor(Color.WHITE);
        param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeightPx);
        param.setMargins(buttonMarginPx, 0, buttonMarginPx, 0);
        getCenterLayout().addView(centerButton, param);
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 6f);
        this.addView(centerLayout, centerParams);
        
        right2Button = new Button(getContext());
        right2Button.setBackgroundResource(R.drawable.bar_button_selector);
        right2Button.setId(right2ButtonId);
        right2Button.setText("右2");
        right2Button.setTextColor(Color.WHITE);
        param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeightPx);
        param.setMargins(buttonMarginPx, 0, buttonMarginPx, 0);
        getRight2Layout().addView(right2Button, param);
        LinearLayout.LayoutParams right2Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 6f);
        this.addView(right2Layout, right2Params);
        
        rightButton = new Button(getContext());
        rightButton.setBackgroundResource(R.drawable.bar_button_selector);
        rightButton.setId(rightButtonId);
        rightButton.setText("右");
        rightButton.setTextColor(Color.WHITE);
        param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeightPx);
        param.setMargins(buttonMarginPx, 0, buttonMarginPx, 0);
        getRightLayout().addView(rightButton, param);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 6f);
        this.addView(rightLayout, rightParams);
    }
    
    /**
     * Lazily creates the center slot; the three inner slots center their content, while the outer
     * two hug their edge and center vertically.
     */
    protected LinearLayout getCenterLayout() {
        if(centerLayout == null){
            centerLayout = new LinearLayout(getContext());
            centerLayout.setGravity(Gravity.CENTER);
        }
        return centerLayout;
    }
    
    protected LinearLayout getLeft2Layout() {
        if(left2Layout == null){
            left2Layout = new LinearLayout(getContext());
            left2Layout.setGravity(Gravity.CENTER);
        }
        return left2Layout;
    }
    
    protected LinearLayout getLeftLayout() {
        if(leftLayout==null){
            leftLayout = new LinearLayout(getContext());
            leftLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        return leftLayout;
    }
    
    protected LinearLayout getRight2Layout() {
        if(right2Layout==null){
            right2Layout = new LinearLayout(getContext());
            right2Layout.setGravity(Gravity.CENTER);
        }
        return right2Layout;
    }
    
    protected LinearLayout getRightLayout() {
        if(rightLayout==null){
            rightLayout = new LinearLayout(getContext());
            rightLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        return rightLayout;
    }
}
