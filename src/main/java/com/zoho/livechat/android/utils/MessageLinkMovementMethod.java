/*
 * Turns a finger lift on message text into opening the link under it: the touch point is mapped to
 * a character offset in the view's layout, and the first URL span covering that character is
 * handed to LiveChatUtil.handleUri; any other touch falls through to LinkMovementMethod.
 */
package com.zoho.livechat.android.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for formatted message text: a tap on a link opens it through
 * LiveChatUtil.handleUri; other spans behave as with LinkMovementMethod.
 */
public class MessageLinkMovementMethod extends LinkMovementMethod {
    private static MessageLinkMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new MessageLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Padding is subtracted and scroll added so the touch point lands in layout
            // coordinates, even when the text view is scrolled.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                if (links.length > 0) {
                    LiveChatUtil.handleUri(widget.getContext(), links[0].getURL());
                    // Consuming the lift here keeps LinkMovementMethod from also handling the same
                    // link.
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
