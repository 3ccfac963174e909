/*
 * Hosts the diary timeline. A TextSwitcher in the toolbar shows the date header that the timeline
 * fragment pushes through the header callbacks, and the fab opens the add-entry sheet preset to a
 * date. onDateChanged keeps eventDateMillis current and onClick reads it. The sheet therefore gets
 * the most recently reported timeline date, or the activity's creation time if none has been
 * reported yet.
 */
package com.prirorio.esysta.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.log.DialogHelper;

import com.prirorio.esysta.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DiaryActivity extends NavigationActivity implements TimelineFragment.OnDateHeaderListener, SwipeRefreshLayout.OnRefreshListener, TimelineFragment.OnTimelineDateListener, View.OnClickListener {
    private TextSwitcher textSwitcher;
    /**
     * Starts as the time the activity was created and changes only in onDateChanged.
     */
    private long eventDateMillis = System.currentTimeMillis();

    @Override
    public void onRefresh() {
        refreshAllData(true);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only otherwise does the back press go to the dispatcher.
        if (isDrawerOpen()) closeDrawer();
        else DialogHelper.handleBackPressed(this, getOnBackPressedDispatcher());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                Bundle arguments = new Bundle();
                // The sheet receives the tracked date under this key.
                arguments.putLong("com.prirorio.esysta.extra.EVENT_DATE_TIME_IN_MILLIS", eventDateMillis);
                showAddEntrySheet(arguments);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diary);

        textSwitcher = findViewById(R.id.text_switcher);
        // The factory builds the text views the switcher flips between. Each one is white, centred
        // vertically and not forced to capitals.
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(DiaryActivity.this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextAppearance(DiaryActivity.this, R.style.TextAppearance_Tab);
                textView.setTextColor(ContextCompat.getColor(DiaryActivity.this, android.R.color.white));
                textView.setAllCaps(false);

                return textView;
            }
        });

        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showDataEntryPromptsIfNeeded();
    }

    @Override
    public void setHeaderWithAnimation(CharSequence text, Animation inAnimation, Animation outAnimation) {
        textSwitcher.setInAnimation(inAnimation);
        textSwitcher.setOutAnimation(outAnimation);
        textSwitcher.setText(text);
    }

    @Override
    public void onDateChanged(long timestampInMillis) {
        // A timestamp of 0 means the current time. Any other timestamp is moved one minute later,
        // so 1,000,000 becomes 1,060,000.
        eventDateMillis = (timestampInMillis == 0) ? System.currentTimeMillis() : timestampInMillis + 60000;
    }

    @Override
    protected int getDefaultCheckedItemId() {
        return R.id.nav_diary;
    }

    @Override
    public void setHeaderText(CharSequence text) {
        // Replaces the text without animation. The switcher is revealed and animated in only the
        // first time it is still hidden.
        textSwitcher.setCurrentText(text);

        if (!textSwitcher.isShown()) {
            textSwitcher.setVisibility(View.VISIBLE);
            DialogHelper.animateIn(this, textSwitcher);
        }
    }

    @Override
    boolean isSyncRequired() {
        return true;
    }
}
