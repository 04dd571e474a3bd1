/*
 * Checks two view helpers. ColumnGridLayoutManager keeps the column count it was built with until
 * the first layout, and on a large screen it then works the count out from the RecyclerView's
 * width. CustomCheckboxPreference lets its bound title wrap without a line limit and shows the
 * checked state in its checkbox. The grid is laid out inside a plain activity, and the preference
 * is bound through a holder made for tests.
 */
package com.dallarix.klasikdj.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Lays out a RecyclerView 1600 px wide, given 3 columns before its first layout. */
    private static ColumnGridLayoutManager layOutGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView view = new RecyclerView(activity);
        // The fixed 1600 px width is what the column count is worked out from.
        root.addView(view, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // Not laid out yet: the count is kept until the first layout.
        assertEquals(3, manager.getSpanCount());
        // Runs the pending layout, after which the count may change.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * At mdpi, 1600 px is 1600 dp; on this large screen the manager turns that width into 4
     * columns.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksColumnsFromTheViewWidth() {
        ColumnGridLayoutManager manager = layOutGrid();
        assertEquals(4, manager.getSpanCount());
        // Detached and attached again, as on rotations: each time the count is worked out from 3.
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup root = (ViewGroup) view.getParent();
        // Two rounds catch a count that drifts after the first reattach.
        for (int i = 0; i < 2; i++) {
            root.removeView(view);
            root.addView(view);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, manager.getSpanCount());
        }
    }

    /**
     * On a normal screen of the same size the layout keeps the given 3.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheCount() {
        assertEquals(3, layOutGrid().getSpanCount());
    }

    /** Binds a preference to a holder of the given view, its checkbox put into its widget frame. */
    private static PreferenceViewHolder bind(ViewGroup view, boolean checked) {
        Context context = view.getContext();
        // Layouts with no widget frame, such as the bare FrameLayout below, get the checkbox added
        // to the view itself.
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference_widget_checkbox,
                widgetFrame != null ? widgetFrame : view);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.setChecked(checked);
        preference.onBindViewHolder(holder);
        return holder;
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceViewHolder holder = bind((ViewGroup) LayoutInflater.from(context).inflate(
                android.support.v7.preference.R.layout.preference, new FrameLayout(context), false), true);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A maximum of Integer.MAX_VALUE lines means the title is not cut short.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertTrue(((CheckBox) holder.findViewById(android.R.id.checkbox)).isChecked());
        // A layout without a title binds too.
        CheckBox checkbox = (CheckBox) bind(new FrameLayout(context), false).findViewById(android.R.id.checkbox);
        assertFalse(checkbox.isChecked());
    }
}
