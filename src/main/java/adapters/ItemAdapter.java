/*
 * Turns a cursor of logged items into a RecyclerView list of rows, with a day header inserted
 * wherever the date changes and an optional last row showing loading, error or end-of-list state.
 * swapCursor rebuilds a position index from the new cursor before handing it to the superclass.
 * getItemCount, getItemViewType and onBindViewHolder then use that index to map each adapter
 * position to either a header string, the footer or a cursor row. Units and glucose limits are
 * read from AppPreferences in the constructor, and the refresh methods read them again and redraw
 * every row. ItemViewHolder serves every layout and holds whatever views that layout contains.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.FloatFormatter;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Carbohydrate;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.ui.widget.CircleView;

/**
 * View type codes shared by getItemViewType, onBindViewHolder and onCreateViewHolder: 0 is a day
 * header, 1 the footer, 2 a carbohydrate or any other kind of row, 3 a glucose row and 4 an
 * insulin row.
 */
public class ItemAdapter extends CursorRecyclerAdapter<ItemAdapter.ItemViewHolder> {

    /**
     * Used to read preferences, load strings and format dates and times, so it must stay valid for
     * the adapter's lifetime.
     */
    private final Context context;

    /**
     * One listener is set on the root view of every row and also on the retry view in layouts that
     * have one.
     */
    private final View.OnClickListener clickListener;

    /**
     * All colors are resolved once in the constructor so binding a row does no resource lookup;
     * colorNone is the fill for insulin colors that match none of the listed values.
     */
    private final int colorNone;
    private final int colorGreen;
    private final int colorYellow;
    private final int colorOrange;
    private final int colorRed;
    private final int colorBlue;
    private final int colorWhite;
    private final int colorBlack;
    private final int colorGrey;
    private final int colorSilver;
    private final int colorTurquoise;
    private final int colorPalmTree;
    private final int colorCamelRed;
    private final int colorCosmicCobalt;
    private final int colorPompadour;
    private final int colorBurningCoals;
    private final int colorOldPrune;

    /**
     * True when glucose is shown in mmol/L; only the display value and unit label depend on it,
     * not the colour thresholds.
     */
    private boolean useMmol;
    private final String unitMmoll;
    private final String unitMgdl;

    /**
     * Both limits are compared against the mg/dL value, whatever unit is displayed, so they are
     * expected in mg/dL.
     */
    private int lowLimit;
    private int highLimit;

    /**
     * At most one of these is true since both compare the same preference; when neither is,
     * carbohydrate rows are labelled in grams.
     */
    private boolean useBe;
    private boolean useKhe;

    private final String unitBu;
    private final String unitCu;
    private final String unitGrams;

    /**
     * Labels placed after the time on a row: the two aeration labels come from the insulin
     * aeration field, and the manual-input label is the fallback for unlocked items.
     */
    private final String sourceAutoAeration;
    private final String sourceManualAeration;
    private final String sourceManualInput;

    /**
     * Indexed by Glucose.Mark ordinal, so the resource array must list marks in the enum's
     * declaration order.
     */
    private final String[] glucoseMarks;

    /**
     * Footer flags: the footer row exists when any one is true, and the show methods clear the
     * other two, so at most one is set after any of them runs.
     */
    private boolean loading;
    private boolean error;
    private boolean endReached;

    /**
     * headers is keyed by adapter position; positionMap maps the adapter position of each item row
     * to its row index in the cursor, and header positions are absent from it.
     */
    private final SparseArray<String> headers = new SparseArray<>();
    private final SparseIntArray positionMap = new SparseIntArray();

    /**
     * SparseIntArray.get returns 0 for a missing key, so a header or footer position would map to
     * cursor row 0; callers exclude those positions before calling this.
     */
    private int getCursorPosition(int position) {
        return positionMap.get(position);
    }

