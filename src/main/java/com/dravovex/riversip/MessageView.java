/*
 * Builds a non-selectable row showing one message centered in a RelativeLayout. The product
 * strategy, picked once from RiversipApplication.isTapuz(), decides the TextView class and whether
 * the text is converted for bidi display. An optional Styler restyles the row on every bind.
 * onSetDataView lets subclasses adjust only newly created rows.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravovex.riversip.components.BidiSafeTextView;
import com.dravovex.riversip.components.RiversipTextView;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;

class MessageView implements IDisplayedItem {
    private final String message;
    private final Styler styler;
    private final MyProductStrategy myStrategy;


    public MessageView(String message) {
        this(message, null);
    }

    public MessageView(String message, final Styler styler) {
        this.message = message;
        this.styler = styler;
        if (RiversipApplication.isTapuz()) {
            myStrategy = new TapuzProductStrategy();
        } else {
            myStrategy = new PlainProductStrategy();
        }
    }

    @Override
    public void InvokeItemPressed(IListItemContext list) {
    }

    @Override
    public void InvokeItemLongPressed(IListItemContext list) {
    }

    /**
     * Shared constant returned by viewType(); setDataView assumes any convertView passed in was
     * built here.
     */
    public final static int viewType = 4;

    @Override
    public final View setDataView(View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            RelativeLayout wrapper = new RelativeLayout(parent.getContext());
            view = wrapper;
            TextView textView = myStrategy.createTextView(parent.getContext());
            // The id lets the reuse path below find the text view again in a recycled wrapper.
            textView.setId(R.id.textView);
            textView.setFocusable(false);
            myStrategy.setText(textView, message);
            textView.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Margins are raw pixels, not dp: 10 left and right, 5 top and bottom.
            lp.setMargins(10, 5, 10, 5);
            textView.setLayoutParams(lp);

            // The one-argument setTextSize uses scaled pixels, so 24 follows the user's font
            // scale.
            textView.setTextSize(24.f);
            wrapper.addView(textView);
            // Runs before the styler, so the styler sees, and can override, what the subclass set.
            onSetDataView(textView, wrapper);
            if (styler != null) {
                styler.style(textView, wrapper);
            }
        } else {
            // Reuse only replaces the text; layout, size and the subclass hook stay as first
            // built, and the styler runs again.
            TextView textView = ((TextView) convertView.findViewById(R.id.textView));
            myStrategy.setText(textView, message);
            view = convertView;
            if (styler != null) {
                styler.style(textView, (RelativeLayout) convertView);
            }
        }
        return view;
    }

    /**
     * Hook for subclasses, called only when a row is first created.
     */
    protected void onSetDataView(TextView textView, RelativeLayout wrapper) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int viewType() {
        return viewType;
    }

    public interface Styler {

        void style(TextView textView, RelativeLayout wrapper);
    }

    private interface MyProductStrategy {
        TextView createTextView(Context context);
        void setText(TextView textView, String message);
    }

    private static class TapuzProductStrategy implements MyProductStrategy {
        @Override
        public TextView createTextView(Context context) {
            return new BidiSafeTextView(context);
        }

        @Override
        public void setText(TextView textView, String message) {
            // Sets the logical text first, so the conversion works on what the view now holds.
            textView.setText(message);
            TextViewExtensionMethods.logicalToVisualIfYouNeed(textView);
        }
    }

    private static class PlainProductStrategy implements MyProductStrategy {
        @Override
        public TextView createTextView(Context context) {
            return new RiversipTextView(context);
        }

        @Override
        public void setText(TextView textView, String message) {
            textView.setText(message);
        }
    }
}
