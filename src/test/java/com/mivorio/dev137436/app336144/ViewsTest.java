package com.mivorio.dev137436.app336144;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Keeps the rectangles drawn on it. */
    private static final class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            rects.add(new Rect(rect));
        }
    }

    @Test
    public void scrimLayoutsDrawOverTheInsetEdgesOnceInsetsArrive() throws Exception {
        final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        for (Class<? extends ViewGroup> type : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            final ViewGroup layout = type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, attrs);
            layout.layout(0, 0, 100, 100);
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            assertTrue(canvas.rects.isEmpty());

            final Method fitSystemWindows = type.getDeclaredMethod("fitSystemWindows", Rect.class);
            fitSystemWindows.setAccessible(true);
            assertEquals(true, fitSystemWindows.invoke(layout, new Rect(1, 2, 3, 4)));
            assertFalse(layout.willNotDraw());
            canvas = new RecordingCanvas();
            layout.draw(canvas);
            assertEquals(type.getSimpleName(), Arrays.asList(new Rect(0, 0, 100, 2), new Rect(0, 96, 100, 100), new Rect(0, 2, 1, 96),
                    new Rect(97, 2, 100, 96)), canvas.rects);
        }
    }

    @Test
    public void scrollingTextKeepsItsMarqueeThroughFocusLosses() throws Exception {
        final ScrollingTextView view = new ScrollingTextView(activity);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setText("a line of text far too long to fit into the few pixels that this view is given");
        activity.setContentView(view, new ViewGroup.LayoutParams(40, ViewGroup.LayoutParams.WRAP_CONTENT));
        TestSupport.idle();
        // Robolectric's window never reports the view as visible, which the marquee waits for.
        view.onVisibilityAggregated(true);
        view.onWindowFocusChanged(true);

        view.onFocusChanged(false, 0, null);
        view.onWindowFocusChanged(false);

        assertTrue(view.isFocused());
        final Field marqueeField = TextView.class.getDeclaredField("mMarquee");
        marqueeField.setAccessible(true);
        final Object marquee = marqueeField.get(view);
        final Method isStopped = marquee.getClass().getDeclaredMethod("isStopped");
        isStopped.setAccessible(true);
        assertEquals(false, isStopped.invoke(marquee));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenRemoved() {
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter() { });
        root.addView(list);
        assertNotNull(list.getAdapter());

        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