    // Maps adapter positions to cursor positions, inserting a date header wherever the day changes.
    private synchronized void rebuildIndex(Cursor itemCursor) {
        // Both maps are cleared first, so a null cursor leaves an empty index and getItemCount
        // counts only the footer.
        this.headers.clear();
        this.positionMap.clear();

        if (itemCursor == null) {
            return;
        }

        // prevDate of 0 marks that no row has been seen, so the first day never gets a header.
        // Example: rows dated Mon, Mon, Tue give position 0 for row 0, position 1 for row 1,
        // position 2 for a Tue header and position 3 for row 2.
        long prevDate = 0;
        int position = 0;
        // Rewinds the cursor so the walk covers every row, wherever an earlier bind left it.
        itemCursor.moveToPosition(-1);
        while (itemCursor.moveToNext()) {
            long currDate = Item.getEventDateTimeInMillisFromCursor(itemCursor);
            if (prevDate > 0 && !DateFormatter.isSameDay(currDate, prevDate)) {
                // The header text is built from the new row's date, so it labels the day that
                // follows it.
                this.headers.put(position++, DateFormatter.formatDay(context, currDate));
            }
            positionMap.put(position++, itemCursor.getPosition());
            prevDate = currDate;
        }
    }

    /**
     * Starts without a cursor; rows appear only after swapCursor is called.
     */
    public ItemAdapter(Context context, View.OnClickListener clickListener) {
        super(null);
        this.context = context;
        this.clickListener = clickListener;

        Resources resources = context.getResources();
        colorNone = ContextCompat.getColor(context, R.color.none);
        colorGreen = ContextCompat.getColor(context, R.color.green);
        colorYellow = ContextCompat.getColor(context, R.color.yellow);
        colorOrange = ContextCompat.getColor(context, R.color.orange);
        colorRed = ContextCompat.getColor(context, R.color.red);
        colorBlue = ContextCompat.getColor(context, R.color.blue);
        colorWhite = ContextCompat.getColor(context, R.color.white);
        colorBlack = ContextCompat.getColor(context, R.color.black);
        colorGrey = ContextCompat.getColor(context, R.color.grey);
        colorTurquoise = ContextCompat.getColor(context, R.color.turquoise);
        colorSilver = ContextCompat.getColor(context, R.color.silver);
        colorPalmTree = ContextCompat.getColor(context, R.color.palm_tree);
        colorCamelRed = ContextCompat.getColor(context, R.color.camel_red);
        colorCosmicCobalt = ContextCompat.getColor(context, R.color.cosmic_cobalt);
        colorPompadour = ContextCompat.getColor(context, R.color.pompadour);
        colorBurningCoals = ContextCompat.getColor(context, R.color.burning_coals);
        colorOldPrune = ContextCompat.getColor(context, R.color.old_prune);

        // Preferences are read once here; later changes take effect only through the refresh
        // methods below.
        useMmol = Profile.GlucoseUnit.MMOLL == AppPreferences.getGlucoseUnit(context);
        unitMmoll = resources.getString(R.string.glucose_unit_mmoll);
        unitMgdl = resources.getString(R.string.glucose_unit_mgdl);
        lowLimit = AppPreferences.getGlucoseLimitLow(context);
        highLimit = AppPreferences.getGlucoseLimitHigh(context);

        useBe = Profile.CarbohydrateUnit.BE == AppPreferences.getCarbohydrateUnit(context);
        useKhe = Profile.CarbohydrateUnit.KHE == AppPreferences.getCarbohydrateUnit(context);
        unitBu = resources.getString(R.string.carbohydrate_unit_bu);
        unitCu = resources.getString(R.string.carbohydrate_unit_cu);
        unitGrams = resources.getString(R.string.carbohydrate_unit_g);

        glucoseMarks = resources.getStringArray(R.array.glucose_marks);

        sourceAutoAeration = resources.getString(R.string.item_source_auto_aeration);
        sourceManualAeration = resources.getString(R.string.item_source_manual_aeration);
        sourceManualInput = resources.getString(R.string.item_source_manual_input);

        // Leaves the index empty, the same state a null cursor produces.
        rebuildIndex(null);
    }

