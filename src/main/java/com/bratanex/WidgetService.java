/*
 * Runs a floating bubble that shows up to three counters and a timer for one project, and sends
 * each button press to a backend that answers with the new counter values. Intents to
 * onStartCommand fill the shared fields (values, project id, token, timer state). The bubble's
 * buttons call increment, decrement and toggleTimer, which start a DoBackgroundTask that posts to
 * the server and redraws through setValues. The timer's start time lives in timerLastUpdated, is
 * mirrored per project in SharedPreferences, and is cleared automatically after 20 minutes. The
 * app is told of changes through "widget_message" broadcasts.
 */
package com.bratanex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.UiThreadUtil;
import com.siddharthks.bubbles.FloatingBubbleConfig;
import com.siddharthks.bubbles.FloatingBubbleService;

import fr.crochetou.MainActivity;
import fr.crochetou.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetService extends FloatingBubbleService {
    private Integer currentValue1 = 0;
    private Integer currentValue2 = 0;
    private Integer currentValue3 = 0;
    /**
     * Stays 0 until an intent sets it; an intent without a "projectId" extra sets -42, and the
     * value goes into both the request URL and the broadcasts.
     */
    private Integer currentProjectId = 0;
    private String authToken = "";
    /**
     * Milliseconds already counted before the current timer run; onPreExecute adds the running
     * span and sends the sum in seconds.
     */
    private long timeElapsed = 0;
    /**
     * Device time in ms when the timer was last started; 0 means the timer is off, and every timer
     * check in this class tests for greater than 0 or equal to 0.
     */
    private long timerLastUpdated = 0;
    private long internalTimer = 0;
    /**
     * Created with the looper of the thread that builds the service, and used only to schedule and
     * cancel timerExpireRunnable.
     */
    private Handler handler = new Handler();

    public static final int COUNTER_DISABLED = -8484; // counter not in use
    /**
     * Marks a project that can no longer be counted: increment returns early when the first
     * counter holds this value, and the server reply sets it when a part or the project is
     * finished.
     */
    public static final int COUNTER_STOPPED = -4242;
    public static final int WIDTH_ONE_COUNTER = 44;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // A null intent comes from a sticky restart, and returning START_NOT_STICKY keeps the
       // system from recreating the service again.
       if (intent == null) {
           return START_NOT_STICKY;
       } else if (intent.getAction() != null && intent.getAction().equals("initWithValue")) {
           // Fields are stored before delegating, so any getConfig call made by the superclass
           // already sees this intent's values; this is the only action passed on to the
           // superclass.
           this.updateInternalValues(intent);
           return super.onStartCommand(intent, flags, startId);
       }
        // String.valueOf turns a null action into the text "null", which matches no case and keeps
        // the switch on a String from throwing.
        switch (String.valueOf(intent.getAction())) {
            case "setValue":
                this.updateInternalValues(intent);
                // Redraws from the fields that updateInternalValues has just set, without a server
                // call.
                setValues(new int[]{currentValue1, currentValue2, currentValue3});
                break;
            case "updateIcon":
                super.updateBubbleIcon(ContextCompat.getDrawable(getContext(), R.drawable.close_default_icon));
                break;
            case "increase":
                super.increaseNotificationCounterBy(1);
                break;
            case "decrease":
                super.decreaseNotificationCounterBy(1);
                break;
            case "restoreIcon":
                super.restoreBubbleIcon();
                break;
            case "toggleExpansion":
                toggleExpansionVisibility();
                break;
            default: break;
        }
        return START_STICKY;
    }

    /**
     * Its three Integer parameters are the delta, then 0/1 for the second row, then 0/1 for
     * stopping the timer, in the order changeValue passes them; all network and parsing work runs
     * off the UI thread, and every UI change is posted back.
     */
    private class DoBackgroundTask extends AsyncTask<Integer, String, String> {
        private long time;

        // Adds the span of the running timer to the stored elapsed time. For example,
        // timeElapsed 60000 with the timer started 30000 ms ago gives 90000 ms, sent as 90
        // seconds. Integer division drops any partial second. When the timer is off (0),
        // only timeElapsed counts. Runs on the UI thread, before toggleTimer clears the timer.
        @Override
        protected void onPreExecute() {
            time = timeElapsed + (timerLastUpdated > 0 ? (System.currentTimeMillis() - timerLastUpdated) : 0);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            // With (1, 0, 0), the request adds one to the first counter and leaves the timer
            // running.
            final int num = integers[0];
            final int isSecondary = integers[1];
            final int stopTimer = integers[2];
            try {
                // The system property widget.backend replaces the base address, for a local server.
                URL url = new URL(System.getProperty("widget.backend", "https://app.widget-backend.example") + "/user_projects/" + currentProjectId + "/increment_counter.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "bearer " + authToken);
                connection.setRequestProperty("IsWidget", "true");
                connection.setRequestProperty("APISUPPORT", "2");
                connection.setDoOutput(true);

                // With num 1, isSecondary 0 and time 90000, the body is
                // {"value":1,"isSecondary":0,"timeElapsed":90,"updatedAt":now}, where updatedAt
                // stays in milliseconds.
                String body = "{\"value\":" + num + ",\"isSecondary\":" + isSecondary + ",\"timeElapsed\":" + (time / 1000) +",\"updatedAt\":" + System.currentTimeMillis() + "}";

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                outputStream.close();
                StringBuilder result = new StringBuilder();

                // Any other status leaves result empty, so parsing below fails and the inner catch
                // shows a toast; in that case no counters are redrawn and no broadcast goes out.
                if (connection.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                }
                connection.disconnect();

                System.out.println(result.toString());

                try {
                    final JSONObject obj = new JSONObject(result.toString());
                    // A missing current_num becomes 0, while missing second and third counters
                    // become COUNTER_DISABLED, so a reply holding only {"current_num":5} draws 5
                    // and collapses the second row.
                    int c1 = obj.optInt("current_num");
                    int c2 = obj.optInt("current_num2", COUNTER_DISABLED);
                    int c3 = obj.optInt("current_num3", COUNTER_DISABLED);
                    // part_finished is checked before finished; either one sets all three counters
                    // to COUNTER_STOPPED, which blocks further increments but not decrements.
                    if (obj.optInt("part_finished") == 1 ) {
                        // Toasts need the UI thread, while doInBackground runs on a worker thread.
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "Part finished", Toast.LENGTH_LONG).show();
                            }
                        });
                        c1 = COUNTER_STOPPED;
                        c2 = COUNTER_STOPPED;
                        c3 = COUNTER_STOPPED;
                    } else if (obj.optInt("finished") == 1) {
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "Project finished", Toast.LENGTH_LONG).show();
                            }
                        });
                        c1 = COUNTER_STOPPED;
                        c2 = COUNTER_STOPPED;
                        c3 = COUNTER_STOPPED;
                    }
                    final int[] values = {c1, c2, c3};
                    // update ui
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setValues(values);
                            // optString gives an empty string when "comments" is absent, so a
                            // toast appears only when the server sends text.
                            if (!obj.optString("comments").isEmpty()) {
                                String message = obj.optString("comments");
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // Stores device time, not server time, as this project's last timer update, or 0
                    // when the timer is being stopped.
                    setTimerLastUpdatedOnFile(stopTimer == 1 ? 0 : System.currentTimeMillis()); // use device time

                    // use a broadcast to tell the app to refresh the counter
                    Intent intent = new Intent("widget_message");
                    intent.putExtra("action", "refresh_counters");
                    // Sends the project id, so the app can tell which project's counters changed.
                    intent.putExtra("projectId", currentProjectId);
                    // toggleTimer has already cleared timerLastUpdated for a stop request, which
                    // therefore omits the value.
                    if (stopTimer != 1) {
                        // not sent when the timer is being stopped
                        intent.putExtra("timerLastUpdated", timerLastUpdated);
                    }
                    sendBroadcast(intent);

                } catch (Exception e) {
                    // Reached on a parse or JSON failure; with no exception message the raw
                    // response text is shown after "server error".
                    final String error = (e.getMessage() != null) ? e.getMessage() : "server error " + result.toString();
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            } catch (Exception e) {
                Log.d("error", String.valueOf(e.getMessage()));
                // Reached on URL, connection or stream errors; with no message, the project id is
                // added so the toast still names the project.
                final String error = e.getMessage() != null ? e.getMessage() : "No connection or server error " + currentProjectId;
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return "";
        }

        /**
         * Runs on the UI thread after doInBackground, and because both catches handle every
         * exception there, the loading state set by changeValue is cleared after success and
         * failure alike.
         */
        protected void onPostExecute(String result) {
            setLoading(false);
            super.onPostExecute(result);
        }
    }

    /**
     * Stops the timer locally after its time limit, with no server request: the display, the field
     * and the stored time are all reset, and the app is told the timer changed.
     */
    final Runnable timerExpireRunnable = new Runnable() {
        @Override
        public void run() {
            setTimerOn(false);
            timerLastUpdated = 0;
            setTimerLastUpdatedOnFile(0);

            // use a broadcast to tell the app the timer was toggled
            Intent intent = new Intent("widget_message");
            intent.putExtra("action", "toggle_timer");
            sendBroadcast(intent);
        }
    };

    private void setTimerToExpire() {
        // Cancelling first means each call restarts a full window instead of queueing a second
        // expiry.
        handler.removeCallbacks(timerExpireRunnable);
        // 1000 * 60 * 20 = 1,200,000 ms.
        handler.postDelayed(timerExpireRunnable, 1000 * 60 * 20); // never more than 20min
    }

    /**
     * Missing extras fall back to defaults: value1 to COUNTER_STOPPED, which blocks increments,
     * and value2 and value3 to COUNTER_DISABLED, which hides the second row.
     */
    private void updateInternalValues(Intent intent) {
        this.currentValue1 = intent.getIntExtra("value1", COUNTER_STOPPED);
        this.currentValue2 = intent.getIntExtra("value2", COUNTER_DISABLED);
        this.currentValue3 = intent.getIntExtra("value3", COUNTER_DISABLED);
        this.currentProjectId = intent.getIntExtra("projectId", -42);
        this.authToken = intent.getStringExtra("authToken");
        this.timeElapsed = intent.getLongExtra("timeElapsed", 0);
        this.timerLastUpdated = intent.getLongExtra("timerLastUpdated", 0);
        this.internalTimer = intent.getLongExtra("internalTimer", 0);
        Log.d("updateInternalValues", String.valueOf(timerLastUpdated));
        // The 20 minute expiry is counted from this call and not from timerLastUpdated, so a timer
        // started 15 minutes earlier still gets a full 20 minutes from now.
        if (timerLastUpdated > 0) {
            setTimerToExpire();
        } else {
            handler.removeCallbacks(timerExpireRunnable);
        }
    }

    /**
     * Keeps the string {"projects":[{"project_id":id,"time":ms},...]} under one preferences key.
     * The first entry matching currentProjectId is updated in place, otherwise a new entry is
     * appended, and a missing or empty array is replaced by a new one-entry array. A parse error
     * is only logged, and nothing is written.
     */
    private void setTimerLastUpdatedOnFile(long timerLastUpdated) {
        Context context = getContext();
        SharedPreferences settings = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        String filename = "projects_with_timer_last_updated_to_reset";
        String timerJsonObjectStr = settings.getString(filename, "");
        final SharedPreferences.Editor editor = settings.edit();
        try {
            // An empty stored value is treated as an empty object, so the first write creates the
            // structure.
            if (timerJsonObjectStr.isEmpty()) {
                timerJsonObjectStr = "{}";
            }
            JSONObject timerJsonObject = new JSONObject(timerJsonObjectStr);
            JSONArray projects = timerJsonObject.optJSONArray("projects");
            if (projects != null && projects.length() > 0) {
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject o = projects.getJSONObject(i);
                    if (o.getInt("project_id") == currentProjectId) {
                        o.put("time", timerLastUpdated);
                        editor.putString(filename, timerJsonObject.toString());
                        editor.apply();
                        return;
                    }
                }

                JSONObject o = new JSONObject();
                o.put("project_id", currentProjectId);
                o.put("time", timerLastUpdated);
                projects.put(o);
                editor.putString(filename, timerJsonObject.toString());
                editor.apply();
            } else {
                JSONArray projectsArr = new JSONArray();
                JSONObject o = new JSONObject();
                o.put("project_id", currentProjectId);
                o.put("time", timerLastUpdated);
                projectsArr.put(o);
                timerJsonObject.put("projects", projectsArr);

                editor.putString(filename, timerJsonObject.toString());
                editor.apply();
            }
        } catch (Exception e) {
            Log.d("error", String.valueOf(e.getMessage()));
        }
    }

    private void removeTimerLastUpdatedOnFile() {
        Context context = getContext();
        SharedPreferences settings = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        String filename = "projects_with_timer_last_updated_to_reset";
        String timerJsonObjectStr = settings.getString(filename, "");
        final SharedPreferences.Editor editor = settings.edit();
        List<String> arr = Arrays.asList(timerJsonObjectStr.split("|"));
        if (!arr.contains(currentProjectId)) {
            return;
        }
        String newStr = "";
        for (String s : arr) {
            if (s == String.valueOf(currentProjectId)) {
                continue;
            }
            if (!newStr.isEmpty()) {
                newStr = newStr + "|";
            }
            newStr = newStr + s;
        }
        editor.putString(filename, newStr);
        editor.apply();
    }

    /**
     * Timer display follows timerLastUpdated. A disabled second counter collapses and hides the
     * expand button. Any other value shows the button and the second counter, and marks the view
     * expanded.
     */
    private void setValues(int[] values) {
        // Fields are updated first, so increment's guard and the expand handler act on the newly
        // shown values.
        currentValue1 = values[0];
        currentValue2 = values[1];
        currentValue3 = values[2];
        setCounters(values);
        // The timer display is taken from timerLastUpdated and not from the server reply.
        setTimerOn(timerLastUpdated > 0);
        try {
            if (values[1] == COUNTER_DISABLED) {
                if (isExpanded) {
                    showSecondaryCounter(false);
                }
                showExpandButton(false);
                isExpanded = false;
            } else if (!isExpanded) {
                showSecondaryCounter(true);
                showExpandButton(true);
                isExpanded = true;
            }
         super.setCounters(values);
        } catch (Exception e) {
            Log.d("error", String.valueOf(e.getMessage()));
        }

    }

    /**
     * The two-argument form never stops the timer.
     */
    public void changeValue(Integer num, boolean isSecondary) {
        changeValue(num, isSecondary, false);
    }

    public void changeValue(Integer num, boolean isSecondary, boolean stopTimer) {
        // Loading is shown before the task starts and cleared in the task's onPostExecute.
        setLoading(true);

        // execute runs onPreExecute on this thread before returning, so the elapsed time is
        // captured from the fields as they are at this moment; tasks started with execute run one
        // after another.
        new DoBackgroundTask().execute(num, isSecondary ? 1 : 0, (stopTimer ? 1 : 0));
    }

    /**
     * Joins pairs as key=value with "&" between them, URL-encoding only the key; for [("a b", 1),
     * ("c", 2)] it returns "a+b=1&c=2", and an empty list gives "".
     */
    private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (AbstractMap.SimpleEntry pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String) pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(pair.getValue());
        }

        return result.toString();
    }

    public void increment(boolean isSecondary) {
        // Only the first counter is checked, which is enough because a finished reply stops all
        // three at once.
        if (currentValue1 == COUNTER_STOPPED) {
            return;
        }
        changeValue(1, isSecondary);
    }

    public void openApp() {
        Intent intent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void decrement(boolean isSecondary) {
        changeValue(-1, isSecondary);
    }

    /**
     * Stopping sends a zero-delta request with stopTimer set and cancels the expiry, while
     * starting only schedules the expiry with no server call. Both paths then flip the display,
     * the stored time and the field, and broadcast "toggle_timer". changeValue must run while
     * timerLastUpdated still holds the start time, because the elapsed span is captured during
     * that call.
     */
    public void toggleTimer() {
        Intent intent = new Intent("widget_message");
        if (timerLastUpdated > 0) {
            // we are stopping. Set stopTimer = true so the timer does not get restarted
            changeValue(0, false, true);
            handler.removeCallbacks(timerExpireRunnable);
        } else {
            setTimerToExpire();
        }
        // The field has not been flipped yet, so 0 here means the timer is being started.
        setTimerOn(timerLastUpdated == 0); // if just started
        // Stopping stores 0 and starting stores the current time, using the old value of the
        // field.
        setTimerLastUpdatedOnFile(timerLastUpdated > 0 ? 0 : System.currentTimeMillis());
        if (timerLastUpdated > 0) {
            timerLastUpdated = 0;
        } else {
            timerLastUpdated = System.currentTimeMillis();
        }
        intent.putExtra("action", "toggle_timer");
        sendBroadcast(intent);
    }

    /**
     * Tracks whether the second counter row is shown; setValues and the expand button change it.
     */
    boolean isExpanded = false;
    @Override
    protected FloatingBubbleConfig getConfig() {
        final Drawable config_icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.bubble_default_icon);
        final Drawable config_remove_icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.close_default_icon);
        final Drawable config_expansion_icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.triangle_icon);
        // Copies the current values, so the config keeps the counts that were current when it was
        // built.
        final int[] currentValues = new int[]{currentValue1, currentValue2, currentValue3};
        return new FloatingBubbleConfig.Builder()
                .bubbleIcon(config_icon)
                .removeBubbleIcon(config_remove_icon)
                .bubbleIconDp(44)
                .expandableView(null)
                .removeBubbleIconDp(70)
                .timerOn(timerLastUpdated != 0)
                .paddingDp(4)
                .borderRadiusDp(0)
                .expandableColor(Color.WHITE)
                .triangleColor(0xFF215A64)
                .gravity(Gravity.END) // left or right
                .physicsEnabled(true)
                .moveBubbleOnTouch(false) // this make allow on click to work but prevent you from moving it.
                .touchClickTime(100)
                .bubbleExpansionIcon(config_expansion_icon)
                .onPlusClicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first row's buttons pass isSecondary false, and the row 2 buttons
                        // below pass true.
                        increment(false);
                    }
                })
                .onMinusClicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        decrement(false);
                    }
                })
                .onPlus2Clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        increment(true); // row 2
                    }
                })
                .onMinus2Clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        decrement(true); // row 2
                    }
                })
                .onTimerClicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleTimer();
                    }
                })
                .onOpenAppClicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApp();
                    }
                })
                .onExpandClicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Collapsing is always allowed, but expanding happens only when the second
                        // counter is in use.
                        if (isExpanded) {
                            showSecondaryCounter(false);
                            isExpanded = false;
                        } else if (currentValue2 != COUNTER_DISABLED) {
                            showSecondaryCounter(true);
                            isExpanded = true;
                        }
                    }
                })
                .setCurrentValues(currentValues)
                .setShowExpandButton(!(currentValue2 == COUNTER_DISABLED))
        .build();
    }
}
