/*
 * Title bar built as a left button container, an inflated title layout and a right button
 * container, in that child order. Containers come from the button_container layout, with their own
 * layout params copied and a gravity set, so buttons sit left or right and are vertically
 * centered. addButton inflates a button into any container, and the two-argument form always uses
 * the left one. Right-side buttons need getRightContainer with the three-argument form.
 */
package com.daltalio.android.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalio.android.R;

public class TopBar extends LinearLayout {
  private LinearLayout leftContainer;
  private LinearLayout rightContainer;
  private TextView titleView;

  public TopBar(Context context) {
    super(context);
    init();
  }

  public TopBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    leftContainer = createContainer(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    LinearLayout layout = (LinearLayout) ((LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.title, this, false);
    // The title text view is taken as the first child of the title layout.
    titleView = (TextView) layout.getChildAt(0);
    addView(layout);
    rightContainer = createContainer(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
  }

  private LinearLayout createContainer(int gravity) {
    LinearLayout container = (LinearLayout) ((LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button_container, this, false);
    // Inflating with this as root but not attached gives the container its LayoutParams from XML;
    // they are copied so that only the gravity changes.
    LayoutParams lp = new LayoutParams(container.getLayoutParams());
    lp.gravity = gravity;
    container.setLayoutParams(lp);
    addView(container);
    return container;
  }

  public Button addButton(CharSequence text, OnClickListener listener, ViewGroup container) {
    Button button = (Button) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.button, container, false);
    button.setText(text);
    button.setOnClickListener(listener);
    container.addView(button);
    return button;
  }

  public TopBar setTitle(int resId) {
    titleView.setText(resId);
    return this;
  }

  public TopBar addButton(CharSequence text, OnClickListener listener) {
    addButton(text, listener, leftContainer);
    return this;
  }

  public LinearLayout getLeftContainer() {
    return leftContainer;
  }

  public LinearLayout getRightContainer() {
    return rightContainer;
  }

  public CharSequence getTitle() {
    return titleView.getText();
  }
}
