/*
 * Base form for timestamped entries. It inflates the shared date, time and comment fields and a
 * delete button, and it loads an existing item from the "uri" argument. Subclasses add their
 * columns to the shared values before calling save. The hosting context must implement
 * ChangeListener, SaveListener and DeleteListener. It hears of text edits through textWatcher,
 * gets insert or update from save, and gets onDelete from a bus event. The calendar holds the
 * event time: set from the argument, then from the item, then from saved state, and changed by the
 * date and time picker events.
 */
package com.prirorio.esysta.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.service.SevenDaysTrendService;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.DeleteConfirmDialog;
import app.dialog.DatePickerFragment;
import app.dialog.OptionsDialog;
import app.dialog.TimePickerFragment;

import app.events.DateSetEvent;
import app.events.DeleteClickEvent;
import app.events.TimeSetEvent;

import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.DialogHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class InputFragment extends Fragment implements View.OnClickListener {

  private GregorianCalendar calendar;
  private MaterialEditText dateField;
  private MaterialEditText timeField;
  private MaterialEditText commentField;
  private boolean is24Hour;
  private EventHandler eventHandler;
  private ChangeListener changeListener;
  private SaveListener saveListener;
  private DeleteListener deleteListener;

  /**
   * Set from the loaded item in onCreateView. Subclasses read it to disable their own fields and
   * dialogs.
   */
  boolean locked;
  /**
   * Filled by subclass save overrides and then by save here before being passed to the listener.
   */
  final ContentValues values = new ContentValues();
  private Item item;
  /**
   * Reset to true before each save; any check along the way may set it false.
   */
  boolean valid = true;
  /**
   * Loaded from the item, updated by subclasses, and written as value_manually_changed.
   */
  boolean valueManuallyChanged;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_input, container, false);

    TextView headlineView = (TextView) view.findViewById(R.id.headline);

    dateField = (MaterialEditText) view.findViewById(R.id.date);
    View dateLockedView = view.findViewById(R.id.date_view);
    dateLockedView.setOnClickListener(this);

    timeField = (MaterialEditText) view.findViewById(R.id.time);
    View timeLockedView = view.findViewById(R.id.time_text);
    timeLockedView.setOnClickListener(this);

    commentField = (MaterialEditText) view.findViewById(R.id.comment);

    Button deleteButton = (Button) view.findViewById(R.id.button);
    deleteButton.setOnClickListener(this);

    Bundle args = getArguments();

    if (args != null) {
      // Without this key, the event time defaults to now.
      long eventDateTimeInMillis = args.getLong("event_date_time_in_millis",
          System.currentTimeMillis());

      // calendar is created in onCreate, which must run before onCreateView. Without the argument it defaults to
      // now.
      calendar.setTimeInMillis(eventDateTimeInMillis);

      String uri = args.getString("uri");

      if (!TextUtils.isEmpty(uri)) {
        Uri contentUri = Uri.parse(uri);
        // The cursor uses the items projection; only the first row is read, and an empty result
        // leaves item null.
        Cursor cursor = getContext().getContentResolver()
            .query(contentUri, ItemsContract.PROJECTION, null, null, null);

        if (cursor.moveToFirst()) {
          item = createItem(cursor);

          // Date and time get disabled here; subclasses read locked for their own fields.
          locked = item.isLocked();
          valueManuallyChanged = item.getValueManuallyChanged();

          if (locked) {
            dateField.setEnabled(false);
            timeField.setEnabled(false);
          }

          // A locked item cannot be deleted, so the button is hidden for it.
          deleteButton.setVisibility(locked ? View.GONE : View.VISIBLE);
        }

        cursor.close();
      }
    }

    // A loaded item's own time overrides the time given in the arguments.
    if (item != null) {
      calendar.setTimeInMillis(item.getEventDateTimeInMillis());

      String comment = item.getComment();

      commentField.setText(comment);
    }

    if (savedInstanceState != null) {
      long eventDateTimeInMillis = savedInstanceState.getLong("event_date_time_in_millis");

      // A saved time wins over both, so a picker edit survives recreation. 0 means nothing was
      // saved.
      if (eventDateTimeInMillis > 0) {
        calendar.setTimeInMillis(eventDateTimeInMillis);
      }
    }

    headlineView.setText(getHeadlineResId());
    updateDateText();
    updateTimeText();

    return view;
  }

  @Override public void onResume() {
    super.onResume();

    // `this` is registered too, so event handlers declared in subclasses receive events between onResume
    // and onPause.
    Application.getInstance().getRepository().register(eventHandler);
    Application.getInstance().getRepository().register(this);

    // Watchers are added after onCreateView has filled the fields, so the initial text does not
    // notify the host.
    dateField.addTextChangedListener(textWatcher);
    timeField.addTextChangedListener(textWatcher);
    commentField.addTextChangedListener(textWatcher);
  }

  @Override public void onPause() {
    super.onPause();

    Application.getInstance().getRepository().unregister(eventHandler);
    Application.getInstance().getRepository().unregister(this);

    dateField.removeTextChangedListener(textWatcher);
    timeField.removeTextChangedListener(textWatcher);
    commentField.removeTextChangedListener(textWatcher);
  }

  private void showDatePicker() {
    // The pickers open on the calendar's current date and time.
    DatePickerFragment dialog =
        DatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));

    dialog.show(getFragmentManager(), DatePickerFragment.TAG);
  }

  private void showTimePicker() {
    TimePickerFragment dialog =
        TimePickerFragment.newInstance(calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE), is24Hour);

    dialog.show(getFragmentManager(), TimePickerFragment.TAG);
  }

  private void updateTimeText() {
    timeField.setText(DateFormatter.formatTime(getContext(), calendar.getTimeInMillis()));
  }

  private void updateDateText() {
    dateField.setText(DateFormatter.formatDate(getContext(), calendar.getTimeInMillis()));
  }

  @Override public void onDetach() {
    super.onDetach();

    // These were set in onAttach.
    changeListener = null;
    saveListener = null;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Passing true to setHasOptionsMenu makes onCreateOptionsMenu below run, which inflates the save menu.
    setHasOptionsMenu(true);

    // Seconds and milliseconds are zeroed for a fresh calendar; later setTimeInMillis calls may
    // bring them back.
    calendar = new GregorianCalendar();
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    // Read once and passed to the time picker.
    is24Hour = DateFormat.is24HourFormat(getContext());

    eventHandler = new EventHandler();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // All three casts must succeed; a host missing any interface fails here with a message
      // naming all three.
      changeListener = (ChangeListener) context;
      saveListener = (SaveListener) context;
      deleteListener = (DeleteListener) context;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(
          context.getClass().getSimpleName() + " must implement " + ChangeListener.class
              .getSimpleName() + " and " + SaveListener.class.getSimpleName() + " and "
              + DeleteListener.class.getSimpleName());
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Read back in onCreateView, where only a value above 0 is applied.
    outState.putLong("event_date_time_in_millis", calendar.getTimeInMillis());
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button:
        showDeleteConfirm();
        break;
      case R.id.time_text:
        if (!locked) {
          showTimePicker();
        }
        else {
          showLockedMessage();
        }
        break;
      case R.id.date_view:
        if (!locked) {
          showDatePicker();
        }
        else {
          showLockedMessage();
        }
        break;
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.input, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_save:
        // Each save attempt starts valid; subclass and base checks may then clear it.
        valid = true;
        save();

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void showDeleteConfirm() {
    DeleteConfirmDialog dialog = new DeleteConfirmDialog();

    Bundle args = new Bundle();
    args.putInt("title_id", getTitleResId());
    args.putInt("positive_button_id", R.string.button_delete);
    args.putInt("negative_button_id", android.R.string.cancel);

    dialog.setArguments(args);

    DialogHelper.showDialog(getFragmentManager(), dialog, DeleteConfirmDialog.TAG);
  }

  private void showErrorDialog() {
    OptionsDialog dialog = new OptionsDialog();

    Bundle args = new Bundle();
    args.putInt("title_id", R.string.error_input);
    args.putInt("message_id", R.string.error_input_message);
    args.putInt("positive_button_id", android.R.string.ok);

    dialog.setArguments(args);

    DialogHelper.showDialog(getFragmentManager(), dialog, OptionsDialog.TAG);
  }

  void showLockedMessage() {
    OptionsDialog dialog = new OptionsDialog();

    Bundle args = new Bundle();
    args.putInt("message_id", R.string.do_no_edit);
    args.putInt("positive_button_id", android.R.string.ok);

    dialog.setArguments(args);

    DialogHelper.showDialog(getFragmentManager(), dialog, OptionsDialog.TAG);
  }

  private void notifyChanged() {
    if (changeListener != null) {
      changeListener.onChanged();
    }
  }

  int getTitleResId() {
    // 0 means no title; subclasses return their own string.
    return 0;
  }

  int getHeadlineResId() {
    return R.string.headline_default;
  }

  /**
   * Hook called from onCreateView with the cursor on the first row; subclasses return their own
   * type and may cache it.
   */
  @SuppressWarnings("unused") Item createItem(Cursor cursor) {
    return Item.fromCursor(cursor);
  }

  void save() {
    // Subclass overrides put their columns before calling this, so these common keys are added
    // last.
    long eventDateTimeInMillis = calendar.getTimeInMillis();

    CharSequence commentText = commentField.getText();

    values.put("event_date", eventDateTimeInMillis);

    Calendar nowCalendar = Calendar.getInstance();
    // Milliseconds are dropped from both client dates.
    nowCalendar.set(Calendar.MILLISECOND, 0);

    // The create date is written only for new items; updates change only the modify date.
    if (item == null) {
      values.put("client_create_date", nowCalendar.getTimeInMillis());
    }

    values.put("client_modify_date", nowCalendar.getTimeInMillis());

    if (!TextUtils.isEmpty(commentText)) {
      // The comment is trimmed and stored only if the field's character-count check passes;
      // otherwise the whole save is rejected.
      if (commentField.isCharactersCountValid()) {
        values.put("comment", commentText.toString().trim());
      }
      else {
        valid = false;
      }
    }
    else {
      values.putNull("comment");
    }

    values.put("value_manually_changed", valueManuallyChanged);

    if (valid) {
      if (saveListener != null) {
        if (item == null) {
          // New items start the trend service unless the inactivity level is at least 2 and the
          // sequence-interrupted notification is on.
          int inactivityLevel = AppPreferences.getInactivityNotificationLevel(getContext());

          if (inactivityLevel < 2 || !AppPreferences.isSequenceInterruptedNotification(getContext())) {
            SevenDaysTrendService.start(getContext(), 1);
          }

          // Insert or update is chosen by whether an item was loaded in onCreateView.
          saveListener.insert(values);
        }
        else {
          saveListener.update(values);
        }
      }
    }
    else {
      showErrorDialog();
    }
  }

  interface ChangeListener {
    void onChanged();
  }

  /**
   * Kept as a separate object so that both it and the fragment itself can be registered on the
   * bus.
   */
  private class EventHandler {
    @com.squareup.otto.Subscribe
    @SuppressWarnings("unused")
    public void onDateSetEvent(DateSetEvent event) {
      // Only year, month and day change; the time of day is kept.
      calendar.set(event.getYear(), event.getMonth(), event.getDayOfMonth());
      updateDateText();
    }

    @com.squareup.otto.Subscribe
    @SuppressWarnings("unused")
    public void onDeleteClickEvent(DeleteClickEvent event) {
      if (deleteListener != null) {
        deleteListener.onDelete();
      }
    }

    @com.squareup.otto.Subscribe
    @SuppressWarnings("unused")
    public void onTimeSetEvent(TimeSetEvent event) {
      // The date is kept and seconds are forced to 0 when the hour and minute are applied.
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);

      calendar.set(year, month, day, event.getHourOfDay(), event.getMinute(), 0);

      updateTimeText();
    }
  }

  interface SaveListener {
    void insert(ContentValues values);

    void update(ContentValues values);
  }

  interface DeleteListener {
    void onDelete();
  }

  /**
   * Shared by the base and subclasses; each text change tells the host through notifyChanged.
   */
  final TextWatcher textWatcher = new TextWatcher() {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void afterTextChanged(Editable s) {
      notifyChanged();
    }
  };
}