    /**
     * The index is rebuilt from the new cursor before the superclass takes it, so positions and
     * headers already match the new data; the rebuild moves the cursor's position.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        rebuildIndex(cursor);
        return super.swapCursor(cursor);
    }

    /**
     * Returns the adapter's own cursor moved to the row, or null for header and footer positions,
     * positions outside the index, a missing cursor or a failed move. Later binds move the same
     * cursor, so callers should read it right away.
     */
    public Cursor getItemCursor(int position) {
        if (positionMap.get(position, -1) == -1) {
            return null;
        }

        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(getCursorPosition(position))) {
            return null;
        }

        return cursor;
    }

    /**
     * Returns the first position at or after the given one that is not a header, which can be the
     * footer position when a footer is shown. If the scan finds none, it returns the given
     * position unless that position is the footer, and -1 otherwise.
     */
    public int nextItemPosition(int position) {
        for (int i = position; i < getItemCount(); i++) {
            if (headers.indexOfKey(i) < 0) {
                return i;
            }
        }

        if (!isFooterPosition(position)) {
            return position;
        }

        return -1;
    }

    /**
     * Returns the nearest header position strictly before the given one, or -1 when none precedes
     * it; the i < position test excludes a header at the start position itself.
     */
    public int previousItemPosition(int position) {
        for (int i = position; i > -1; i--) {
            if (headers.indexOfKey(i) > -1 && i < position) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns null for any position that is not a header.
     */
    public String getHeader(int position) {
        return headers.get(position);
    }

    /**
     * The footer, when present, is always the last adapter position.
     */
    public boolean isFooterPosition(int position) {
        return hasFooter() && position == getItemCount() - 1;
    }

    public boolean hasFooter() {
        return loading || error || endReached;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isHeader(int position) {
        return headers.get(position) != null;
    }

    /**
     * hadFooter is captured before the flags are cleared, so a removal is signalled only if a
     * footer existed. After clearing, getItemCount no longer counts the footer and equals its old
     * index: with 12 rows and headers plus a footer the count was 13, and 12 is removed.
     */
    public void resetStates() {
        boolean hadFooter = hasFooter();
        loading = false;
        error = false;
        endReached = false;
        if(hadFooter) {
            notifyItemRemoved(getItemCount());
        }
    }

    /**
     * Does nothing if already loading. If an error or end footer is showing, its flags are cleared
     * first so getItemCount drops to the old footer index for the removal; then loading is set and
     * getItemCount() - 1 is the new footer's index.
     */
    public void showLoading() {
        if (!loading) {
            if(hasFooter()) {
                this.error = false;
                this.endReached = false;
                notifyItemRemoved(getItemCount());
            }
            this.loading = true;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Same sequence as showLoading, replacing any other footer with the error footer; nothing
     * happens if the error footer is already shown.
     */
    public void showError() {
        if (!error) {
            if(hasFooter()) {
                this.loading = false;
                this.endReached = false;
                notifyItemRemoved(getItemCount());
            }
            this.error = true;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Same sequence as showLoading, replacing any other footer with the end-of-list footer.
     */
    public void showEnd() {
        if (!endReached) {
            if(hasFooter()) {
                this.loading = false;
                this.error = false;
                notifyItemRemoved(getItemCount());
            }
            this.endReached = true;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Cursor rows plus headers plus one footer row. Example: 5 rows spanning 2 days while loading
     * gives 5 + 1 + 1 = 7.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() + headers.size() + (hasFooter() ? 1 : 0);
    }

    /**
     * Headers are checked before the footer, and only positions that are neither reach the cursor;
     * a missing cursor or any kind other than glucose or insulin gives type 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return 0;
        }

        if (hasFooter() && position == getItemCount() - 1) {
            return 1;
        }

        Cursor cursor = getCursor();

        if (cursor != null) {
            int cursorPosition = getCursorPosition(position);

            // Moves the shared cursor only when it is not already on the row, which also leaves it
            // in place for the bind that follows.
            if (cursorPosition != cursor.getPosition()) {
                cursor.moveToPosition(cursorPosition);
            }

            Item.Kind kind = Item.getKindFromCursor(cursor);

            if (Item.Kind.GLUCOSE == kind) {
                return 3;
            } else if (Item.Kind.INSULIN == kind) {
                return 4;
            }
        }

        return 2;
    }

    /**
     * Binds the header, footer or item row at this position, moving the shared cursor for item
     * rows.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final int type = getItemViewType(position);
        final String header;
        Device.Product product;
        boolean showSource;
        String source = null;

        switch (type) {
            case 0:
                header = headers.get(position);
                ItemViewHolder.getValueText(holder).setText(header);
                break;
            // Loading shows only the spinner and falls through to hide retry; error shows the
            // message and retry and breaks early so retry stays visible; the end state shows its
            // message and hides retry; with no flag set nothing is changed.
            case 1: // Footer
                if (loading) {
                    ItemViewHolder.getProgressBar(holder).setVisibility(View.VISIBLE);
                    ItemViewHolder.getValueText(holder).setVisibility(View.GONE);
                } else if (error) {
                    ItemViewHolder.getProgressBar(holder).setVisibility(View.GONE);
                    ItemViewHolder.getValueText(holder).setText(R.string.error_general);
                    ItemViewHolder.getValueText(holder).setVisibility(View.VISIBLE);
                    ItemViewHolder.getRetryView(holder).setVisibility(View.VISIBLE);
                    break;
                } else if (endReached) {
                    ItemViewHolder.getProgressBar(holder).setVisibility(View.GONE);
                    ItemViewHolder.getValueText(holder).setText(R.string.no_more_entries);
                    ItemViewHolder.getValueText(holder).setVisibility(View.VISIBLE);
                } else {
                    break;
                }

                ItemViewHolder.getRetryView(holder).setVisibility(View.GONE);
                break;
            default:
                Cursor cursor = getCursor();

                // An item position whose row the cursor cannot reach throws, so the index must
                // always come from the cursor currently held, which swapCursor ensures.
                if (cursor != null && cursor.moveToPosition(getCursorPosition(position))) {
                    // Unlocked items get the manual-input label unless a source is set below or
                    // the insulin case turns it off.
                    showSource = !Item.isLockedFromCursor(cursor);
                    product = Item.getDeviceProductFromCursor(cursor);
                } else {
                    throw new IllegalStateException("Couldn't move cursor to position " + position);
                }

                switch (type) {
                    // Every kind other than glucose and insulin is bound here; the value is shown
                    // as read from the cursor with the unit label chosen by preference.
                    case 2: // Carbohydrate
                        float carbohydrate = Carbohydrate.getValueFromCursor(cursor);
                        ItemViewHolder.getValueText(holder).setText(FloatFormatter.format(carbohydrate));

                        if (useBe) {
                            ItemViewHolder.getSecondaryView(holder).setText(unitBu);
                        } else if (useKhe) {
                            ItemViewHolder.getSecondaryView(holder).setText(unitCu);
                        } else {
                            ItemViewHolder.getSecondaryView(holder).setText(unitGrams);
                        }
                        break;
                    case 3: // Glucose
                        Glucose.MeasurementStatus measurementStatus = Glucose.getMeasurementStatusFromCursor(cursor);
                        // Colour uses the mg/dL value even when mmol/L is displayed, with strict
                        // comparisons. Example with limits 70 and 180: 200 is orange, 60 is red,
                        // and 100, 70 or 180 are green.
                        if (Glucose.MeasurementStatus.VALID == measurementStatus) {
                            float valueInMgdl = Glucose.getValueInMgdlFromCursor(cursor);

                            float displayValue;
                            String unit;

                            if (useMmol) {
                                displayValue = Glucose.getValueInMmollFromCursor(cursor);
                                unit = unitMmoll;
                            } else {
                                displayValue = valueInMgdl;
                                unit = unitMgdl;
                            }

                            final int color;
                            if (valueInMgdl > highLimit) {
                                color = colorOrange;
                            } else if (valueInMgdl < lowLimit) {
                                color = colorRed;
                            } else {
                                color = colorGreen;
                            }
                            ItemViewHolder.getIconView(holder).setFillColor(color);

                            ItemViewHolder.getValueText(holder).setText(FloatFormatter.format(displayValue));

                            ItemViewHolder.getSecondaryView(holder).setText(unit);
                            ItemViewHolder.getSecondaryView(holder).setVisibility(View.VISIBLE);
                        } else if (Glucose.MeasurementStatus.LOW == measurementStatus) {
                            ItemViewHolder.getIconView(holder).setFillColor(colorRed);
                            ItemViewHolder.getValueText(holder).setText(R.string.glucose_unit_low);
                            ItemViewHolder.getSecondaryView(holder).setVisibility(View.GONE);
                        } else if (Glucose.MeasurementStatus.HIGH == measurementStatus) {
                            ItemViewHolder.getIconView(holder).setFillColor(colorOrange);
                            ItemViewHolder.getValueText(holder).setText(R.string.glucose_unit_high);
                            ItemViewHolder.getSecondaryView(holder).setVisibility(View.GONE);
                        }

                        // Unmarked readings hide the mark view; any other mark selects its label
                        // by ordinal.
                        Glucose.Mark mark = Glucose.getMarkFromCursor(cursor);
                        if (Glucose.Mark.UNMARKED == mark) {
                            ItemViewHolder.getMarkView(holder).setVisibility(View.GONE);
                        } else {
                            ItemViewHolder.getMarkView(holder).setVisibility(View.VISIBLE);
                            ItemViewHolder.getMarkView(holder).setText(glucoseMarks[mark.ordinal()]);
                        }

                        break;
                    case 4: // Insulin
                        // Each known insulin colour maps to its pre-resolved colour; an unmatched
                        // or missing value keeps colorNone.
                        Insulin.Color color = Insulin.getColorFromCursor(cursor);
                        int fillColor = colorNone;
                        if (Insulin.Color.GREEN == color) {
                            fillColor = colorGreen;
                        } else if (Insulin.Color.YELLOW == color) {
                            fillColor = colorYellow;
                        } else if (Insulin.Color.RED == color) {
                            fillColor = colorRed;
                        } else if (Insulin.Color.BLUE == color) {
                            fillColor = colorBlue;
                        } else if (Insulin.Color.WHITE == color) {
                            fillColor = colorWhite;
                        } else if (Insulin.Color.BLACK == color) {
                            fillColor = colorBlack;
                        } else if (Insulin.Color.GREY == color) {
                            fillColor = colorGrey;
                        } else if (Insulin.Color.TURQUOISE == color) {
                            fillColor = colorTurquoise;
                        } else if (Insulin.Color.SILVER == color) {
                            fillColor = colorSilver;
                        } else if (Insulin.Color.PALM_TREE == color) {
                            fillColor = colorPalmTree;
                        } else if (Insulin.Color.CAMEL_RED == color) {
                            fillColor = colorCamelRed;
                        } else if (Insulin.Color.COSMIC_COBALT == color) {
                            fillColor = colorCosmicCobalt;
                        } else if (Insulin.Color.POMPADOUR == color) {
                            fillColor = colorPompadour;
                        } else if (Insulin.Color.BURNING_COALS == color) {
                            fillColor = colorBurningCoals;
                        } else if (Insulin.Color.OLD_PRUNE == color) {
                            fillColor = colorOldPrune;
                        }

                        ItemViewHolder.getIconView(holder).setFillColor(fillColor);

                        float value = Insulin.getValueFromCursor(cursor);
                        // A negative dose is shown as "--" in place of a number.
                        if (value < 0) {
                            ItemViewHolder.getValueText(holder).setText("--");
                        } else {
                            ItemViewHolder.getValueText(holder).setText(FloatFormatter.format(value));
                        }

                        String name = Insulin.getNameFromCursor(cursor);
                        if (TextUtils.isEmpty(name)) {
                            ItemViewHolder.getSecondaryView(holder).setVisibility(View.GONE);
                        } else {
                            ItemViewHolder.getSecondaryView(holder).setVisibility(View.VISIBLE);
                            ItemViewHolder.getSecondaryView(holder).setText(name);
                        }

                        Insulin.Aeration aeration = Insulin.getAerationFromCursor(cursor);
                        if (Insulin.Aeration.AUTO == aeration) {
                            source = sourceAutoAeration;
                        } else if (Insulin.Aeration.MANUALLY == aeration) {
                            source = sourceManualAeration;
                        }

                        // An interrupted application shows the warning icon and "!" unless the
                        // value was changed by hand; otherwise the icon is hidden here.
                        boolean applicationInterrupted = Insulin.getApplicationInterruptedFromCursor(cursor);
                        boolean valueModified = Item.getValueManuallyChangedFromCursor(cursor);
                        if (applicationInterrupted && !valueModified) {
                            ItemViewHolder.getWarningIcon(holder).setVisibility(View.VISIBLE);
                            ItemViewHolder.getValueText(holder).setText("!");
                        } else {
                            ItemViewHolder.getWarningIcon(holder).setVisibility(View.GONE);
                        }

                        // Checked after the interruption test, so an unconfirmed preparation shows
                        // "?" and the icon even when "!" was set just before.
                        boolean preparationConfirmed = Insulin.getPreparationConfirmationFromCursor(cursor);
                        if (!preparationConfirmed) {
                            ItemViewHolder.getWarningIcon(holder).setVisibility(View.VISIBLE);
                            ItemViewHolder.getValueText(holder).setText("?");
                        }

                        // Turns off the manual-input fallback for this product only; an aeration
                        // label set above is still shown.
                        if (product != null && product.equals(Device.Product.TALRINIA)) {
                            showSource = false;
                        }

                        break;
                }

                // The time line is built for every item kind after the kind-specific binding.
                long date = Item.getEventDateTimeInMillisFromCursor(cursor);
                String dateString = DateFormatter.formatTime(context, date);

                // The manual-input label is used only when no aeration source was found and
                // showSource is still true.
                if (TextUtils.isEmpty(source) && showSource) {
                    source = sourceManualInput;
                }

                String displayText;
                // Uses the time-only format when no source is set and the time-and-source format
                // otherwise.
                if (TextUtils.isEmpty(source)) {
                    displayText = context.getString(R.string.item_time, dateString);
                } else {
                    displayText = context.getString(R.string.item_time_and_source, dateString, source);
                }
                ItemViewHolder.getTimeView(holder).setText(displayText);

                String comment = Item.getCommentFromCursor(cursor);
                // The comment icon only signals that a comment exists; its text is not shown.
                ItemViewHolder.getCommentIcon(holder).setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);

                // The divider is shown only when the next position is a header, that is under the
                // last row of a day; it stays hidden before the footer and at the end of the list.
                if (headers.get(position + 1) == null) {
                    ItemViewHolder.getDivider(holder).setVisibility(View.GONE);
                } else {
                    ItemViewHolder.getDivider(holder).setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    /**
     * Picks a layout per view type; any unknown type gets the default layout, the same as type 2.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        switch (viewType) {
            case 0:
                layoutId = R.layout.subheader_inset;
                break;
            case 1:
                layoutId = R.layout.footer;
                break;
            case 3:
                layoutId = R.layout.glucose_list_item;
                break;
            case 4:
                layoutId = R.layout.insulin_list_item;
                break;
            case 2:
            default:
                layoutId = R.layout.default_list_item;
                break;
        }

        // attachToRoot is false because RecyclerView adds the view to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ItemViewHolder(view, clickListener);
    }

    /**
     * Reads the carbohydrate unit again and rebinds every row; the index is untouched because
     * units do not change which rows exist.
     */
    public void refreshCarbUnits() {
        useBe = Profile.CarbohydrateUnit.BE == AppPreferences.getCarbohydrateUnit(context);
        useKhe = Profile.CarbohydrateUnit.KHE == AppPreferences.getCarbohydrateUnit(context);
        notifyDataSetChanged();
    }

    /**
     * Reads both glucose limits again and rebinds every row so colours follow the new limits.
     */
    public void refreshGlucoseLimits() {
        lowLimit = AppPreferences.getGlucoseLimitLow(context);
        highLimit = AppPreferences.getGlucoseLimitHigh(context);
        notifyDataSetChanged();
    }

    /**
     * Reads the glucose unit again and rebinds every row so values and unit labels switch.
     */
    public void refreshGlucoseUnit() {
        useMmol = Profile.GlucoseUnit.MMOLL == AppPreferences.getGlucoseUnit(context);
        notifyDataSetChanged();
    }

    /**
     * One holder type serves all layouts; each field is looked up by id and is null when the
     * inflated layout has no view with that id.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final CircleView iconView;
        private final ProgressBar progressBar;
        private final TextView valueText;
        private final TextView secondaryText;
        private final TextView markView;
        private final TextView timeView;
        private final ImageView commentIcon;
        private final ImageView warningIcon;
        private final View retryView;
        private final View divider;

        private ItemViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            // The same listener handles clicks on every row, whatever its view type.
            itemView.setOnClickListener(clickListener);
            iconView = itemView.findViewById(android.R.id.icon);
            progressBar = itemView.findViewById(android.R.id.progress);
            valueText = itemView.findViewById(android.R.id.text1);
            secondaryText = itemView.findViewById(android.R.id.text2);
            markView = itemView.findViewById(R.id.mark);
            timeView = itemView.findViewById(R.id.time_source);
            commentIcon = itemView.findViewById(R.id.comment);
            warningIcon = itemView.findViewById(R.id.warning);
            retryView = itemView.findViewById(R.id.retry);
            // Only some layouts contain a retry view, so the listener is attached only when it was
            // found.
            if (retryView != null) {
                retryView.setOnClickListener(clickListener);
            }
            divider = itemView.findViewById(R.id.divider);
        }

        /**
         * Static accessors used by the adapter's binding code to reach the holder's views.
         */
        static CircleView getIconView(ItemViewHolder holder) {
            return holder.iconView;
        }

        static ProgressBar getProgressBar(ItemViewHolder holder) {
            return holder.progressBar;
        }

        static TextView getValueText(ItemViewHolder holder) {
            return holder.valueText;
        }

        static TextView getSecondaryView(ItemViewHolder holder) {
            return holder.secondaryText;
        }

        static TextView getMarkView(ItemViewHolder holder) {
            return holder.markView;
        }

        static TextView getTimeView(ItemViewHolder holder) {
            return holder.timeView;
        }

        static ImageView getCommentIcon(ItemViewHolder holder) {
            return holder.commentIcon;
        }

        static ImageView getWarningIcon(ItemViewHolder holder) {
            return holder.warningIcon;
        }

        static View getRetryView(ItemViewHolder holder) {
            return holder.retryView;
        }

        static View getDivider(ItemViewHolder holder) {
            return holder.divider;
        }
    }
}
