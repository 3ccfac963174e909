/*
 * Displays the item timeline as a RecyclerView fed by a CursorLoader over the items content URI.
 * Tapping an item opens the matching input screen or a confirmation dialog, and scrolling near the
 * end requests older entries through SyncRequests. The host context must implement the
 * date-header, refresh and timeline-date listeners; onAttach casts it and onDetach clears them.
 * Scroll callbacks derive the header text and a header timestamp from the first visible rows,
 * while bus events received between onResume and onPause switch the adapter footer between
 * loading, error and end states and stop the refresh spinner. The list stays hidden until the
 * first load has restored the saved scroll position.
 */
package com.prirorio.esysta.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;

import adapters.ItemAdapter;

import app.dialog.PreparationConfirmationDialog;

import app.dialog.TalriNiaInputDialog;

import app.events.EntriesLoadedEvent;

import app.events.Flag;

import app.events.MoreEntriesAvailableEvent;

import app.events.NoMoreEntriesEvent;

import events.UnauthorizedEvent;

import app.sync.SyncRequests;

import app.log.AppPreferences;

import app.log.DateFormatter;

import app.log.DialogHelper;

public class TimelineFragment extends Fragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String[] projection = EsystaContract.ItemsContract.PROJECTION;
    private OnDateHeaderListener listener;
    private OnTimelineDateListener dateListener;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Animation textInFromButton;
    private Animation textInFromTop;
    private Animation textOutToBottom;
    private Animation textOutToTop;
    /**
     * Formatted date of the newest row, or of the current time when the cursor is empty, shown
     * when no date position precedes the first visible row.
     */
    private String currentDate;
    /**
     * Layout manager state read in onCreate and applied in the first onLoadFinished after the view
     * is created, so the position is restored once rows exist.
     */
    private Parcelable savedLayoutState;
    /**
     * Read once from the sign-in state in onCreate; it gates both swipe-to-refresh and
     * scroll-triggered loading.
     */
    private boolean refreshEnabled;
    /**
     * Survives recreation through the saved state; once true, scrolling no longer calls
     * requestMore.
     */
    private boolean noMoreEntries;
    private View emptyView;
    /**
     * Set in onCreateView and cleared by the next onLoadFinished, so the restore and fade-in
     * happen once per view.
     */
    private boolean restorePending;

    /**
     * These cache the positions from the previous onScrolled call so each block runs only when its
     * position changes; NO_POSITION forces the first pass.
     */
    private int lastFirstVisiblePosition = RecyclerView.NO_POSITION;
    private int lastDatePosition = RecyclerView.NO_POSITION;
    private int lastVisiblePosition = RecyclerView.NO_POSITION;

    /**
     * Besides real scrolls, onLoadFinished calls this listener with dx and dy both 0 to refresh
     * the header after each load.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {

            // False for that synthetic call, so a reload alone never triggers paging.
            final boolean hasScrolled = dx != 0 || dy != 0;

            final int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItemPos != lastFirstVisiblePosition) {
                // NO_POSITION from previousItemPosition means no date position lies before the
                // first visible row, so currentDate is used.
                final int datePos = adapter.previousItemPosition(firstVisibleItemPos);
                if (datePos != lastDatePosition) {
                    String date;
                    if (datePos == RecyclerView.NO_POSITION) {
                        date = currentDate;
                    } else {
                        date = adapter.getHeader(datePos);
                    }
                    // With no vertical movement the text is set directly. Otherwise it animates,
                    // sliding down when the new date position is greater: moving from position 3
                    // to 10 gives slideDown true.
                    if (dy == 0) {
                        if (listener != null) {
                            listener.setHeaderText(date);
                        }
                    } else {
                        animateDateHeader(date, datePos > lastDatePosition);
                    }
                    lastDatePosition = datePos;
                }
                lastFirstVisiblePosition = firstVisibleItemPos;
            }

            // Stays 0 while the first completely visible row is position 0 or NO_POSITION (-1), so
            // the host receives 0 at the top of the list.
            long headerDate = 0;
            final int firstCompletelyVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPos > 0) {
                View firstVisibleItem = layoutManager.findViewByPosition(firstVisibleItemPos);
                // If the first visible row is partly scrolled off (negative top), the lookup
                // starts from the first completely visible row instead.
                final int position = adapter.nextItemPosition(firstVisibleItem.getTop() < 0
                        ? firstCompletelyVisibleItemPos : firstVisibleItemPos);
                headerDate = Item.getEventDateTimeInMillisFromCursor(adapter.getItemCursor(position));
            }

            if (dateListener != null) {
                dateListener.onDateChanged(headerDate);
            }

            final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            if (lastVisibleItemPosition != lastVisiblePosition) {

                // load more entries once the list nears its end
                if (lastVisibleItemPosition >= layoutManager.getItemCount() - 4
                        && refreshEnabled
                        && !noMoreEntries
                        && hasScrolled
                        && !adapter.isLoading()) {
                    adapter.showLoading();
                    SyncRequests.requestMore(getContext());
                }
                lastVisiblePosition = lastVisibleItemPosition;
            }
        }
    };

    /**
     * slideDown pairs the in-from-button animation with out-to-top; otherwise in-from-top is
     * paired with out-to-bottom.
     */
    private void animateDateHeader(final String date, final boolean slideDown) {
        final Animation inAnimation = slideDown ? textInFromButton : textInFromTop;
        final Animation outAnimation = slideDown ? textOutToTop : textOutToBottom;

        if (listener != null) {
            listener.setHeaderWithAnimation(date, inAnimation, outAnimation);
        }
    }

    private void showInterruptedDialog(final long id) {
        final TalriNiaInputDialog dialog = new TalriNiaInputDialog();
        Bundle args = new Bundle();

        args.putInt("title_id", R.string.application_interrupted_dialog_title);
        args.putInt("message_id", R.string.application_interrupted_dialog_text);
        args.putInt("positive_button_id", android.R.string.ok);
        args.putInt("negative_button_id", R.string.btn_close);
        // The row id goes into the arguments so that the dialog is tied to the tapped item.
        args.putLong("item_id", id);

        dialog.setArguments(args);

        DialogHelper.showDialog(getFragmentManager(), dialog, TalriNiaInputDialog.TAG);
    }

    private void showInsulinDetailsDialog(final Insulin insulin) {
        final PreparationConfirmationDialog dialog = new PreparationConfirmationDialog();
        final Bundle args = new Bundle();

        // Six values in fixed order: preparation, type name, device product name, device unique
        // id, registration id and mounting id; the order fixes each value's index in items_id.
        String[] itemsId = new String[6];
        itemsId[0] = insulin.getPreparation();
        itemsId[1] = insulin.getType().name();
        itemsId[2] = insulin.getDevice().getProduct().name();
        itemsId[3] = insulin.getDeviceUniqueId();
        itemsId[4] = String.valueOf(insulin.getDeviceRegistrationId());
        itemsId[5] = String.valueOf(insulin.getMountingId());

        args.putStringArray("items_id", itemsId);
        dialog.setArguments(args);
        // Not cancelable, so it can be left only through its buttons.
        dialog.setCancelable(false);

        DialogHelper.showDialog(getFragmentManager(), dialog, PreparationConfirmationDialog.TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner so it is not left running while the fragment is paused.
        swipeRefreshLayout.setRefreshing(false);
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().getRepository().register(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read back in onCreate.
        outState.putParcelable("layout_manager", recyclerView.getLayoutManager().onSaveInstanceState());
        // Restored in onCreate, so a recreated list does not request more after the end was
        // reached.
        outState.putBoolean("no_more_entries", noMoreEntries);
    }

    @Override
    public void onLoadFinished(final androidx.loader.content.Loader<Cursor> loader, final Cursor cursor) {
        // The previous cursor is kept only for the growth check below.
        final Cursor oldCursor = adapter.swapCursor(cursor);

        final int count = cursor.getCount();

        long date = System.currentTimeMillis();
        // The loader sorts by event_date DESC, so the first row is the newest.
        if (cursor.moveToFirst()) {
            date = Item.getEventDateTimeInMillisFromCursor(cursor);
        }
        currentDate = DateFormatter.formatDate(getContext(), date);

        // The header is set here only until a scroll pass has picked a date position.
        if (lastDatePosition == RecyclerView.NO_POSITION && listener != null) {
            listener.setHeaderText(currentDate);
        }

        if (oldCursor != null) {
            // More rows than before while a footer is shown means a page arrived, so the footer
            // state is reset.
            if (count > oldCursor.getCount() && adapter.hasFooter()) {
                adapter.resetStates();
            }
        }
        // Posted so the pass runs after the new rows are laid out and visible positions are
        // current.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                scrollListener.onScrolled(recyclerView, 0, 0);
            }
        });
        // An empty result clears the footer state and shows the empty view instead.
        if (count == 0) {
            adapter.resetStates();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (restorePending) {
            restorePending = false;
            if (savedLayoutState != null) {
                // Null when the fragment was created without saved state, leaving the list at the
                // top.
                recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
            }
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            DialogHelper.fadeIn(swipeRefreshLayout.getContext(), swipeRefreshLayout);
        }
    }

    @Override
    public void onLoaderReset(final androidx.loader.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Any of the three casts failing ends in the same ClassCastException.
        try {
            listener = (OnDateHeaderListener) context;
            refreshListener = (SwipeRefreshLayout.OnRefreshListener) context;
            dateListener = (OnTimelineDateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getSimpleName()
                    + " must implement "
                    + OnDateHeaderListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshEnabled = AppPreferences.isSignedIn(getContext());
        textInFromButton = AnimationUtils.loadAnimation(getContext(), R.anim.text_in_from_button);
        textInFromTop = AnimationUtils.loadAnimation(getContext(), R.anim.text_in_from_top);
        textOutToTop = AnimationUtils.loadAnimation(getContext(), R.anim.text_out_to_top);
        textOutToBottom = AnimationUtils.loadAnimation(getContext(), R.anim.text_out_to_bottom);
        adapter = new ItemAdapter(getContext(), this);
        // Restores what onSaveInstanceState stored; showEnd makes the footer show the end state
        // again after recreation.
        if (savedInstanceState != null) {
            savedLayoutState = savedInstanceState.getParcelable("layout_manager");
            noMoreEntries = savedInstanceState.getBoolean("no_more_entries");
            if (noMoreEntries) {
                adapter.showEnd();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onApiErrorEvent(final Flag flag) {
        swipeRefreshLayout.setRefreshing(false);
        if (adapter.hasFooter() && adapter.isLoading()) {
            adapter.showError();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.list_item:
                int position = recyclerView.getChildAdapterPosition(view);
                // Header and footer rows are not items and are ignored.
                if (!adapter.isHeader(position) && !adapter.isFooterPosition(position)) {
                    Cursor c = adapter.getItemCursor(position);
                    if (c != null) {

                        long id = Item.getIdFromCursor(c);
                        Item.Kind kind = Item.getKindFromCursor(c);
                        Device.Product product = Item.getDeviceProductFromCursor(c);
                        String action = "";

                        if (Item.Kind.GLUCOSE == kind) {
                            action = "com.prirorio.esysta.action.GLUCOSE";
                        } else if (Item.Kind.INSULIN == kind) {
                            // TALRINIA insulin first needs a confirmed preparation. An
                            // interrupted application with a value of exactly 0 gets its own
                            // dialog. Only the other cases open the editor.
                            if (product != null && product.equals(Device.Product.TALRINIA)) {
                                if (!Insulin.getPreparationConfirmationFromCursor(c)) {
                                    action = "";
                                    Insulin insulin = Insulin.fromCursor(c);
                                    showInsulinDetailsDialog(insulin);
                                } else if (Insulin.getApplicationInterruptedFromCursor(c)
                                        && Insulin.getValueFromCursor(c) == .0f) {
                                    action = "";
                                    showInterruptedDialog(id);
                                } else {
                                    action = "com.prirorio.esysta.action.TALRINIA";
                                }
                            } else {
                                action = "com.prirorio.esysta.action.INSULIN";
                            }
                        } else if (Item.Kind.CARBOHYDRATE == kind) {
                            action = "com.prirorio.esysta.action.CARBOHYDRATE";
                        }
                        // An empty action means a dialog was shown or the kind matched no case, so
                        // no activity is started.
                        if (!TextUtils.isEmpty(action)) {
                            // The row id is appended to the items URI, and the action tells
                            // InputActivity which editor to open.
                            final Uri uri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id);
                            final Context context = view.getContext();
                            final Intent intent = new Intent(action, uri, context, InputActivity.class);

                            startActivityForResult(intent, 999);
                        }
                    }
                }
                break;
            case R.id.retry:
                // Retry repeats the load-more request and shows the loading footer again.
                adapter.showLoading();
                SyncRequests.requestMore(getContext());
                break;
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Rows marked for DELETE are hidden. Insulin rows appear only with a value, or as an
        // interrupted TALRINIA application. The two later sort keys break ties between equal
        // event dates.
        return new androidx.loader.content.CursorLoader(getContext(), EsystaContract.ItemsContract.CONTENT_URI, projection,
                "rest_method != ? AND (kind != ? OR insulin_value IS NOT NULL OR (insulin_application_interrupted = 1 AND device_product = ?))",
                new String[]{Item.RestMethod.DELETE.name(), Item.Kind.INSULIN.name(), Device.Product.TALRINIA.name()},
                "event_date DESC, ble_sequence_number DESC, cloud_id DESC");
    }

    @com.squareup.otto.Subscribe
    public void onEntriesLoadedEvent(final EntriesLoadedEvent event) {
        // A finished refresh only stops the spinner; the loader's cursor brings the new rows.
        swipeRefreshLayout.setRefreshing(false);
    }

    @com.squareup.otto.Subscribe
    public void onMoreEntriesLoadedEvent(final MoreEntriesAvailableEvent event) {
        // Clears the loading footer so that the next scroll near the end can request another page.
        adapter.resetStates();
    }

    @com.squareup.otto.Subscribe
    public void onNoMoreEntriesEvent(final NoMoreEntriesEvent event) {
        // Also persisted through onSaveInstanceState.
        noMoreEntries = true;
        adapter.showEnd();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Each key refreshes only the adapter setting that depends on it; other keys are ignored.
        if ("pref_glucose_unit".equals(key)) {
            adapter.refreshGlucoseUnit();
        } else if ("pref_glucose_limit_high".equals(key)
                || "pref_glucose_limit_low".equals(key)) {
            adapter.refreshGlucoseLimits();
        } else if ("pref_carbohydrate_unit".equals(key)) {
            adapter.refreshCarbUnits();
        }
    }

    @com.squareup.otto.Subscribe
    public void onUnauthorizedEvent(final UnauthorizedEvent event) {
        swipeRefreshLayout.setRefreshing(false);
        if (adapter.hasFooter() && adapter.isLoading()) {
            adapter.showError();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_timeline, container, false);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // Refreshing is handled by the host, not by this fragment.
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // Swipe refresh is enabled only if the user was signed in when onCreate ran.
        swipeRefreshLayout.setEnabled(refreshEnabled);

        recyclerView = root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        emptyView = root.findViewById(R.id.empty);

        // Unregistered again in onDestroy.
        AppPreferences.registerPreferenceListener(getContext(), this);

        // kept hidden until the first load has restored the list position
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
        restorePending = true;

        // Loader 0 reconnects to an existing loader after recreation, which delivers
        // onLoadFinished and completes the pending restore.
        getLoaderManager().initLoader(0, null, this);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppPreferences.unregisterPreferenceListener(getContext(), this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late callbacks skip them; the scroll and load code null-check listener
        // and dateListener.
        listener = null;
        refreshListener = null;
        dateListener = null;
    }

    /**
     * Implemented by the host to show the date header, either directly or with the given in and
     * out animations.
     */
    interface OnDateHeaderListener {

        void setHeaderText(CharSequence text);

        void setHeaderWithAnimation(final CharSequence text, final Animation inAnimation,
                                    final Animation outAnimation);
    }

    interface OnTimelineDateListener {
        /**
         * Receives the event time in milliseconds of the row under the header, or 0 at the top of
         * the list.
         */
        void onDateChanged(final long date);
    }
}
