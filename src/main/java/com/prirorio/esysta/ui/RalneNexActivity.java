/*
 * An Android screen for viewing and editing one pen device record, loaded from the content URI in
 * the launching intent. onCreate reads the row into a Device and fills the form, and onResume
 * attaches the text watcher and registers this activity and its NFC handler with the application
 * repository so that their @Subscribe methods receive dialog and NFC events. The shared flags
 * changed, selectedType and valid connect the form edits to saveChanges, the back button and the
 * floating action button. Saving writes the insulin type and preparation back through the
 * ContentResolver and then requests a sync of connected devices.
 */
package com.prirorio.esysta.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ConfirmActionDialog;
import app.dialog.DeleteConfirmDialog;
import app.dialog.DismissActionDialog;
import app.dialog.ModeSelectDialog;
import app.dialog.OptionsDialog;
import app.dialog.PreparationDialog;

import app.log.DialogHelper;

import app.events.DeleteClickEvent;
import app.events.DiscardClickEvent;
import app.events.NovoSdkUnmatchingFilterEvent;
import app.events.Quantity;
import app.events.SaveClickEvent;
import app.events.StateHolder;
import app.events.TypedText;

import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;

import ralnenex.sync.RalneNexSync;

public class RalneNexActivity extends BluetoothDeviceActivity implements View.OnClickListener
{
  // inner classes
  private class NfcEventHandler
  {
    @Subscribe
    public void onNfcStateChangedEvent( final StateHolder event )
    {
      if ( StateHolder.ConnectionState.LISTENING.equals( event.getState() ) && nfcPending )
      {
        showWrongDeviceDialog();
        nfcPending = false;
      }
    }

    @Subscribe
    public void onNovoSdkUnmatchingFilterEvent( final NovoSdkUnmatchingFilterEvent event )
    {
      nfcPending = true;
    }
  }


  // members
  private CollapsingToolbarLayout collapsingToolbar;
  private MaterialEditText typeEdit, nameEdit, colorEdit;
  private ImageView iconView;
  // member variables
  private String[] insulinTypes;
  private String[] colorNames;
  private int redColor;
  private int blueColor;
  private int silverColor;
  private int turquoiseColor;

  /**
   * Integer.MIN_VALUE means no type is selected; saveChanges maps it to Insulin.Type.NONE, and
   * selectType never stores the NONE ordinal, so NONE is only ever represented by this sentinel.
   */
  private int selectedType = Integer.MIN_VALUE;
  /**
   * Result of the last saveChanges call; it starts true and the save menu item reads it to decide
   * whether to close the screen.
   */
  private boolean valid = true;
  /**
   * Set by the text watcher, cleared by a successful save and kept across recreation through the
   * instance state; the back button and the floating action button both check it.
   */
  private boolean changed;
  private boolean nfcPending = false;

  private ContentResolver resolver;
  private Uri deviceUri;
  private Device device;
  private RalneNexSync deviceManager;

  private NfcEventHandler nfcListener = new NfcEventHandler();

  /**
   * Only the last callback does anything: any edit to the type or preparation field marks the form
   * as changed. It is attached in onResume, so the setText calls made in onCreate do not count as
   * edits.
   */
  private final TextWatcher textWatcher = new TextWatcher()
  {
    @Override
    public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after )
    {
    }


    @Override
    public void onTextChanged( final CharSequence s, final int start, final int before, final int count )
    {
    }


