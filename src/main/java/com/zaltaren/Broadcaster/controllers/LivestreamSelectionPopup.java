/*
 * Shows a fullscreen picker that fetches the livestreams for the current live source, lists them,
 * and sends the one the user chooses to the server. Each opening calls attemptListRefresh, which
 * starts GetLivestreamsTask. That task's result returns on the UI thread to
 * populateLivestreamList, which builds the list adapter and the row click handler. Clicking a row
 * fills the details panel and arms the select button, which stores the item in
 * AppConfig.LIVE_SOURCE and starts SetLivestreamTask, closing the popup on a 200 response.
 * initialize(View) must run before openPopup, and both tasks reach the popup only through weak
 * references and the shared fields mGetLivestreamsTask and refreshTaskFinished.
 */
package com.zaltaren.Broadcaster.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.SolidErrorHandler;
import com.zaltaren.Broadcaster.models.Livestream;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * aka Livestream picker
 * Popup for selecting a livestream to broadcast
 */
public class LivestreamSelectionPopup extends CustomFullscreenPopup {

    private View mMainView;
    private Button mSelectLivestreamButton, mRefreshButton, mSignoutButton;
    private TextView mTitleLabel, mTimeStartEndlabel, mDescriptionLabel, mSelectLivestreamLabel;
    /**
     * True only while the details panel shows a clicked row; onBackPressed reads it to decide
     * whether back just hides that panel.
     */
    private Boolean mHasActiveLivestream = false;
    private ProgressBar mActivityIndicator, mSelectLivestreamActivityIndicator;
    private RelativeLayout mSelectLivestreamButtonContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The most recent list request, set when a refresh starts and reset to null when it finishes
     * or is cancelled.
     */
    private GetLivestreamsTask mGetLivestreamsTask = null;
    /**
     * Pairs a refresh's 500 ms timer with its request so that whichever finishes second hides the
     * spinner; the task constructor sets it to false before each refresh.
     */
    private final AtomicBoolean refreshTaskFinished = new AtomicBoolean();
    /**
     * Scratch holder for the formatted parts of a timestamp, overwritten for the start and then
     * the end time of every row drawn.
     */
    private Pair<String, String> tempPair;

    public LivestreamSelectionPopup(Context context) {
        super(context);
    }

