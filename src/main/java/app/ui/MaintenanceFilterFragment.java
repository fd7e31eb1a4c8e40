/*
 * Shows a filter form with "open" and "close" status rows and an optional from/to date range
 * picked on one shared CalendarView. onCreate reads the starting statuses and dates from the
 * arguments. onViewCreated binds the views, sends every tap to onClick and syncs the controls to
 * that state. Applying the filter runs validateFilter, which writes errorMessage, then either
 * passes the list and dates to the FilterListener or shows that message in a dialog. The
 * selectingFrom and selectingTo flags, set by tapping a date row, decide which date the next
 * calendar pick replaces.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import callbacks.ApiCallback;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;
import network.ApiError;

/**
 * One click listener serves every tappable view; onClick tells them apart by view id.
 */
public class MaintenanceFilterFragment extends Fragment implements View.OnClickListener {

    /**
     * Chosen in onCreate from serviceCall and shown in titleView.
     */
    private String title;

    // Instance fields
    private List<String> statusList;
    private View rootView;
    private TextView titleView;
    private TextView cleanFilterButton;
    private View openStatusLayout;
    private View closeStatusLayout;
    private View datesPickerLayout;
    private View fromDateLayout;
    private View toDateLayout;
    private CheckBox openStatusCheckBox;
    private CheckBox closeStatusCheckBox;
    private CheckBox datesCheckBox;
    private ImageView filterApplyButton;
    private TextView filterTitleButton;
    private TextView fromDateView;
    private TextView toDateView;
    private CalendarView calendarView;

    /**
     * Set by the date-row taps in onClick and cleared by toggleCalendar, so at most one is true
     * when the calendar appears.
     */
    private boolean selectingFrom = false;
    private boolean selectingTo = false;

    /**
     * Holds the message of the last failed check; a later check overwrites an earlier one.
     */
    private String errorMessage = "";
    private Context context;
    private FilterListener listener;
    private Date fromDate;
    private Date toDate;

    public interface FilterListener {
        void onFilter(List<String> statuses, Date fromDate, Date toDate);
        void onClose();
    }

    /**
     * May stay null; the Boolean.TRUE.equals checks treat null as false.
     */
    private Boolean serviceCall;

    public MaintenanceFilterFragment() {
    }

    public MaintenanceFilterFragment(Boolean serviceCall, FilterListener listener) {
        this.serviceCall = serviceCall;
        this.listener = listener;
    }

    /**
     * Removes the status if present, otherwise adds it, so a repeated toggle undoes itself:
     * ["open"] plus "close" gives ["open","close"], then "open" gives ["close"].
     */
    private void toggleStatus(String status) {
        int index = statusList.indexOf(status);
        if (index > -1) {
            statusList.remove(index);
        } else {
            statusList.add(status);
        }
    }

    /**
     * Runs after every calendar pick; if the range is now reversed, it shows the error and drops
     * the to date and its label, so the from date is kept.
     */
    private void resetToDate() {
        boolean isFilterValid = isDateRangeValid();
        if(!isFilterValid) {
            AppUtils.showMessageDialogFromFragment(getParentFragmentManager(), errorMessage, 3000, true);
            this.toDate = null;
            this.toDateView.setText("");
        }
    }

    /**
     * Date checks apply only while the dates box is checked. The status check runs last, so with
     * no status and no from date the dialog shows the status message.
     */
    private boolean validateFilter() {
        boolean isFilterValid = true;

        if (datesCheckBox.isChecked()) {
            if (this.fromDate == null) {
                isFilterValid = false;
                this.errorMessage = getString(R.string.filter_from_date_must_be_provided_msg);
                this.fromDateView.setHintTextColor(Color.RED);
            } else if (this.toDate == null) {
                isFilterValid = false;
                this.errorMessage = getString(R.string.filter_to_date_must_be_provided_msg);
                this.toDateView.setHintTextColor(Color.RED);
            } else {
                isFilterValid = isDateRangeValid();
            }
        }

        // Either one of the statuses must be selected
        if (statusList.isEmpty()) {
            isFilterValid = false;
            this.errorMessage = getString(R.string.filter_status_must_be_provided_msg);
        }

        return isFilterValid;
    }

    /**
     * updateStatusCheckBoxes sets the dates box from fromDate, which is still set at that point,
     * so the box is unchecked explicitly before resetDates clears the dates.
     */
    private void clearFilter() {
        statusList.clear();

        // By default we add to status list "open"
        statusList.add("open");
        updateStatusCheckBoxes();
        this.datesCheckBox.setChecked(false);
        resetDates();
    }

