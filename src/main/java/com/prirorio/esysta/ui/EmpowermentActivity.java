/*
 * Shows the latest empowerment score. A cursor loader queries the empowerment content URI, and
 * onLoadFinished fills an analysis-period line, the main message and an improvement section from
 * the first row. The app bar gains elevation only once the content is scrolled. The screen slides
 * in from the bottom on create and plays the reverse transition when it finishes. onPause
 * unregisters the activity from the repository bus.
 */
package com.prirorio.esysta.ui;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.DateFormatter;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.EmpowermentScore;
import com.prirorio.esysta.ui.widget.ObservableScrollView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EmpowermentActivity extends NavigationActivity implements LoaderManager.LoaderCallbacks<Cursor>, ObservableScrollView.ScrollCallbacks {

    private TextView dateText;
    private TextView messageTitle;
    private TextView messageBody;
    private TextView improvementTitle;
    private TextView improvementBody;
    private LinearLayout messageContainer;
    private TextView improvementUrl;

    private ObservableScrollView scrollView;
    private AppBarLayout appBar;

    @Override
    public void onScrolled(int yOffset) {
        // Flat at the top, raised after any downward scroll; for example, 0 gives 0F.
        boolean hasElevation = yOffset > 0;
        float elevation = getResources().getDimension(R.dimen.app_bar_elevation);
        appBar.setElevation(hasElevation ? elevation : 0F);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves every view as it was laid out.
        if (cursor.moveToFirst()) {
            EmpowermentScore empowermentScore = EmpowermentScore.fromCursor(cursor);

            // The period covers seven calendar days that end on the score's day. The start is six
            // days earlier at 00:00:00.000, and the end is the same day at 23:59:59.999. A score
            // dated on a Wednesday afternoon gives the previous Thursday through that Wednesday.
            Calendar start = new GregorianCalendar();
            start.setTimeInMillis(empowermentScore.getDateInMillis());
            start.add(Calendar.DATE, -6);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = new GregorianCalendar();
            end.setTimeInMillis(empowermentScore.getDateInMillis());
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);

            String start_date = DateFormatter.formatDate(this, start.getTimeInMillis());
            String end_date = DateFormatter.formatDate(this, end.getTimeInMillis());

            String period = getString(R.string.analysis_period, start_date, end_date);

            dateText.setText(period);
            messageTitle.setText(empowermentScore.getMessage().getTitle());
            messageBody.setText(Html.fromHtml(empowermentScore.getMessage().getDescription(), Html.FROM_HTML_MODE_LEGACY));

            // With an improvement description, the container is shown and the improvement fields
            // get that text with tappable links. Without one, the container is hidden and the
            // improvement fields repeat the main message instead.
            if (empowermentScore.getImprovementMessage().getDescription() != null) {
                messageContainer.setVisibility(View.VISIBLE);

                improvementTitle.setText(empowermentScore.getImprovementMessage().getTitle());
                improvementBody.setText(Html.fromHtml(empowermentScore.getImprovementMessage().getDescription(), Html.FROM_HTML_MODE_LEGACY));
                improvementBody.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                messageContainer.setVisibility(View.GONE);

                improvementTitle.setText(empowermentScore.getMessage().getTitle());
                improvementBody.setText(Html.fromHtml(empowermentScore.getMessage().getDescription(), Html.FROM_HTML_MODE_LEGACY));
            }

            if (empowermentScore.getImprovementMessage().getUrl() != null) {
                // The URL is wrapped in an anchor labelled with the further-info text, and
                // LinkMovementMethod makes it tappable.
                improvementUrl.setText(Html.fromHtml("<a href = \""
                        + empowermentScore.getImprovementMessage().getUrl() + "\">"
                        + getString(R.string.btn_further_info)
                        + "</a>", Html.FROM_HTML_MODE_LEGACY));
                improvementUrl.setMovementMethod(LinkMovementMethod.getInstance());
                improvementUrl.setVisibility(View.VISIBLE);
            } else {
                improvementUrl.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @SuppressLint({"NewApi", "CutPasteId"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empowerment);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        appBar = findViewById(R.id.app_bar);

        scrollView = findViewById(R.id.scroll_view);
        scrollView.setCallbacks(this);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onScrolled(scrollView.getScrollY());
            }
        });

        dateText = findViewById(R.id.date);

        messageTitle = findViewById(R.id.messageHeader);
        messageBody = findViewById(R.id.messageBody);

        improvementTitle = findViewById(R.id.improvementMessageHeader);
        improvementBody = findViewById(R.id.improvementMessageBody);

        messageContainer = findViewById(R.id.message);

        improvementUrl = findViewById(R.id.improvementMessageURL);

        // Id 0 is the only id onCreateLoader serves; any other id would get a null loader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected int getDefaultCheckedItemId() {
        return R.id.nav_empowerment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                return new CursorLoader(this, EsystaContract.EmpowermentContract.CONTENT_URI, EsystaContract.EmpowermentContract.PROJECTION, null, null, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        Application.getInstance().getRepository().unregister(this);

        // As in onCreate's transition, the reverse animation is applied only when the activity is
        // actually finishing.
        if (isFinishing())
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }
}
