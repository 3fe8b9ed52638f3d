/*
 * Static helpers over Android view trees. They iterate children recursively or flat, search
 * breadth-first for a view of a given class, detach a view, find a child's index, compute a view's
 * visible rectangle in window coordinates and disable a whole subtree.
 */
package com.dravovex;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.LinkedList;

public final class ViewUtils {

    /**
     * Reused by each getViewRectOnScreen call to receive window coordinates, so no array is
     * allocated per call.
     */
    private static final int[] tempBuffer = new int[2];

    /**
     * Walks depth-first in pre-order, so each child reaches the action before its own descendants.
     * The group itself is not visited, and null does nothing.
     */
    public static void foreachChild(ViewGroup group, Action<View> action) {
        if (group != null) {
            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                action.act(child);
                if (child instanceof ViewGroup) {
                    foreachChild((ViewGroup)child, action);
                }
            }
        }
    }

    /**
     * Visits only the immediate children, without recursion.
     */
    public static void foreachDirectChild(ViewGroup group, Action<View> action) {
        if (group != null) {
            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                action.act(child);
            }
        }
    }

    public static void removeFromParent(View v) {
        ViewParent parent = v.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(v);
        }
    }

    /**
     * Searches breadth-first, starting with root itself, so the match nearest the root wins and
     * siblings are tried in child order. Returns null if nothing matches.
     */
    public static <T extends View> T firstChildOfType(View root, Class<T> clazz) {
        LinkedList<View> bfs = new LinkedList<View>();
        bfs.addLast(root);
        while (!bfs.isEmpty()) {
            View first = bfs.removeFirst();
            if (first == null) {
                continue;
            }

            if (clazz.isInstance(first)) {
                return (T)first;
            }

            if (first instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)first;
                int count = group.getChildCount();
                for (int i=0; i<count; i++) {
                    View child = group.getChildAt(i);
                    bfs.addLast(child);
                }
            }
        }

        return null;
    }

    /**
     * Compares by identity and returns -1 when subview is not a direct child.
     */
    public static int getSubviewIndex(ViewGroup parent, View subview) {
        int count = parent.getChildCount();
        for (int i=0; i<count; i++) {
            if (subview == parent.getChildAt(i)) {
                return i;
            }
        }
        return -1;
    }

    public static Rect getViewRectOnScreen(View view) {
        Rect visible = new Rect();
        view.getLocalVisibleRect(visible);
        view.getLocationInWindow(tempBuffer);
        // Keeps the visible size but moves the top-left corner to the window position, so visible
        // (0,10)-(100,60) at window (20,200) becomes (20,200)-(120,250).
        visible.offsetTo(tempBuffer[0], tempBuffer[1]);
        return visible;
    }

    public static void disableTree(View view) {
        if (view != null) {
            // The root is disabled here because foreachChild visits only descendants.
            view.setEnabled(false);
            if (view instanceof ViewGroup) {
                foreachChild((ViewGroup) view, new Action<View>() {
                    @Override
                    public void act(View obj) {
                        obj.setEnabled(false);
                    }
                });
            }
        }
    }
}
