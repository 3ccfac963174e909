/*
 * Shows a searchable list of insulin preparation names drawn from string-array resources, picked
 * by the dialog arguments type, manual, ralnenex and sanofi. Typed text filters the list. The up
 * button, the keyboard Done action, the back key, a BackPressEvent and a tapped row all call
 * confirmSelection. It dismisses only when free input is allowed or the name belongs to the lists
 * of the current mode. onDismiss then posts a TypedText with the final name and type. The dialog
 * is registered with the repository between onStart and onStop, so BackPressEvent reaches it only
 * while it is started.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.ui.widget.KeyBackEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import adapters.PreparationAdapter;
import adapters.PreparationListAdapter;
import app.events.BackPressEvent;
import app.events.TypedText;
import com.squareup.otto.Subscribe;

public class PreparationDialog extends DialogFragment {
	public static final String TAG = "y";
	/**
	 * Current name, written by the text watcher and by row taps and posted on dismiss. It can hold
	 * the live Editable until confirmSelection turns it into a String.
	 */
	private CharSequence selectedName;
	private KeyBackEditText editText;
	
	/**
	 * The preparation arrays are filled in onCreateDialog. confirmSelection and lookupType read
	 * them, so both rely on onCreateDialog having run first.
	 */
	private String rapidPreparations[];
	private String basalPreparations[];
	private String mixedPreparations[];

	private String rapidRalnenexPreparations[];
	private String basalRalnenexPreparations[];
	private String mixedRalnenexPreparations[];

	private String rapidSanofiPreparations[];
	private String basalSanofiPreparations[];

	private String rapidManualPreparations[];
	private String basalManualPreparations[];
	
	private ArrayAdapter<String> adapter;
	
	/**
	 * Starts from the "type" argument. A row tap may replace it through lookupType, and onDismiss
	 * resets it to NONE when the name is empty.
	 */
	private Insulin.Type type;
	
	/**
	 * Each flag is true when its key is present, whatever value it maps to; putBoolean("manual",
	 * false) still gives true. sanofi outranks manual, and manual outranks ralnenex, both in
	 * building the list and in confirmSelection.
	 */
	Boolean manual;
	Boolean ralnenex;
	Boolean sanofi;

	/**
	 * Defaults to true and also decides whether the dialog can be cancelled.
	 */
	Boolean enableFreeInput;

	@Override
	public void onStart() {
		super.onStart();
		
		// Registration lets onBackPressedEvent receive events. It is paired with the unregister in
		// onStop.
		Application.getInstance().getRepository().register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Application.getInstance().getRepository().unregister(this);
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// With no arguments an empty bundle is used, so every default below applies.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		
		Resources r = getResources();
		
		// resolve insulin preparation resource complexes
		rapidPreparations = r.getStringArray(R.array.insulin_rapid_preparations);
		basalPreparations = r.getStringArray(R.array.insulin_basal_preparations);
		mixedPreparations = r.getStringArray(R.array.insulin_mixed_preparations);

		rapidRalnenexPreparations = r.getStringArray(R.array.insulin_rapid_preparations_ralnenex);
		basalRalnenexPreparations = r.getStringArray(R.array.insulin_basal_preparations_ralnenex);
		mixedRalnenexPreparations = r.getStringArray(R.array.insulin_mixed_preparations_ralnenex);

		rapidSanofiPreparations = r.getStringArray(R.array.insulin_rapid_preparations_sanofi);
		basalSanofiPreparations = r.getStringArray(R.array.insulin_basal_preparations_sanofi);

		basalManualPreparations = r.getStringArray(R.array.insulin_basal_preparations_manual_input);
		rapidManualPreparations = r.getStringArray(R.array.insulin_rapid_preparations_manual_input);

		
		// resolve arguments
		selectedName = args.getCharSequence("name", "");
		// The int is used as an ordinal; a missing key gives NONE, and a value outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		type = Insulin.Type.values()[args.getInt("type", Insulin.Type.NONE.ordinal())];

		// resolve arg manual input
		manual = args.containsKey("manual");
		// resolve arg ralnenex
		ralnenex = args.containsKey("ralnenex");
		// resolve arg sanofi
		sanofi = args.containsKey("sanofi");
		// resolve arg free input
		enableFreeInput = true;
		// Only an explicit enable_free_input value overrides the default of true.
		if (args.containsKey("enable_free_input")) {
			enableFreeInput = args.getBoolean("enable_free_input");
		}
		// When free input is off the dialog cannot be cancelled, so leaving it goes through
		// confirmSelection's list check.
		setCancelable(enableFreeInput);
		
		// inflate content view
		
		View view = View.inflate(getActivity(), R.layout.dialog_preparation, null);
		
		view.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                confirmSelection();
			}
		});
		
		editText = (KeyBackEditText) view.findViewById(R.id.key_back_edit_text);
		View clearButton = view.findViewById(R.id.clear);
		editText.addTextChangedListener(new TextWatcher() {
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable text) {
                // Stores the Editable itself. confirmSelection converts it to a String before the
                // contains checks, because those checks compare with equals against Strings.
                selectedName = text;
				
				boolean empty = TextUtils.isEmpty(text);
				
				// INVISIBLE rather than GONE keeps the clear button's space in the layout while
				// the text is empty.
				clearButton.setClickable(!empty);
				clearButton.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
				
				// The adapter is assigned later in this method. This is still fine because the
				// first text change comes from the append after the adapter exists.
				adapter.getFilter().filter(text);
			}
		});
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action confirms; returning false for other actions leaves them to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					confirmSelection();
					return true;
				}
				return false;
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text triggers afterTextChanged, which empties selectedName, hides
				// this button and removes the filter.
				editText.setText(null);
			}
		});
		
		// Focus together with SOFT_INPUT_STATE_ALWAYS_VISIBLE below opens the keyboard on the text
		// field.
		editText.requestFocus();
		
		// add default resources to adapter
		List<String> preparations = new ArrayList<String>();
		// Every branch fills both lists with the same arrays; they are merged through a set below.
		List<String> tmpPrep = new ArrayList<String>();
		// sanofi overrides both type and manual: only the Sanofi rapid and basal names are
		// offered.
		if (sanofi) {
			tmpPrep.addAll(Arrays.asList(rapidSanofiPreparations));
			tmpPrep.addAll(Arrays.asList(basalSanofiPreparations));

			preparations.addAll(Arrays.asList(rapidSanofiPreparations));
			preparations.addAll(Arrays.asList(basalSanofiPreparations));
		} else {
			// In manual mode the list for a type joins the ralnenex, standard and manual arrays of
			// that type, without the manual arrays for MIXED. The order of the adds is irrelevant
			// because the list is sorted afterwards.
			if(Insulin.Type.RAPID == type) {
				if (manual) {
					tmpPrep.addAll(Arrays.asList(rapidRalnenexPreparations));
					tmpPrep.addAll(Arrays.asList(rapidPreparations));
					tmpPrep.addAll(Arrays.asList(rapidManualPreparations));

					preparations.addAll(Arrays.asList(rapidRalnenexPreparations));
					preparations.addAll(Arrays.asList(rapidPreparations));
					preparations.addAll(Arrays.asList(rapidManualPreparations));
				} else {
					if (ralnenex) {
						tmpPrep.addAll(Arrays.asList(rapidRalnenexPreparations));

						preparations.addAll(Arrays.asList(rapidRalnenexPreparations));
					} else {
						tmpPrep.addAll(Arrays.asList(rapidPreparations));

						preparations.addAll(Arrays.asList(rapidPreparations));
					}
				}

			}
			else if(Insulin.Type.BASAL == type) {
				if (manual) {
					tmpPrep.addAll(Arrays.asList(basalManualPreparations));
					tmpPrep.addAll(Arrays.asList(basalPreparations));
					tmpPrep.addAll(Arrays.asList(basalRalnenexPreparations));

					preparations.addAll(Arrays.asList(basalManualPreparations));
					preparations.addAll(Arrays.asList(basalPreparations));
					preparations.addAll(Arrays.asList(basalRalnenexPreparations));
				} else {
					if (ralnenex) {
						tmpPrep.addAll(Arrays.asList(basalRalnenexPreparations));

						preparations.addAll(Arrays.asList(basalRalnenexPreparations));
					} else {
						tmpPrep.addAll(Arrays.asList(basalPreparations));

						preparations.addAll(Arrays.asList(basalPreparations));
					}
				}
			}
			else if(Insulin.Type.MIXED == type) {
				if (manual) {
					tmpPrep.addAll(Arrays.asList(mixedRalnenexPreparations));
					tmpPrep.addAll(Arrays.asList(mixedPreparations));

					preparations.addAll(Arrays.asList(mixedRalnenexPreparations));
					preparations.addAll(Arrays.asList(mixedPreparations));
				} else {
					if (ralnenex) {
						tmpPrep.addAll(Arrays.asList(mixedRalnenexPreparations));

						preparations.addAll(Arrays.asList(mixedRalnenexPreparations));
					} else {
						tmpPrep.addAll(Arrays.asList(mixedPreparations));

						preparations.addAll(Arrays.asList(mixedPreparations));
					}
				}
			}
			else {
				// Reached for NONE and any other type. In manual mode this offers every non-Sanofi
				// array.
				if (manual) {
					tmpPrep.addAll(Arrays.asList(basalManualPreparations));
					tmpPrep.addAll(Arrays.asList(rapidManualPreparations));
					tmpPrep.addAll(Arrays.asList(rapidPreparations));
					tmpPrep.addAll(Arrays.asList(basalPreparations));
					tmpPrep.addAll(Arrays.asList(mixedPreparations));
					tmpPrep.addAll(Arrays.asList(rapidRalnenexPreparations));
					tmpPrep.addAll(Arrays.asList(basalRalnenexPreparations));
					tmpPrep.addAll(Arrays.asList(mixedRalnenexPreparations));

					preparations.addAll(Arrays.asList(basalManualPreparations));
					preparations.addAll(Arrays.asList(rapidManualPreparations));
					preparations.addAll(Arrays.asList(rapidPreparations));
					preparations.addAll(Arrays.asList(basalPreparations));
					preparations.addAll(Arrays.asList(mixedPreparations));
					preparations.addAll(Arrays.asList(rapidRalnenexPreparations));
					preparations.addAll(Arrays.asList(basalRalnenexPreparations));
					preparations.addAll(Arrays.asList(mixedRalnenexPreparations));
				} else {
					if (ralnenex) {
						tmpPrep.addAll(Arrays.asList(rapidRalnenexPreparations));
						tmpPrep.addAll(Arrays.asList(basalRalnenexPreparations));
						tmpPrep.addAll(Arrays.asList(mixedRalnenexPreparations));

						preparations.addAll(Arrays.asList(rapidRalnenexPreparations));
						preparations.addAll(Arrays.asList(basalRalnenexPreparations));
						preparations.addAll(Arrays.asList(mixedRalnenexPreparations));
					} else {
						tmpPrep.addAll(Arrays.asList(rapidPreparations));
						tmpPrep.addAll(Arrays.asList(basalPreparations));
						tmpPrep.addAll(Arrays.asList(mixedPreparations));

						preparations.addAll(Arrays.asList(rapidPreparations));
						preparations.addAll(Arrays.asList(basalPreparations));
						preparations.addAll(Arrays.asList(mixedPreparations));
					}
				}
			}
		}



		// The HashSet removes duplicates, so a name found in both rapidPreparations and
		// rapidRalnenexPreparations appears once. It also loses the order, hence the sort.
		Set<String> noDuplicatePrep = new HashSet<String>(preparations);
		noDuplicatePrep.addAll(tmpPrep);

		preparations.clear();
		preparations.addAll(noDuplicatePrep);

		// Sorting ignores case, so "b" comes before "C".
		preparations.sort(String.CASE_INSENSITIVE_ORDER);

		// The list adapter is the default; in Sanofi mode PreparationAdapter replaces it.
		adapter = new PreparationListAdapter(getActivity(), preparations);
		if (sanofi) {
			adapter = new PreparationAdapter(getActivity(), preparations);
		}

		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the text shown in the tapped row, so each row must contain a TextView with
				// id text1. Otherwise this throws.
				selectedName = ((TextView)view.findViewById(android.R.id.text1)).getText();
				// only resolve type when currently none or sanofi has tapped
				if (Insulin.Type.NONE == type || sanofi) {
					// Sanofi mode always resolves the type again, because its list mixes rapid and
					// basal names whatever the argument type was.
					type = lookupType(selectedName);
				}
				// Each listed name is in an array that confirmSelection accepts for the same mode,
				// so a tap always dismisses.
				confirmSelection();
			}
		});
		// Appending fires afterTextChanged, which filters the list by any preset name and leaves
		// the cursor at the end.
		editText.append(selectedName);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_Light_Dialog_MinWidth);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		// The listener consumes both down and up of the back key, so the dialog is never closed by
		// the default back handling. It confirms only on ACTION_UP, once per press.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
						confirmSelection();
					}
					return true;
				}
				return false;
			}
		});
		
		Window w = dialog.getWindow();
		
		// Width wraps the content while height fills the screen, and the window is pinned to the
		// top so the keyboard stays open below it.
		w.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		w.setGravity(Gravity.TOP);
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		return dialog;
	}
	
    /**
     * Dismisses when free input is on or the name is in the arrays of the current mode. Otherwise
     * it shows an error and keeps the dialog open.
     */
    private void confirmSelection() {
        // The contains checks use String.equals, so an Editable here would never match.
        selectedName = selectedName.toString();

        // free input accepts any text, otherwise the name must come from the lists of the current mode
        if (enableFreeInput ||
				(sanofi
				? (Arrays.asList(rapidSanofiPreparations).contains(selectedName)
				| Arrays.asList(basalSanofiPreparations).contains(selectedName))
				: manual
				? (Arrays.asList(rapidManualPreparations).contains(selectedName)
				| Arrays.asList(basalManualPreparations).contains(selectedName)
				| Arrays.asList(rapidPreparations).contains(selectedName)
				| Arrays.asList(basalPreparations).contains(selectedName)
				| Arrays.asList(mixedPreparations).contains(selectedName)
				| Arrays.asList(rapidRalnenexPreparations).contains(selectedName)
				| Arrays.asList(basalRalnenexPreparations).contains(selectedName)
				| Arrays.asList(mixedRalnenexPreparations).contains(selectedName)
				| Arrays.asList(rapidSanofiPreparations).contains(selectedName)
				| Arrays.asList(basalSanofiPreparations).contains(selectedName))
				: ralnenex
				? (Arrays.asList(rapidRalnenexPreparations).contains(selectedName)
				| Arrays.asList(basalRalnenexPreparations).contains(selectedName)
				| Arrays.asList(mixedRalnenexPreparations).contains(selectedName))
				: (Arrays.asList(rapidPreparations).contains(selectedName)
				| Arrays.asList(basalPreparations).contains(selectedName)
				| Arrays.asList(mixedPreparations).contains(selectedName)))) {
            // Dismissing leads to onDismiss, which posts the result.
            dismiss();
        } else {
            // The dialog stays open; selectedName keeps the String form until the next text
            // change.
            editText.setError(getString(R.string.error_insulin));
        }
    }
	
	/**
	 * Treated like the back key: the selection is checked before the dialog may close.
	 */
	@Subscribe
	public void onBackPressedEvent(BackPressEvent e) {

        confirmSelection();
	}
	
	/**
	 * Returns the type of the first array that contains the name, or NONE when no array does. For
	 * a name in both rapidPreparations and basalRalnenexPreparations, the result is RAPID.
	 */
	private Insulin.Type lookupType(CharSequence text) {
		
		// TextUtils.equals compares the characters, so the CharSequence from a TextView matches
		// the String entries. The Sanofi arrays are searched after the standard and ralnenex ones,
		// and the manual arrays last.
		for(String s : rapidPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.RAPID;
			}
		}
		for(String s : basalPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.BASAL;
			}
		}
		for(String s : mixedPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.MIXED;
			}
		}

		for(String s : rapidRalnenexPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.RAPID;
			}
		}
		for(String s : basalRalnenexPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.BASAL;
			}
		}
		for(String s : mixedRalnenexPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.MIXED;
			}
		}

		for(String s : rapidSanofiPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.RAPID;
			}
		}
		for(String s : basalSanofiPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.BASAL;
			}
		}

		for(String s : basalManualPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.BASAL;
			}
		}
		for(String s : rapidManualPreparations) {
			if(TextUtils.equals(s, text)) {
				return Insulin.Type.RAPID;
			}
		}

		
		return Insulin.Type.NONE;
	}
	
	/**
	 * Runs on every dismissal, including a cancel that skips confirmSelection. In that case the
	 * posted name is not checked against the lists.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// An empty name never carries a type; it is posted with NONE.
		if(TextUtils.isEmpty(selectedName)) {
			type = Insulin.Type.NONE;
		}
		Application.getInstance().getRepository().post(new TypedText(selectedName, type));
	}
}