    public LivestreamSelectionPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LivestreamSelectionPopup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up every child view in v and wires the handlers; openPopup checks the inherited
     * initialized flag, so this must be called before the popup is first opened.
     */
    public void initialize(View v) {
        super.initialize();

        mMainView = v;
        mRefreshButton = v.findViewById(R.id.refresh_button);
        mSelectLivestreamButton = v.findViewById(R.id.select_livestream_button);
        mSelectLivestreamLabel = v.findViewById(R.id.select_livestream_title_label);
        mSignoutButton = v.findViewById(R.id.signout_button);
        mActivityIndicator = v.findViewById(R.id.refresh_loading_indicator);
        mSelectLivestreamActivityIndicator = v.findViewById(R.id.select_livestream_loading_indicator);

        // Tints both spinners with colorZaltaRenRed, the same colour given to the swipe-refresh
        // animation below.
        mActivityIndicator.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorZaltaRenRed), PorterDuff.Mode.SRC_IN);
        mSelectLivestreamActivityIndicator.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorZaltaRenRed), PorterDuff.Mode.SRC_IN);

        mTitleLabel = v.findViewById(R.id.stream_title_label_livestream);
        mTimeStartEndlabel = v.findViewById(R.id.time_start_end_label);
        mDescriptionLabel = v.findViewById(R.id.stream_description_box);
        mSelectLivestreamButtonContainer = v.findViewById(R.id.select_livestream_button_container);

        mSwipeRefreshLayout = v.findViewById(R.id.livestream_listview_container);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A swipe starts a new request and also clears any shown details, which disarms the
            // select button for the old selection.
            attemptListRefresh();
            hideActiveLivestreamInfo();
            }
        });

        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorZaltaRenRed));

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as a swipe: reload the list and clear the details of any previously clicked
                // row.
                attemptListRefresh();
                hideActiveLivestreamInfo();
            }
        });

        mSignoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Signing out..");
                // The popup closes before the logout call; with no cameraActivity registered in
                // AppConfig, only the close happens.
                closePopup();
                if(AppConfig.cameraActivity != null) {
                    AppConfig.cameraActivity.userLogout();
                }
            }
        });

        // Prefixes the department to the label's current text, so a department "North" turns
        // "Select" into "North - Select"; a null or empty department leaves the label as it is.
        if(AppConfig.LIVE_SOURCE.getmDepartment() != null && !AppConfig.LIVE_SOURCE.getmDepartment().equals("")) {
            mSelectLivestreamLabel.setText(String.format("%s - %s", AppConfig.LIVE_SOURCE.getmDepartment(), mSelectLivestreamLabel.getText()));
        }
    }

    public void openPopup() {
        openPopup(null);
    }

    public void openPopup(Runnable onCloseRunnable) {
        if (initialized) {
            super.openPopup(onCloseRunnable);

            // Each opening starts from a clean state, with no details and no spinners, and then a
            // new list request brings the refresh spinner back.
            hideActiveLivestreamInfo();
            hideActivityIndicator();
            hideLivestreamSelectionActivityIndicator();

            attemptListRefresh();
        }
    }

    public void closePopup() {
        super.closePopup();
    }

    /**
     * Returns false when back was used to hide the details of a clicked row, and true when nothing
     * was shown, leaving the caller to act on the back press.
     */
    public boolean onBackPressed() {
        boolean action = false;
        if (mHasActiveLivestream) {
            hideActiveLivestreamInfo();
            mHasActiveLivestream = false;
        } else {
            action = true;
        }
        return action;
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * Matchlistlogik, aka Livestream-listan.
     * Fyller på listan med livesändningar som är tillgängliga. Kallas onRefresh().
     * ----------------------------------------------------------------------------------------------------
     */
    private void attemptListRefresh()
    {
        showActivityIndicator();

        // Each refresh starts a new task whose constructor resets refreshTaskFinished, so the
        // timer below must be scheduled only after it.
        mGetLivestreamsTask = new GetLivestreamsTask(this);
        mGetLivestreamsTask.execute();

        // Keeps the spinner visible for at least 500 ms. If the request returns after 100 ms,
        // onPostExecute gets false and does nothing, and the timer gets true at 500 ms and hides
        // it. If the request takes 2 s, the timer gets false, and onPostExecute later gets true
        // and hides it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getAndSet reads and sets in one step, so exactly one of the two sides hides it
                if (refreshTaskFinished.getAndSet(true)) {
                    hideActivityIndicator();
                }
                // Cancelling ends the Timer's background thread once its single run is done.
                timer.cancel();
            }
        }, 500);
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * FYLL PÅ LISTVIEW med livestreams
     * ----------------------------------------------------------------------------------------------------
     * '@param data', a String containing a JSONArray of livestreams
     * Kallas från GetLivestreamsTask.onPostExecute
     */
    private void populateLivestreamList(String data) {
        // findViewById here searches this popup's own view tree, not the view passed to
        // initialize.
        final ListView listView = findViewById(R.id.livestream_listview);

        // An empty body leaves the current list untouched; only a parsed array replaces or clears
        // the adapter.
        if (!data.equals("")) {
            System.out.println("Populating Livestreamlist with data: " + data);
            final StringBuilder tempDate = new StringBuilder();
            final ArrayList<Livestream> livestreamArray = new ArrayList<>();
            try {
                JSONArray jsonData = new JSONArray(data);

                if(jsonData.length() < 1) {
                    Toast.makeText(ZaltarenBroadcasterApp.getContext(), getResources().getString(R.string.no_livestreams_available_label), Toast.LENGTH_SHORT).show();
                    // Clearing the adapter removes rows left from an earlier refresh when the
                    // server now returns none.
                    listView.setAdapter(null);
                } else {
                    for (int i = 0; i < jsonData.length(); i++) {

                        JSONObject jsonObject = jsonData.getJSONObject(i);
                        if (jsonObject != null) {
                            System.out.println(jsonObject.toString());
                            // Every field is read as a string. The timestamps go through
                            // Long.parseLong, and scoreboard is true only for the text true in any
                            // letter case. A missing key or a non-numeric timestamp throws and
                            // sends the whole update to the catch below, with the old adapter
                            // still set and no toast shown.
                            livestreamArray.add(new Livestream(jsonObject.getString("ident"), jsonObject.getString("title"), jsonObject.getString("description"),
                                    Long.parseLong(jsonObject.getString("live_start_at_timestamp")),
                                    Long.parseLong(jsonObject.getString("live_end_at_timestamp")),
                                    Boolean.valueOf(jsonObject.getString("scoreboard"))));
                        }
                    }
                    Toast.makeText(ZaltarenBroadcasterApp.getContext(), getResources().getString(R.string.livestreams_updated_label), Toast.LENGTH_SHORT).show();
                    // Uses the platform two-line row layout, with the title in text1 and a
                    // start-end time string in text2; the adapter reads the same list that the
                    // click handler reads back.
                    ArrayAdapter<Livestream> adapter = new ArrayAdapter<Livestream>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, livestreamArray) {
                        @NonNull
                        @Override
                        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                            final View view = super.getView(position, convertView, parent);
                            TextView text1 = view.findViewById(android.R.id.text1);
                            TextView text2 = view.findViewById(android.R.id.text2);

                            // tempDate is shared by all rows, so it is emptied before each row is
                            // built; getView builds one row at a time on the UI thread.
                            tempDate.setLength(0);
                            Long liveStartAt = livestreamArray.get(position).getmLiveStartAt();

                            // append starting time
                            if (liveStartAt != null && liveStartAt != 0) {
                                // A null or zero start shows no start time; otherwise both parts
                                // of the formatted pair are used, joined by a space.
                                tempPair = AppConfig.LIVE_SOURCE.formatTStoDate(livestreamArray.get(position).getmLiveStartAt());
                                tempDate.append(tempPair.first).append(" ").append(tempPair.second);
                            }

                            // append end time
                            Long liveEndAt = livestreamArray.get(position).getmLiveEndAt();
                            // The end time is added only after a start time, and only its second
                            // part is used. If the start formats to (A, B) and the end to (C, D),
                            // the row reads "A B - D"; with no start, the row shows no time at
                            // all.
                            if (liveEndAt != null && liveEndAt != 0 && tempDate.length() > 0) {
                                tempPair = AppConfig.LIVE_SOURCE.formatTStoDate(livestreamArray.get(position).getmLiveEndAt());
                                tempDate.append(" - ").append(tempPair.second);
                            }

                            text1.setText(livestreamArray.get(position).getmTitle());
                            text1.setMaxLines(1);
                            text1.setEllipsize(TextUtils.TruncateAt.END);

                            // Title and time string are each cut to one line with a trailing
                            // ellipsis.
                            text2.setText(tempDate.toString());
                            text2.setTextColor(getResources().getColor(R.color.custom_grey));
                            text2.setMaxLines(1);
                            text2.setEllipsize(TextUtils.TruncateAt.END);


                            return view;
                        }
                    };
                    listView.setAdapter(adapter);

                    /* Listener to make highlight-border fade in/out. */
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setSelector(R.color.listitem_active);

                    // Captured because this inside the listeners below refers to the anonymous
                    // listener, while SetLivestreamTask needs the popup.
                    final LivestreamSelectionPopup popup = this;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final Livestream item = (Livestream) parent.getItemAtPosition(position);
                            mHasActiveLivestream = true;

                            // Marks the clicked row so the single-choice selector keeps it
                            // highlighted.
                            listView.setItemChecked(position, true);

                            TextView dateAndTime = view.findViewById(android.R.id.text2);

                            mTitleLabel.setText(item.getmTitle());
                            // The time text is copied from the clicked row's text2 rather than
                            // rebuilt from the Livestream.
                            mTimeStartEndlabel.setText(dateAndTime.getText().toString());
                            mDescriptionLabel.setText(item.getmDescription());

                            // Fade-in labels
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTitleLabel.animate().alpha(1).setDuration(100);
                                    mTimeStartEndlabel.animate().alpha(1).setDuration(100);
                                    mDescriptionLabel.animate().alpha(1).setDuration(100);
                                    mSelectLivestreamButtonContainer.animate().alpha(1).setDuration(100);
                                }
                            });

                            // Each click replaces the select button's handler, so only the most
                            // recently clicked item is sent; hideActiveLivestreamInfo removes the
                            // handler again.
                            mSelectLivestreamButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // EMIT SET CLIENT LIVE STREAM
                                    AppConfig.LIVE_SOURCE.setmLivestream(item);
                                    System.out.println(item.getmTitle());
                                    showLivestreamSelectionActivityIndicator();
                                    // SetLivestreamTask reads the item back from
                                    // AppConfig.LIVE_SOURCE, so the setmLivestream call above must
                                    // come before the task starts.
                                    new SetLivestreamTask(popup).execute();
                                }
                            });
                        }
                    });
                }

            } catch (Exception t) {
                // Any parse or data error is recorded in Crashlytics, and the list keeps the
                // adapter it had before.
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();
            }
        }
    }

    /**
     * Called when the request fails, so that an outdated list is not left on screen.
     */
    protected void emptyLivestreamList() {
        final ListView listView = findViewById(R.id.livestream_listview);
        listView.setAdapter(null);
    }


    protected void showLivestreamSelectionActivityIndicator() {
        // Swaps the select button for its spinner while SetLivestreamTask runs; the fades are
        // posted to the main looper, as in the other show and hide helpers.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mSelectLivestreamActivityIndicator.animate().alpha(1).setDuration(200);
                mSelectLivestreamButton.animate().alpha(0).setDuration(200);
            }
        });
    }

    protected void hideLivestreamSelectionActivityIndicator() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mSelectLivestreamActivityIndicator.animate().alpha(0).setDuration(500);
                mSelectLivestreamButton.animate().alpha(1).setDuration(200);
            }
        });
    }

    protected void showActivityIndicator() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mActivityIndicator.animate().alpha(1).setDuration(200);
                mRefreshButton.animate().alpha(0).setDuration(200);
            }
        });
    }

    protected void hideActivityIndicator() {
        // Posting is what lets the 500 ms timer call this from its own background thread; the
        // animations then run on the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mActivityIndicator.animate().alpha(0).setDuration(500);
                mRefreshButton.animate().alpha(1).setDuration(200);
            }
        });
    }

    protected void hideActiveLivestreamInfo() {
        // Back has no details to hide now, and the hidden select button sends nothing
        mHasActiveLivestream = false;
        mSelectLivestreamButton.setOnClickListener(null);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mTitleLabel.animate().alpha(0).setDuration(100);
                mTimeStartEndlabel.animate().alpha(0).setDuration(100);
                mDescriptionLabel.animate().alpha(0).setDuration(100);
                mSelectLivestreamButtonContainer.animate().alpha(0).setDuration(100);
            }
        });
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * ASYNC - TASK
     * GetLivestreamsTask
     * ----------------------------------------------------------------------------------------------------
     * Uppdaterar listan med livestreams åt användaren.
     *
     * Returnerar statuskod och en sträng med alla livestreams i form av ett JSONArray-objekt,
     * objektet bryts isär i populateLivestreamList().
     */
    private static class GetLivestreamsTask extends AsyncTask<Void, Void, Pair<Integer, String>> {

        /**
         * Read once in the constructor, so doInBackground uses the values that were set when the
         * refresh started.
         */
        private String ident, apikey;
        WeakReference<LivestreamSelectionPopup> activityReference;

        GetLivestreamsTask(LivestreamSelectionPopup ctx) {
            System.out.println("GetLivestreamsTask Async-request initiated..");
            ident = AppConfig.LIVE_SOURCE.getmIdent();
            apikey = AppConfig.API_ENDPOINT.getApikey();
            // Without both values no request is made: the task is cancelled before execute, so it
            // ends through onCancelled instead of onPostExecute.
            if (ident == null || apikey == null) {
                cancel(true);
            }
            this.activityReference = new WeakReference<>(ctx);
            // The flag is reset here, before attemptListRefresh schedules its timer, so a flag
            // left true by the previous refresh cannot make the new timer hide the spinner early.
            activityReference.get().refreshTaskFinished.set(false);
        }

        @Override
        protected Pair<Integer, String> doInBackground(Void... voids) {
            // Runs on a worker thread and returns a status code, checked against 200 below,
            // together with the response body, which is the JSON array text on success.
            return AppConfig.API_ENDPOINT.liveSourceEndpoint.getLivestreams(ident, apikey);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            LivestreamSelectionPopup context = activityReference.get();
            // Only status 200 fills the list; any other status clears it and opens
            // SolidErrorHandler with the code and body as error_code and error_desc.
            if (result.first == 200) {
                context.populateLivestreamList(result.second);
            } else {
                context.emptyLivestreamList();
                // "display" error-message
                Intent intent = new Intent(context.getContext(), SolidErrorHandler.class);
                // Android requires this flag when an activity is started from a context that is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error_code", result.first);
                intent.putExtra("error_desc", result.second);
                context.getContext().startActivity(intent);
            }
            // The spinner is hidden here only if the 500 ms timer has already fired. Otherwise the
            // timer hides it after the flag is set here.
            if(context.refreshTaskFinished.getAndSet(true)) {
                context.hideActivityIndicator();
            }
            // Ends the swipe animation for refreshes started by a swipe; refreshes from the button
            // or from opening the popup leave it untouched.
            if (context.mSwipeRefreshLayout.isRefreshing()) {
                context.mSwipeRefreshLayout.setRefreshing(false);
            }
            // Clearing the reference marks that no list request is running.
            context.mGetLivestreamsTask = null;
        }

        @Override
        protected void onCancelled() {
            LivestreamSelectionPopup context = activityReference.get();
            System.out.println("----> GetLivestreamsTask ERROR, has been interrupted");
            if(ident == null) { System.out.println("Ident not set"); }
            if(apikey == null) { System.out.println("API key not set"); }
            // A cancelled task never reaches the flag handshake, so the spinner and swipe
            // animation are cleared directly here.
            context.hideActivityIndicator();
            context.mSwipeRefreshLayout.setRefreshing(false);
            context.mGetLivestreamsTask = null;
        }
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * ASYNC - TASK
     * SetLivestreamTask
     * ----------------------------------------------------------------------------------------------------
     * Kopplar en selected livestream till användaren i Clienten.
     * Stänger popupen om det lyckas, annars visas ett felmeddelande.
     */
    private static class SetLivestreamTask extends AsyncTask<Void, Void, Pair<Integer, String>> {
        WeakReference<LivestreamSelectionPopup> activityReference;

        SetLivestreamTask(LivestreamSelectionPopup ctx) {
            activityReference = new WeakReference<>(ctx);
        }

        @Override
        protected Pair<Integer, String> doInBackground(Void... voids) {
            Pair<Integer, String> response;
            // Requires the chosen item, the source ident and the API key. If any is missing, no
            // request is made and a 400 result with a message goes to onPostExecute, taking the
            // same failure path as a server error.
            if(AppConfig.LIVE_SOURCE.getmLivestream() != null && AppConfig.LIVE_SOURCE.getmIdent() != null && AppConfig.API_ENDPOINT.getApikey() != null) {
                // Sends the chosen livestream's ident together with the live source's ident and
                // the API key.
                response = AppConfig.API_ENDPOINT.liveSourceEndpoint.setLivestream(AppConfig.LIVE_SOURCE.getmLivestream().getmIdent(), AppConfig.LIVE_SOURCE.getmIdent(), AppConfig.API_ENDPOINT.getApikey());
            } else {
                System.out.println("SetLivestreamTask failed");
                response = new Pair<>(400, "Missing params for SetLivestreamTask");
            }
            return response;
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            LivestreamSelectionPopup context = activityReference.get();
            // On 200 the popup closes and the select spinner is left as it is; openPopup hides it
            // the next time the popup opens.
            if(result.first == 200) {
                // livestream set

                context.closePopup();

            } else {
                // set livestream failed, display error
                AppConfig.LIVE_SOURCE.clearLivestreamFromDB();
                AppConfig.LIVE_SOURCE.setmLivestreamFromDB();


                // Started from the application instance, which is not an Activity, hence the
                // NEW_TASK flag below.
                Intent intent = new Intent(ZaltarenBroadcasterApp.getInstance(), SolidErrorHandler.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error_code", result.first);
                intent.putExtra("error_desc", result.second);
                ZaltarenBroadcasterApp.getInstance().startActivity(intent);

                // Brings the select button back so the user can retry; its handler still holds the
                // same item.
                context.hideLivestreamSelectionActivityIndicator();
            }
        }
    }
}
