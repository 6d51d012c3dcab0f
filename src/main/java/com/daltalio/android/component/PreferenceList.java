/*
 * Simple list of text rows separated by divider views. The single-argument addView inserts a
 * divider before each new child once the list is non-empty, and addItems inflates one
 * preference_list_item row per string through it. addLayout instead puts a layout at the top, with
 * a divider below it when rows already exist. Each row highlights while pressed and reports a
 * release to the listener. The builder methods return this for chaining.
 */
package com.daltalio.android.component;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalio.android.R;

public class PreferenceList extends LinearLayout {
  private OnItemClickListener listener;

  public PreferenceList(Context context) {
    super(context);
  }

  public PreferenceList(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void addItem(int layoutId, String text) {
    ViewGroup layout = (ViewGroup) View.inflate(getContext(), layoutId, null);
    ((TextView) layout.findViewById(R.id.text_for_list)).setText(text);
    layout.setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // A release inside the row fires the listener; a cancel or an outside touch only restores
        // the normal look.
        boolean callback = false;
        Resources res = getContext().getResources();
        TextView text = (TextView) v.findViewById(R.id.text_for_list);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          v.setBackgroundDrawable(res.getDrawable(R.drawable.list_item_pressed));
          text.setTextColor(res.getColor(R.color.white));
          // On press only the highlight is applied; returning false lets the row's own touch
          // handling run as well.
          return false;
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
          callback = false;
          break;
        case MotionEvent.ACTION_UP:
          callback = true;
          break;
        default:
          return false;
        }
        v.setBackgroundDrawable(res.getDrawable(R.drawable.list_item));
        text.setTextColor(res.getColor(R.color.black));
        if (callback) {
          // There is no null check here, so setListener must be called before any row can be
          // released.
          listener.onItemClick(v);
        }
        return false;
      }
    });
    addView(layout);
  }

  public PreferenceList addLayout(int resId) {
    Context context = getContext();
    int count = getChildCount();
    if (count > 0) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The indexed addView bypasses the divider-adding override. The divider goes in at index 0
      // and the layout then goes in front of it, giving layout, divider, then the old rows.
      addView(inflater.inflate(R.layout.divider, this, false), 0);
    }
    addView(View.inflate(context, resId, null), 0);
    return this;
  }

  public PreferenceList setListener(OnItemClickListener listener) {
    this.listener = listener;
    return this;
  }

  public PreferenceList addItems(String[] items) {
    for (String text : items) {
      addItem(R.layout.preference_list_item, text);
    }
    return this;
  }

  @Override
  public void addView(View child) {
    int count = getChildCount();
    if (count > 0) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      super.addView(inflater.inflate(R.layout.divider, this, false));
    }
    super.addView(child);
  }

  public interface OnItemClickListener {
    void onItemClick(View view);
  }
}