    private void applyFilter() {
        // The listener receives this fragment's own list, and later toggles modify that same list.
        // The empty constructor leaves no listener to receive it.
        if (listener != null) {
            listener.onFilter(statusList, fromDate, toDate);
        }
    }

    /**
     * Each call clears both flags; the caller sets one again only if the calendar ended up
     * visible.
     */
    private void toggleCalendar() {
        this.selectingTo = false;
        this.selectingFrom = false;
        // Compared against INVISIBLE because that is how the calendar is hidden everywhere in this
        // class.
        this.calendarView.setVisibility((this.calendarView.getVisibility() != View.INVISIBLE)? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The to date defaults to the end of today for service calls and to the end of the current
     * month otherwise. The to-date label is left unchanged here; showDateLabels rewrites it when
     * the box is checked again.
     */
    private void resetDates() {
        this.datesPickerLayout.setVisibility(View.GONE);
        this.fromDate = null;
        this.toDate = Boolean.TRUE.equals(this.serviceCall) ? AppUtils.endOfDay(new Date()) : AppUtils.endOfMonth(new Date());
    }

    private void updateStatusCheckBoxes() {
        this.openStatusCheckBox.setChecked(statusList.contains("open"));
        this.closeStatusCheckBox.setChecked(statusList.contains("close"));
        // The dates box counts as on exactly when a from date exists.
        this.datesCheckBox.setChecked(fromDate != null);
    }

    private void showDateLabels() {
        datesPickerLayout.setVisibility(View.VISIBLE);
        this.toDateView.setText((this.toDate != null) ? AppUtils.formatDate(this.toDate) : "");
        this.fromDateView.setText((this.fromDate != null) ? AppUtils.formatDate(this.fromDate) : "");
    }

    /**
     * Called once the views exist, so dates passed in the arguments show their labels; without a
     * from date the defaults from resetDates apply.
     */
    private void updateDateUi() {
        updateStatusCheckBoxes();

        if (this.fromDate != null)
            showDateLabels();
        else
            resetDates();
    }

    /**
     * A missing date is treated as valid. Equal dates pass too, because after() is false for them.
     */
    private boolean isDateRangeValid() {
        if (this.fromDate != null  && this.toDate != null)
            if (this.fromDate.after(this.toDate)) {
                this.errorMessage = getString(R.string.filter_to_dates_range_not_valid_msg);
                this.toDateView.setHintTextColor(Color.RED);
                return false;
            }
        return true;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        this.titleView = getView().findViewById(R.id.tvTitle);
        this.titleView.setText(this.title);

        this.datesCheckBox = getView().findViewById(R.id.cbDates);
        this.datesPickerLayout = getView().findViewById(R.id.clDatesPicker);
        this.datesPickerLayout.setVisibility(View.GONE);
        this.closeStatusCheckBox = getView().findViewById(R.id.cbStatusClose);
        this.openStatusCheckBox = getView().findViewById(R.id.cbStatusOpen);

        // The boxes ignore direct taps; their row layouts flip the box and the status list
        // together in onClick.
        this.closeStatusCheckBox.setClickable(false);
        this.openStatusCheckBox.setClickable(false);

        this.openStatusLayout = getView().findViewById(R.id.clOpenStatus);
        this.closeStatusLayout = getView().findViewById(R.id.clCloseStatus);

        this.fromDateView = getView().findViewById(R.id.tvFromDate);
        this.toDateView = getView().findViewById(R.id.tvToDate);
        this.fromDateLayout = getView().findViewById(R.id.clFromDate);
        this.toDateLayout = getView().findViewById(R.id.clToDate);

        // Setting the calendar control
        this.calendarView = getView().findViewById(R.id.calendarView);
        // Hidden until a date row is tapped.
        this.calendarView.setVisibility(View.INVISIBLE);

        this.cleanFilterButton = getView().findViewById(R.id.cleanFilterBtn);
        this.filterApplyButton = getView().findViewById(R.id.ivFilterVBtn);
        this.filterTitleButton = getView().findViewById(R.id.filterTitleBtn);

        this.titleView.setOnClickListener(this);
        this.cleanFilterButton.setOnClickListener(this);
        this.filterTitleButton.setOnClickListener(this);
        this.filterApplyButton.setOnClickListener(this);

        this.openStatusLayout.setOnClickListener(this);
        this.closeStatusLayout.setOnClickListener(this);
        // By the time onClick runs, the box has already toggled its own checked state, so onClick
        // reads the new value.
        this.datesCheckBox.setOnClickListener(this);
        this.fromDateLayout.setOnClickListener(this);
        this.toDateLayout.setOnClickListener(this);

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int day) {
                // Format the date in dd.MM.yyyy format
                String formattedDate = (day < 10 ? ("0" + day) : day) + "." + ((month + 1) < 10 ? ("0" + (month + 1)) : (month + 1)) + "." + year;

                try {
                    // Parse the formatted date string into a Date object
                    if(selectingFrom) {
                        // Parsed with the default time zone, so the stored date is the start of
                        // the picked day.
                        fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(formattedDate);
                        fromDateView.setText(AppUtils.formatDate(fromDate));
                    }
                    else if(selectingTo) {
                        toDate = new SimpleDateFormat("dd.MM.yyyy").parse(formattedDate);
                        toDateView.setText(AppUtils.formatDate(toDate));
                    }
                    // Runs whether or not a flag was set, re-checking the range each time.
                    resetToDate();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The flags stay set after a pick until the next date-row tap resets them through
                // toggleCalendar.
                calendarView.setVisibility(View.INVISIBLE);
            }
        });

        // Must come after all views are bound, since it touches checkboxes, labels and the picker
        // layout.
        updateDateUi();

        // Records this screen under the class's simple name.
        AppUtils.logActivity(getActivity(), this.getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvTitle:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.cleanFilterBtn: clearFilter(); break;
            case R.id.filterTitleBtn:
            case R.id.ivFilterVBtn:
                // The title button and the check icon both apply the filter.
                boolean filterValid = validateFilter();
                if (filterValid)
                    applyFilter();
                else
                    AppUtils.showMessageDialogFromFragment(getParentFragmentManager(), errorMessage, 3000, true);
                break;
            case R.id.clOpenStatus:
                // The box and the list were synced by updateStatusCheckBoxes, so flipping both
                // keeps them in step.
                this.openStatusCheckBox.setChecked(!this.openStatusCheckBox.isChecked());
                toggleStatus("open");
                break;
            case R.id.clCloseStatus:
                this.closeStatusCheckBox.setChecked(!this.closeStatusCheckBox.isChecked());
                toggleStatus("close");
                break;
            case R.id.cbDates:
                // Checking shows the picker with the current labels; unchecking drops the from
                // date and restores the default to date.
                if (datesCheckBox.isChecked())
                    showDateLabels();
                else {
                    resetDates();
                }
                break;
            case R.id.clFromDate:
                toggleCalendar();
                // toggleCalendar clears both selection flags and flips the calendar's visibility. If
                // that flip hid the calendar, no flag is set, so tapping a date row while the
                // calendar is open just closes it.
                if (this.calendarView.getVisibility() != View.VISIBLE) return;
                this.selectingFrom = true;
                // Opens the calendar on the current from date when one exists.
                if (this.fromDate != null) this.calendarView.setDate(this.fromDate.getTime());
                break;
            case R.id.clToDate:
                toggleCalendar();
                if (this.calendarView.getVisibility() != View.VISIBLE) return;
                this.selectingTo = true;
                // Same as the from row, but the pick replaces the to date.
                if (this.toDate != null) this.calendarView.setDate(this.toDate.getTime());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Kept for the OxsManager call below.
        this.context = getContext();
        // serviceCall is set only through the two-argument constructor and decides the title here
        // and the default to date; without it (the empty constructor) they are the maintenance ones.
        this.title = getString(Boolean.TRUE.equals(this.serviceCall) ? R.string.service_call_filter_title : R.string.maintenance_filter_title);
        // Keys "status", "fromDate" and "toDate"; if a cast fails, the fields set before it keep
        // their new values and the rest keep their old ones.
        Bundle arguments = getArguments();
        if(arguments != null) {
            try {
                this.statusList = arguments.getStringArrayList("status");
                this.fromDate = (Date) arguments.getSerializable("fromDate");
                this.toDate = (Date) arguments.getSerializable("toDate");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All three callbacks are empty, so nothing in this fragment depends on the outcome.
        OxsManager.initialize(this.context, true, new ApiCallback() {

            @Override
            public void onSuccess(JSONObject result) {}

            @Override
            public void onError(ApiError error) {}

            @Override
            public void onEvent(JSONObject result) {}

        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated view hierarchy reuses the same root and the
        // state already shown on it.
        if(rootView == null)
            this.rootView = inflater.inflate(R.layout.fragment_maintenance_filter_menu, container, false);

        return rootView;
    }
}
