/*
 * Lists maintenance tasks or, in service-call mode, service calls, either for one building or for
 * the whole company, and lets the user filter, page through, open, close and add them. Server
 * answers arrive as lists of Payee records. handleBuildings flattens their tasks into maintenances
 * and sorts them, setBuildings hands that list to the adapter, and updateEmptyState switches
 * between the list and the empty message. Loads start from pull-to-refresh, task callbacks, the
 * filter screen and downward scrolling. The scroll path shares page, totalPages, canLoadNext and
 * loadingMore so that only one next-page request runs at a time, and item actions run only while
 * this list is the top back-stack entry.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.MaintenanceAdapter;
import app.billing.Payee;
import app.billing.Task;
import app.billing.TaskSummary;
import app.listeners.FragmentInteractionListener;
import app.listeners.MaintenancePresenter;
import app.listeners.TaskListener;
import callbacks.ApiCallback;
import callbacks.BuildingListCallback;
import callbacks.ServiceCallsCallback;
import callbacks.TaskCallback;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.CloseMaintenanceTaskFragment;
import il.co.lordezo.manager_app.R;
import il.co.lordezo.manager_app.ServiceCallFragment;
import network.ApiError;
import network.MetadataCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MaintenanceFragment
        extends Fragment
        implements MaintenancePresenter,
                   MaintenanceFilterFragment.FilterListener,
                   TaskListener,
                   SwipeRefreshLayout.OnRefreshListener {

    /**
     * Compared with the name of the top back-stack entry to decide whether the menu button and
     * item clicks act on this list.
     */
    public static String FRAGMENT_TAG = "MaintenanceFragment";
    public static String BUILDINGS_KEY = "BUILDINGS";
    private Context context;
    private OxsManager coreClient;
    /**
     * Flattened, sorted tasks from the last loaded buildings. It stays null until the first
     * non-null buildings list is handled, and the adapter is built around it.
     */
    private List<TaskSummary> maintenances;
    /**
     * Payee records from the arguments or from the last server answer; each record's tasks feed
     * maintenances.
     */
    private transient List<Payee> buildings;
    /**
     * When set, every load asks for this building's records only, and new service calls are opened
     * with its metadata; otherwise the company from the session is used.
     */
    private Payee selectedBuilding;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;
    private FrameLayout progressHolder;
    private FloatingActionButton fabAddCall;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    //Filter params
    private Date fromDate = null;
    /**
     * Optional date range from the filter screen. buildQueryString sends each bound as yyyy-MM-dd,
     * and a null value leaves that bound out of the query.
     */
    private Date toDate = null;
    private SharedPreferences preferences;
    /**
     * Status string from preferences that was used for the last refresh. onResume compares it with
     * the current preference and reloads when they differ; it stays null outside service-call
     * mode, so no such reload happens there.
     */
    private String lastStatusKey;
    /**
     * Statuses chosen on the filter screen, joined with commas into the status parameter; it
     * starts as just "open" when the view is first built.
     */
    private List<String> statusFilter;
    private boolean loading = false;
    /**
     * One-based page of the last request. refresh and onFilter reset it to 1, the scroll listener
     * raises it, and a failed next-page request takes it back by one.
     */
    private int page = 1;
    private int firstVisiblePosition;
    private int visibleCount;
    private int totalCount;
    /**
     * Page count reported by the server. The constructor sets it, each answer's limit replaces it,
     * and the scroll listener asks for more only while page is below it.
     */
    private int totalPages;
    /**
     * Cleared while a next-page request runs and set again when that request answers, so one
     * scroll gesture cannot start several loads.
     */
    private boolean canLoadNext = true;
    /**
     * True from the start of a next-page request until its answer; while it is set, reaching the
     * end of the list also shows the progress overlay.
     */
    private boolean loadingMore = false;
    /**
     * Query of the last load, with the page parameter included and the handling parameter left
     * out; loadNextPage swaps only its page value.
     */
    private String currentUrl = "";
    /**
     * Mirrors whether the progress overlay is shown, so setLoadingVisible runs its fade only on a
     * real change.
     */
    private boolean progressVisible = false;

    private FragmentInteractionListener listener;

    private boolean serviceCallMode;
    /**
     * Kept across view recreations: onCreateView returns the same view, so the recycler and its
     * adapter survive a return from the back stack.
     */
    public View rootView;

    MaintenanceAdapter adapter;

    /**
     * totalPages starts from the caller's page count until a server answer replaces it.
     * serviceCallMode picks the query, sort order, empty text and whether the add button shows.
     */
    public MaintenanceFragment(boolean serviceCallMode, int pages) {
        this.totalPages = pages;
        Calendar.getInstance(Locale.getDefault());
        this.serviceCallMode = serviceCallMode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener; any other host fails at
        // attach time with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // context is stored before getPreferences reads it, and preferences before getStatusFilter
        // reads them, so these three steps must keep this order.
        context = getContext();
        Bundle args = getArguments();
        preferences = getPreferences();
        lastStatusKey = getStatusFilter();

        if (args != null) {
            // If a read throws, the stack trace is printed and a field read before the failure
            // keeps its value; the fragment then starts without buildings or without a selected
            // building.
            try {
                buildings = (List<Payee>) args.getSerializable(BUILDINGS_KEY);
                selectedBuilding = (Payee) args.getSerializable(BuildingFragment.BUILDING_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The client is set up with callbacks that ignore every answer; each request below passes
        // its own callback for its results.
        coreClient = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onError(ApiError apiError) {
            }

            @Override
            public void onEvent(JSONObject jsonObject) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_menu, menu);
        MenuItem filter = menu.findItem(R.id.action_filter);
        filter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // When this list is on top, the button opens the filter screen. When another
                // entry, such as the filter screen itself, is on top, the same button pops it, so
                // the button toggles the filter.
                if (currentFragmentTag().equals(FRAGMENT_TAG)) {
                    showFilterDialog();
                } else {
                    popBackStackImmediate();
                }
                // Returning false does not consume the click, so the usual menu handling still
                // runs after this listener.
                return false;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_maintenance, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up again on every onViewCreated, even when rootView was reused, so the
        // fields always point at the current view's widgets.
        swipeRefresh = getView().findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright,
                                    android.R.color.holo_green_light,
                                    android.R.color.holo_orange_light,
                                    android.R.color.holo_red_light);

        recyclerView = getView().findViewById(R.id.rvMaintenance);
        emptyText = getView().findViewById(R.id.tvNotFoundMsg);
        if (serviceCallMode) {
            emptyText.setText(
                    getString(R.string.service_call_no_results_for_selected_month));
        }
        emptyText.setVisibility(View.INVISIBLE);
        progressHolder = getView().findViewById(R.id.progressBarHolder);
        fabAddCall = getView().findViewById(R.id.fabAddServiceCall);
        if (serviceCallMode) {
            fabAddCall.setVisibility(View.VISIBLE);
            fabAddCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewTask();
                }
            });
        }

        // Set only on the first view creation, so a filter applied earlier survives a return to
        // this list.
        if (statusFilter == null) {
            statusFilter = new ArrayList<>();
            statusFilter.add("open");
        }

        // Fills the list from the buildings passed in the arguments. No request starts here; later
        // data comes from refresh, the filter screen and paging.
        handleBuildings(buildings);
        updateEmptyState(maintenances);

        // The first view builds the adapter; a reused view already has one and only needs a
        // redraw.
        if (adapter == null) {
            setupRecyclerView();
        } else {
            adapter.notifyDataSetChanged();
        }
        updateTitle();

        AppUtils.logActivity(getActivity(), MaintenanceFragment.class.getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        // The key is non-null only in service-call mode, where a change to the status preference
        // since the last refresh triggers a reload.
        if (lastStatusKey != null && !lastStatusKey.equals(getStatusFilter())) {
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskCompleted(TaskSummary maintenance) {
        // Drops the item locally without asking the server again.
        removeMaintenance(maintenance);
    }

    @Override
    public void onTaskClosed() {
        refresh();
    }

    @Override
    public void onClose() {
        popBackStackImmediate();
    }

    @Override
    public void onFilter(List<String> status, Date from, Date to) {
        // The filter screen is popped first. The new filters are then stored and paging restarts
        // at page 1, with the load running from the top of the list.
        popBackStackImmediate();
        statusFilter = status;
        fromDate = from;
        toDate = to;
        page = 1;
        resetAndLoad();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onServiceCallSaved() {
        // A saved service call reloads the list only in service-call mode; a maintenance list
        // ignores it.
        if (serviceCallMode) {
            refresh();
        }
    }

    @Override
    public void updateTask(Task task, String message) {

    }

    @Override
    public void closeTask(Task task, String message) {

    }

    @Override
    public void completeTask(final TaskSummary task, final String message) {
        // The item is removed locally and the message is shown for 2000 only after the server
        // reports success in onDone(). An error is logged and its message shown.
        if (task != null && coreClient != null) {
            coreClient.closeTaskByRecord(task, new TaskCallback() {
                @Override
                public void onTaskLoaded(Task data) {
                }

                @Override
                public void onDone() {
                    AppUtils.showMessageDialogFromActivity(getActivity(),
                                                           message,
                                                           2000,
                                                           false);
                    MaintenanceFragment.this.removeMaintenance(task);
                }

                @Override
                public void onError(ApiError apiError) {
                    OxsUtils.log(
                            OxsUtils.LogLevel.ERROR,
                            getClass().getName() + ".getMaintenanceListByCompanyId().onError(): " +
                            apiError.message);
                    AppUtils.showMessageDialogFromActivity(getActivity(), apiError.message, 2000, true);
                }
            });
        }
    }

    private void refresh() {
        // Every refresh starts again at page 1.
        page = 1;
        // Once resetAndLoad has set loading, refreshes go through it, so the filter's statuses and
        // dates stay in the query and the progress overlay shows.
        if (loading) {
            resetAndLoad();
            return;
        }
        // The preference status key is saved first so onResume can spot a later change. The URL is
        // AppUtils.buildRequestQuery's result plus "&page=1", and hideProgress true leaves only
        // the swipe spinner showing.
        lastStatusKey = getStatusFilter();
        currentUrl = AppUtils.buildRequestQuery(serviceCallMode, lastStatusKey) + "&page=" + page;
        fetchBuildingData(currentUrl, true);
    }

    /**
     * Remove item from list and update item none state
     *
     * @param task target activity/servicecall
     */
    private void removeMaintenance(TaskSummary task) {
        // contains and remove both rely on TaskSummary equality. An item that is not in the list
        // changes nothing, but the empty state is still checked.
        if (maintenances.contains(task)) {
            maintenances.remove(task);
        }

        // When the list has become empty, the empty message replaces the list and the adapter is
        // not updated; otherwise the shortened list reaches the adapter after a short delay.
        if (!updateEmptyState(maintenances)) {
            postAdapterUpdate(maintenances, true);
        }
    }

    private void collectMaintenances(List<Payee> buildings) {
        // A new list is built on each call, so items from an earlier answer are dropped; Payee
        // records with null or empty tasks add nothing.
        maintenances = new ArrayList<>();
        for (int i = 0; i < buildings.size(); i++) {
            List<TaskSummary> payments = buildings.get(i).tasks;
            if (payments != null && payments.size() > 0) {
                maintenances.addAll(payments);
            }
        }

        //Service calls newest first, maintenance by earliest execution date
        if (preferences != null && isAdded()) {
            // Sorting happens only while attached and with preferences loaded. Service calls go
            // newest createdAt first, and maintenance goes earliest executionDate first; items
            // without that date go last.
            maintenances.sort(new Comparator<TaskSummary>() {
                @Override
                public int compare(TaskSummary m1, TaskSummary m2) {
                    if (serviceCallMode) {
                        if (m1.createdAt != null && m2.createdAt != null) {
                            return m2.createdAt.compareTo(m1.createdAt);
                        }
                        // With one date missing, Boolean.compare(true, false) returns 1, so an
                        // item without createdAt sorts after an item that has one; when both dates
                        // are missing the result is 0.
                        return Boolean.compare(m1.createdAt == null, m2.createdAt == null);
                    } else {
                        if (m1.executionDate != null && m2.executionDate != null) {
                            return m1.executionDate.compareTo(m2.executionDate);
                        }
                        return Boolean.compare(m1.executionDate == null, m2.executionDate == null);
                    }
                }
            });
        }
    }

    /**
     * Fades progressHolder in or out over 200 ms and shows or hides it, so progressHolder must
     * already be bound from the view.
     */
    private void setLoadingVisible(boolean visible) {
        //Nothing to do if already in the requested state
        if (this.progressVisible == visible) {
            return;
        }
        this.progressVisible = visible;
        if (visible) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);
            progressHolder.setAnimation(fadeInAnimation);
            progressHolder.setVisibility(View.VISIBLE);
        } else {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(200);
            progressHolder.setAnimation(fadeOutAnimation);
            progressHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The title depends only on the mode.
     */
    private void updateTitle() {
        int count = maintenances != null ? maintenances.size() : 0;
        String maintenanceText = getString(
                serviceCallMode ? R.string.nav_serviceCalls : R.string.nav_maintenance);
        getActivity().setTitle(maintenanceText);
    }

    /**
     * Each successful load ends here. The records become the new buildings, the list is rebuilt
     * and sorted, and the adapter is either created or given the new list.
     */
    private void setBuildings(List<Payee> buildings) {
        this.buildings = buildings;
        handleBuildings(buildings);
        updateEmptyState(maintenances);
        if (adapter == null) {
            setupRecyclerView();
        } else {
            adapter.setItems(maintenances);
        }
    }

    /**
     * Check if list is empty and set UI accordingly
     *
     * @param maintenances inspected collection
     * @return true if empty collection
     */
    private boolean updateEmptyState(List<TaskSummary> maintenances) {
        // A null list counts as empty. recyclerView and emptyText must already be bound by
        // onViewCreated.
        boolean empty = maintenances == null || maintenances.size() == 0;
        recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
        return empty;
    }

    /**
     * Starts a filtered load from the top: the list scrolls to its first item, and the query comes
     * from buildQueryString plus the current page.
     */
    private void resetAndLoad() {
        loading = true;
        if (recyclerView != null) {
            // recyclerView is still null before the first view, in which case only the load runs.
            recyclerView.getLayoutManager().scrollToPosition(0);
        }
        currentUrl = buildQueryString() + "&page=" + page;
        // hideProgress false shows the full progress overlay until the answer arrives.
        fetchBuildingData(currentUrl, false);
    }

    private void showCloseTaskDialog(TaskSummary task) {
        Bundle bundle = new Bundle();
        // The dialog receives the task under "MAINTENANCE" and reports back to this fragment
        // through completeTask.
        bundle.putSerializable("MAINTENANCE", task);
        CloseMaintenanceTaskFragment fragment = new CloseMaintenanceTaskFragment(this);
        fragment.setArguments(bundle);
        // Shown as a dialog rather than through the back stack, so currentFragmentTag keeps
        // returning this list's entry while the dialog is open.
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        fragment.show(getActivity().getSupportFragmentManager(),
                      "CloseMaintenanceTaskDialogFragment");
    }

    private void showFilterDialog() {
        // This fragment is passed as the listener that the filter screen calls back.
        Fragment fragment = new MaintenanceFilterFragment(serviceCallMode, this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("fromDate", fromDate);
        bundle.putSerializable("toDate", toDate);
        // The filter screen toggles a copy, so closing it without applying leaves statusFilter as
        // it was.
        bundle.putStringArrayList("status", new ArrayList<>(statusFilter));
        // The filter screen is added over content_frame instead of replacing the list, so the list
        // stays beneath it. Its back-stack name, "MaintenanceFilterMenu", then sits on top, so
        // item clicks here are ignored and the menu button closes the screen until it is popped.
        if (isAdded()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment.setArguments(bundle);
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,
                                                    R.anim.exit_to_right,
                                                    R.anim.enter_from_right,
                                                    R.anim.exit_to_right);
            fragmentTransaction.add(R.id.content_frame, fragment)
                               .addToBackStack("MaintenanceFilterMenu")
                               .commit();
        }
    }

    private void openNewTask() {
        // With a selected building, that building's metadata is fetched first, and both the
        // building and its metadata go to the new service call screen.
        if (this.selectedBuilding != null) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable(BuildingFragment.BUILDING_KEY, this.selectedBuilding);
            //Get task meta data first
            String query = "?companyId=" +
                           OxsUtils.session.getCompanyId() +
                           "&buildingId=" +
                           this.selectedBuilding.id;
            // The building's id is sent as buildingId.
            coreClient.getTaskMetadata(true, query, new MetadataCallback() {
                @Override
                public void onError(ApiError apiError) {
                    // A metadata error is only logged, and no screen opens.
                    OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                 getClass().getName() +
                                 ".getMaintenanceListByCompanyId().onError(): " +
                                 apiError.message);
                }

                @Override
                public void onSuccess(Task.Options metaData) {
                    bundle.putSerializable("metaData", metaData);
                    Fragment fragment = new ServiceCallFragment(MaintenanceFragment.this);
                    fragment.setArguments(bundle);
                    setLoadingVisible(false);
                    // As in openMaintenanceTask: the answer can come after the user has left, or
                    // while the app is in the background.
                    if (isAdded()) {
                        getActivity().getSupportFragmentManager()
                                     .beginTransaction()
                                     .replace(R.id.content_frame, fragment)
                                     .addToBackStack("MaintenanceTaskFragment")
                                     .commitAllowingStateLoss();
                    }
                }
            });

            return;
        }

        // Without a selected building, the service call screen opens at once with no arguments.
        Fragment fragment = new ServiceCallFragment(MaintenanceFragment.this);
        setLoadingVisible(false);
        getActivity().getSupportFragmentManager()
                     .beginTransaction()
                     .replace(R.id.content_frame, fragment)
                     .addToBackStack("MaintenanceTaskFragment")
                     .commit();
    }

    /**
     * Shows the progress overlay and fetches the full task with its metadata. The full task is
     * attached to the summary as parentTask, and MaintenanceTaskFragment opens with that summary.
     */
    private void openMaintenanceTask(final TaskSummary task) {
        Bundle bundle = new Bundle();
        setLoadingVisible(true);

        this.coreClient.getTaskForBuilding(
                task.getBuildingId(), task.taskNumber, "metaData=true", task.isServiceCall, new TaskCallback() {
                    @Override
                    public void onTaskLoaded(Task fullTask) {
                        task.parentTask = fullTask;
                        bundle.putSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE, task);
                        Fragment fragment = new MaintenanceTaskFragment(MaintenanceFragment.this);
                        fragment.setArguments(bundle);
                        swipeRefresh.setRefreshing(false);
                        setLoadingVisible(false);

                        // The response can arrive after the user has left, so the transaction runs
                        // only while this fragment is still added. It can also arrive while the app
                        // is in the background (state saved): the screen opens all the same, as
                        // MainActivity keeps no saved fragment state to lose.
                        if (isAdded()) {
                            getActivity().getSupportFragmentManager()
                                         .beginTransaction()
                                         .replace(R.id.content_frame, fragment)
                                         .addToBackStack("MaintenanceTaskFragment")
                                         .commitAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onDone() {
                    }

                    @Override
                    public void onError(ApiError apiError) {
                        // On failure both indicators stop and the error is only logged; the list
                        // stays as it was.
                        swipeRefresh.setRefreshing(false);
                        setLoadingVisible(false);

                        OxsUtils.log(
                                OxsUtils.LogLevel.ERROR,
                                getClass().getName() +
                                "doLoadOxsMaintenance().getFullOxsMaintenanceTask().onError(): " +
                                apiError.message);
                    }
                });
    }

    /**
     * Posts the update to the main thread 100 ms later. With replace true the list goes to
     * setItems; with replace false the adapter is cleared and the items are added. Nothing happens
     * if no adapter exists by then.
     */
    private void postAdapterUpdate(final List<TaskSummary> items, final boolean replace) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    if (replace) {
                        adapter.setItems(items);
                    } else {
                        adapter.clear();
                        adapter.addItems(items);
                    }
                }

            }
        }, 100);

    }

    /**
     * Returns the name of the topmost back-stack entry; callers compare it with FRAGMENT_TAG.
     */
    private String currentFragmentTag() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds the filter query without a page parameter. For example, maintenance mode with
     * statuses open and close and no dates gives "sortBy=executionDate&order=1&status=open,close".
     * dateType is sent only with dateStart, so an end date on its own goes without it.
     */
    private String buildQueryString() {
        String query = "";
        if (serviceCallMode) {
            query += "type=sc&sortBy=createdAt&order=-1";
        } else {
            query += "sortBy=executionDate&order=1";
        }
        query += "&status=";
        // Commas go between items only; an empty statusFilter leaves "&status=" with no value, and
        // statusFilter must be non-null.
        for (int i = 0; i < statusFilter.size(); i++) {
            query += statusFilter.get(i);
            if (i < statusFilter.size() - 1) {
                query += ",";
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (fromDate != null) {
            String fromStr = dateFormat.format(fromDate);
            query += "&dateStart=" +
                     fromStr +
                     "&dateType=" +
                     (serviceCallMode ? "createdAt" : "executionDate");
        }

        if (toDate != null) {
            String toStr = dateFormat.format(toDate);
            query += "&dateEnd=" + toStr;
        }

        return query;
    }

    private void fetchBuildingData(String url, boolean hideProgress) {
        // refresh passes true so only the swipe spinner shows, while resetAndLoad passes false to
        // show the overlay.
        if (!hideProgress) {
            setLoadingVisible(true);
        }

        // The handling parameter is added only to this request's copy of the URL; currentUrl stays
        // without it.
        url = AppUtils.addHandlingParam(context, url);
        if (selectedBuilding != null) {
            // The building endpoint returns one Payee, which is wrapped in a list so setBuildings
            // handles it like the company answer.
            coreClient.getServiceCallsForBuilding(this.selectedBuilding.id, url, false, new ServiceCallsCallback() {
                @Override
                public void onSuccess(Payee record, int limit) {
                    // The server's page count replaces totalPages for the scroll listener.
                    totalPages = limit;
                    List<Payee> records = new ArrayList<>();
                    records.add(record);
                    setBuildings(records);
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);

                }

                @Override
                public void onError(ApiError apiError) {
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData().onError(): " + apiError.message);
                }
            });

        } else {
            coreClient.getServiceCallsForCompany(OxsUtils.session.getCompanyId(), url, false, new BuildingListCallback() {
                @Override
                public void onSuccessWithPages(List<Payee> records, int limit) {
                    totalPages = limit;
                    setBuildings(records);
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);

                }

                // Only the paged answer is handled; onSuccess, which carries no page count, is
                // ignored.
                @Override
                public void onSuccess(List<Payee> records) {
                }

                @Override
                public void onError(ApiError apiError) {
                    // Errors stop both indicators and are only logged, leaving the list unchanged.
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData().onError(): " + apiError.message);
                }
            });
        }
    }

    /**
     * Maps the stored service-call type preference to a status string: "0" (also the default when
     * nothing is stored) gives "open", "1" gives "close", and any other number gives "open,close".
     * It returns null outside service-call mode or while preferences are not loaded.
     */
    private String getStatusFilter() {
        String type = null;
        if (serviceCallMode && this.preferences != null) {
            int option = Integer.valueOf(this.preferences.getString(
                    getString(R.string.app_prefs_key_malfunctions_types), "0"));
            if (option == 0) {
                type = "open";
            } else if (option == 1) {
                type = "close";
            } else {
                type = "open,close";
            }
        }
        return type;
    }

    private void setupRecyclerView() {
        adapter = new MaintenanceAdapter(maintenances, this.context, serviceCallMode);
        recyclerView.setAdapter(adapter);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked.
                if (dy > 0) {
                    //We scrolling down
                    visibleCount = layoutManager.getChildCount();
                    totalCount = layoutManager.getItemCount();
                    firstVisiblePosition =
                            ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

                    // Integer arithmetic: with 20 items, 20*70/100 = 14, so with the first visible
                    // position at 6 and 8 items visible (6+8 = 14) the next page is requested
                    // while 6 items still remain below.
                    int last70Percent = Math.round(totalCount * 70 / 100);
                    if (canLoadNext && (visibleCount + firstVisiblePosition) >= last70Percent) {
                        // No request goes past the last page the server reported; when page is 3
                        // of 3, paging stops here.
                        if (page < totalPages) {
                            if (canLoadNext) {
                                // canLoadNext is cleared before the request so further scroll
                                // events cannot start a second load. The answer sets it again; a
                                // failed one also takes page back, so the next scroll retries it.
                                canLoadNext = false;
                                page += 1;
                                loadNextPage();
                            }
                        }

                    }
                    // While a next-page request runs and the last item is on screen, the progress
                    // overlay is shown as well.
                    if (!canLoadNext && (visibleCount + firstVisiblePosition) >= totalCount) {
                        if (page <= totalPages) {
                            if (loadingMore) setLoadingVisible(true);
                        }
                    }
                }
            }
        });

        // Keeps up to 20 off-screen item views ready for reuse.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter.setItemListener(new MaintenanceAdapter.ItemListener() {
            @Override
            public void onCloseClicked(TaskSummary maintenance) {
                // Item actions run only while this list is the top back-stack entry, so they do
                // nothing while another named entry, such as the filter screen, is on top.
                if (FRAGMENT_TAG.equals(currentFragmentTag())) showCloseTaskDialog(maintenance);
            }

            @Override
            public void onItemClicked(TaskSummary task) {
                if (FRAGMENT_TAG.equals(currentFragmentTag())) openMaintenanceTask(task);
            }
        });
    }

    /**
     * Requests the page numbered page, reusing the filters of the last query.
     */
    private void loadNextPage() {
        this.loadingMore = true;
        if (currentUrl == null || currentUrl.length() == 0) {
            lastStatusKey = getStatusFilter();
            currentUrl = AppUtils.buildRequestQuery(serviceCallMode, lastStatusKey);
        }
        // For example, "...&status=open&page=2" with page 3 becomes "...&status=open&page=3"; a
        // query without a page parameter simply gets one added.
        int pageIndex = currentUrl.indexOf("&page=");
        if (pageIndex > -1 ) {
            currentUrl = currentUrl.substring(0, pageIndex);
        }
        currentUrl += "&page=" + page;
        // The handler filter is added to each request as on the first page; currentUrl keeps none.
        String url = AppUtils.addHandlingParam(context, currentUrl);
        if (selectedBuilding != null) {
            coreClient.getServiceCallsForBuilding(selectedBuilding.id, url, true, new ServiceCallsCallback() {
                @Override
                public void onSuccess(Payee record, int limit) {
                    loadingMore = false;
                    totalPages = limit;
                    List<Payee> records = new ArrayList<>();
                    records.add(record);
                    setBuildings(records);
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);
                    // canLoadNext is set only after the answer has been applied, so the next
                    // request waits for it.
                    canLoadNext = true;

                }

                @Override
                public void onError(ApiError apiError) {
                    loadingMore = false;
                    page -= 1;
                    canLoadNext = true;
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData().onError(): " + apiError.message);
                }
            });

        } else {
            coreClient.getServiceCallsForCompany(OxsUtils.session.getCompanyId(), url, true, new BuildingListCallback() {
                @Override
                public void onSuccessWithPages(List<Payee> records, int limit) {
                    loadingMore = false;
                    setBuildings(records);
                    totalPages = limit;
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);
                    canLoadNext = true;
                }

                @Override
                public void onSuccess(List<Payee> records) {
                }

                @Override
                public void onError(ApiError apiError) {
                    loadingMore = false;
                    page -= 1;
                    canLoadNext = true;
                    swipeRefresh.setRefreshing(false);
                    setLoadingVisible(false);
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData().onError(): " + apiError.message);
                }
            });
        }
    }

    private void handleBuildings(List<Payee> buildings) {
        // A null list (nothing loaded yet) leaves the current maintenances untouched; an empty
        // response clears them.
        if (buildings != null) {
            collectMaintenances(buildings);
            if (buildings.size() == 1) {
                Payee building = buildings.get(0);
                String buildingAddress = building.describeAddress();
            }
        }

    }

    /**
     * Pops the top entry immediately, so the back stack has already changed when the next line
     * runs; onFilter depends on this to close the filter screen before it loads.
     */
    private void popBackStackImmediate() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

}