    @Override
    public void afterTextChanged( final Editable s )
    {
      markChanged();
    }
  };


  @Override
  protected void onCreate( final Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    setContentView( R.layout.activity_ralnenex );
    overridePendingTransition( R.anim.slide_in_bottom, R.anim.fade_out );

    // set member variables
    insulinTypes = getResources().getStringArray( R.array.insulin_types );
    colorNames = getResources().getStringArray( R.array.ralnenex_colors );
    redColor = ContextCompat.getColor( this, R.color.red );
    blueColor = ContextCompat.getColor( this, R.color.blue );
    silverColor = ContextCompat.getColor( this, R.color.silver );
    turquoiseColor = ContextCompat.getColor( this, R.color.turquoise );

    final Toolbar toolbar = getToolbar();
    if ( toolbar != null )
    {
      toolbar.setNavigationIcon( R.drawable.ic_close_white_24dp );
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });
    }

    collapsingToolbar = findViewById( R.id.collapsing_toolbar );
    final EditText manufacturerView = findViewById( R.id.manufacturer );
    final EditText modelView = findViewById( R.id.model );
    final EditText deviceNameView = findViewById( R.id.device_name );
    final EditText serialNumberView = findViewById( R.id.serial_number );
    typeEdit = findViewById( R.id.type );
    final View typeView = findViewById( R.id.type_view );
    if ( typeView != null )
    {
      typeView.setOnClickListener( this );
    }
    nameEdit = findViewById( R.id.name );
    final View prepView = findViewById( R.id.preparation_view );
    if ( prepView != null )
    {
      prepView.setOnClickListener( this );
    }
    // color
    iconView = findViewById( R.id.icon );
    colorEdit = findViewById( R.id.color );

    // create resolver and device manager
    resolver = getContentResolver();
    deviceManager = RalneNexSync.getInstance( this );

    // get device uri
    deviceUri = getIntent().getData();

    // set up fab: ask to save pending changes first, otherwise start a session with the pen
    final FloatingActionButton fab = findViewById( R.id.fab );
    // A device address parsed as a decimal long identifies the pen for the session; if there are
    // unsaved edits, a notice dialog is shown and no session is started.
    if (fab != null) {
      fab.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick( final View view )
        {
          if ( changed )
          {
            showConnectNoticeDialog();
          }
          else
          {
            deviceManager.startSessionForDevice( RalneNexActivity.this, Long.parseLong( device.getAddress() ) );
          }
        }
      } );
    }

    // set up delete button
    final Button deleteButton = findViewById( R.id.btn_delete );
    if ( deleteButton != null )
    {
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showDeleteDeviceDialog();
        }
      });
    }

    final Cursor query = resolver.query( deviceUri, EsystaContract.DevicesContract.PROJECTION, null, null, null );
    // Without a cursor or a row, the device cannot be shown or edited, so the screen closes as
    // cancelled.
    if ( query == null )
    {
      setResult( RESULT_CANCELED );
      finish();
      return;
    }
    // If there is no first row, device stays null and the check after the cursor is closed cancels
    // the screen.
    if ( query.moveToFirst() )
    {
      device = Device.fromCursor( query );
      collapsingToolbar.setTitle( device.getName() );

      selectType( device.getInsulinType().ordinal() );
      nameEdit.setText( device.getInsulinPreparation() );

      manufacturerView.setText( device.getManufacturer() );
      modelView.setText( device.getModel() );
      deviceNameView.setText( device.getName() );
      serialNumberView.setText( device.getSerialNumber() );
    }
    query.close();
    if ( device == null )
    {
      setResult( RESULT_CANCELED );
      finish();
      return;
    }

    updateColorIndicator();

    // Runs after the device values are loaded, so the restored flag and type selection override
    // them; restoring does not mark the form as changed, because the watcher is not attached yet.
    if ( savedInstanceState != null )
    {
      changed = savedInstanceState.getBoolean( "changed" );
      final int selection = savedInstanceState.getInt( "type_selection", selectedType );
      selectType( selection );
    }
  }


  @Override
  public boolean onCreateOptionsMenu( final Menu menu )
  {
    getMenuInflater().inflate( R.menu.input, menu );

    return true;
  }


  @Subscribe
  public void onDeleteClickEvent( final DeleteClickEvent event )
  {
    // The stored address is parsed the same way as for the floating action button and passed to
    // the device manager before the record at deviceUri is deleted.
    final long address = Long.parseLong( device.getAddress() );
    deviceManager.setRefreshInterval( address );
    deleteDevice( deviceUri );
  }


  @Subscribe
  public void onDiscardClickEvent( final DiscardClickEvent event )
  {
    setResult( RESULT_CANCELED );
    finish();
  }


  @Override
  public boolean onOptionsItemSelected( final MenuItem item )
  {
    switch ( item.getItemId() )
    {
      case R.id.menu_save:
      {
        // The screen closes only if the save passed validation; on an empty preparation it stays
        // open with the field error shown.
        saveChanges();
        if ( valid )
        {
          finish();
        }
        break;
      }
      default:
        return super.onOptionsItemSelected( item );
    }

    return true;
  }


  @Override
  public void onPause()
  {
    super.onPause();
    // The closing animation is the reverse of the one set in onCreate and is applied only when the
    // activity is finishing, not on every pause.
    if ( isFinishing() )
    {
      overridePendingTransition( R.anim.fade_in, R.anim.slide_out_bottom );
    }

    // Detaching the watchers and unregistering both subscribers means edits and bus events are
    // handled only while the screen is resumed, matching the registrations in onResume.
    typeEdit.removeTextChangedListener( textWatcher );
    nameEdit.removeTextChangedListener( textWatcher );

    Application.getInstance().getRepository().unregister( this );
    Application.getInstance().getRepository().unregister( nfcListener );
  }


  @Subscribe
  public void onPreparationClickEvent( final TypedText event )
  {
    final CharSequence text = event.getText();
    final Insulin.Type type = event.getType();

    // The text is set only when it differs, because setText triggers the watcher and would
    // otherwise mark an unchanged preparation as a change.
    if ( !TextUtils.equals( text, nameEdit.getText() ) )
    {
      nameEdit.setText( event.getText() );
    }
    // A NONE type from the dialog leaves the current selection untouched instead of clearing it.
    if ( Insulin.Type.NONE != type )
    {
      selectType( event.getType().ordinal() );
    }

    // Hides the soft keyboard after the dialog result is applied, using whichever view currently
    // holds focus.
    final View focus = getCurrentFocus();
    if ( focus != null )
    {
      final InputMethodManager manager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
      manager.hideSoftInputFromWindow( focus.getWindowToken(), 0 );
    }
  }


  @Override
  public void onResume()
  {
    super.onResume();

    typeEdit.addTextChangedListener( textWatcher );
    nameEdit.addTextChangedListener( textWatcher );

    Application.getInstance().getRepository().register( this );
    Application.getInstance().getRepository().register( nfcListener );
  }


  @Override
  public void onBackPressed()
  {
    // With unsaved edits, the back button only shows the discard dialog; closing then happens in
    // onDiscardClickEvent.
    if ( changed )
    {
      showDiscardChangesDialog();
    }
    else
    {
      setResult( RESULT_CANCELED );
      super.onBackPressed();
    }
  }


  @Subscribe
  public void onSaveClickEvent( final SaveClickEvent event )
  {
    // Saves without finishing; after a successful save changed is false, so the next tap on the
    // floating action button starts the session directly.
    saveChanges();
  }


  @Override
  protected void onSaveInstanceState( final Bundle outState )
  {
    super.onSaveInstanceState( outState );

    outState.putBoolean( "changed", changed );
    outState.putInt( "type_selection", selectedType );
  }


  @Subscribe
  public void onTypeClickEvent( final Quantity event )
  {
    final int amount = event.getAmount();
    // The event's amount is the chosen position in the type list and is used directly as a type
    // ordinal.
    selectType( amount );
  }


  // private methods
  private void saveChanges()
  {
    // For example, selectedType 2 becomes Insulin.Type.values()[2], while the sentinel becomes
    // NONE, whose name is then stored.
    final Insulin.Type type = selectedType == Integer.MIN_VALUE ? Insulin.Type.NONE : Insulin.Type.values()[selectedType];

    // validate
    final CharSequence prepText = nameEdit.getText();
    if ( TextUtils.isEmpty( prepText ) )
    {
      nameEdit.setError( getString( R.string.error_missing ) );
      valid = false;
    }
    else
    {
      final ContentValues values = new ContentValues();
      values.put( "insulin_type", type.name() );
      values.put( "insulin_preparation", prepText.toString() );
      final Device.TransferState pending = Device.TransferState.PENDING;
      // Only a record that is not already pending is marked for upload with the PUT method; device
      // still holds the state read in onCreate, so every save during one visit makes the same
      // choice.
      if ( !pending.equals( device.getTransferState() ) )
      {
        values.put( "rest_method", Device.RestMethod.PUT.name() );
        values.put( "transfer_state", pending.name() );
      }

      // After the update the form counts as saved and valid, and a sync of connected devices is
      // requested.
      resolver.update( deviceUri, values, null, null );
      changed = false;
      valid = true;

      SyncRequests.syncConnectedDevices( this );
    }
  }


  /**
   * The indexes into ralnenex_colors assume the order silver, blue, red, turquoise. Any other color
   * returns early, leaving the color text and icon tint as they are.
   */
  private void updateColorIndicator()
  {
    // The value 0 is never used for the tint, because the default case returns before reaching it.
    int color = 0;

    final Insulin.Color insulinColor = device.getInsulinColor();
    switch ( insulinColor )
    {
      case RED:
      {
        colorEdit.setText( colorNames[2] );
        color = redColor;
        break;
      }
      case BLUE:
      {
        colorEdit.setText( colorNames[1] );
        color = blueColor;
        break;
      }
      case SILVER:
      {
        colorEdit.setText( colorNames[0] );
        color = silverColor;
        break;
      }
      case TURQUOISE:
      {
        colorEdit.setText( colorNames[3] );
        color = turquoiseColor;
        break;
      }
      default:
        return;
    }

    // Tints the icon with the resolved color resource as a single-state list, so it has the same
    // color in every view state.
    ImageViewCompat.setImageTintList( iconView, ColorStateList.valueOf( color ) );
  }


  private void showConnectNoticeDialog()
  {
    final DismissActionDialog fragment = new DismissActionDialog();
    final Bundle args = new Bundle();
    // The positive button reuses the save menu label.
    args.putInt( "title_id", R.string.dialog_title_connect_notice );
    args.putInt( "message_id", R.string.dialog_msg_connect_notice );
    args.putInt( "positive_button_id", R.string.menu_save );
    args.putInt( "negative_button_id", android.R.string.cancel );
    fragment.setArguments( args );

    DialogHelper.showDialog( getSupportFragmentManager(), fragment, DismissActionDialog.TAG );
  }


  private void showDeleteDeviceDialog()
  {
    final DeleteConfirmDialog fragment = new DeleteConfirmDialog();
    final Bundle args = new Bundle();
    args.putInt( "title_id", R.string.dialog_delete_device );
    args.putInt( "positive_button_id", R.string.dialog_btn_delete_device );
    args.putInt( "negative_button_id", android.R.string.cancel );
    fragment.setArguments( args );

    DialogHelper.showDialog( getSupportFragmentManager(), fragment, DeleteConfirmDialog.TAG );
  }


  private void showDiscardChangesDialog()
  {
    final ConfirmActionDialog fragment = new ConfirmActionDialog();
    final Bundle args = new Bundle();
    args.putInt( "title_id", R.string.discard_changes );
    args.putInt( "positive_button_id", R.string.discard );
    args.putInt( "negative_button_id", android.R.string.cancel );
    fragment.setArguments( args );

    DialogHelper.showDialog( getSupportFragmentManager(), fragment, ConfirmActionDialog.TAG );
  }


  private void showPreparationDialog()
  {
    final PreparationDialog fragment = new PreparationDialog();
    final Bundle args = new Bundle();
    final CharSequence text = nameEdit.getText();
    // Passes the current preparation text, and the type only when one is selected, so the dialog
    // receives no type for the sentinel.
    args.putCharSequence( "name", text );
    if ( selectedType != Integer.MIN_VALUE )
    {
      args.putInt( "type", selectedType );
    }
    // Flags the dialog as opened from this pen screen.
    args.putBoolean( "ralnenex", true );
    fragment.setArguments( args );

    DialogHelper.showDialog( getSupportFragmentManager(), fragment, PreparationDialog.TAG );
  }


  private void showTypeDialog()
  {
    final ModeSelectDialog fragment = new ModeSelectDialog();
    final Bundle args = new Bundle();
    args.putStringArray( "items_id", insulinTypes );
    // The sentinel is passed unchanged when no type is selected yet.
    args.putInt( "selected_position", selectedType );
    fragment.setArguments( args );

    DialogHelper.showDialog( getSupportFragmentManager(), fragment, ModeSelectDialog.TAG );
  }


  private void showWrongDeviceDialog()
  {
    final OptionsDialog fragment = new OptionsDialog();
    final Bundle args = new Bundle();
    args.putInt( "title_id", R.string.ralnenex_wrong_dialog_title );
    // Fills the description format with the device name and then its serial number, in that order.
    args.putString( "message_string",
        String.format( getString( R.string.ralnenex_wrong_dialog_description ), device.getName(),
            device.getSerialNumber() ) );
    args.putInt( "positive_button_id", android.R.string.ok );
    fragment.setArguments( args );
    // Unlike the other dialogs, this one is explicitly set to be cancelable by the user.
    fragment.setCancelable( true );

    DialogHelper.showDialog( getSupportFragmentManager(), fragment, OptionsDialog.TAG );
  }


  private void selectType( final int selection )
  {
    // Ignores a repeat of the current value and the NONE ordinal; for example, selecting 1 while 3
    // is selected stores 1 and shows insulinTypes[1], so the index must lie within that array.
    if ( selectedType != selection && Insulin.Type.NONE.ordinal() != selection )
    {
      selectedType = selection;
      typeEdit.setText( insulinTypes[selection] );
    }
  }


  private void markChanged()
  {
    changed = true;
  }


  @Override
  public void onClick( final View view )
  {
    // Only the type and preparation rows are handled here; any other view is ignored.
    switch ( view.getId() )
    {
      case R.id.type_view:
        showTypeDialog();
        break;

      case R.id.preparation_view:
        showPreparationDialog();
        break;

      default:
        break;
    }
  }
}
