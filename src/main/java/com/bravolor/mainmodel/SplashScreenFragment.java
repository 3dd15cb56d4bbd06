/*
 * Drives the database load shown on the splash screen. On view creation it starts DatabaseHelper
 * with itself as OnDataBaseLoadListener, unless a task is already running, and shows progress in a
 * bar and two text values. Progress state is kept in static fields, so a view recreated while the
 * task runs is refilled through getMaxSize, getMessage, getProgressValue_1, getProgressValue_2 and
 * getCurrentProgress. When loading ends, onCompleted posts a delayed runnable that asks the
 * ActivityListener to open the next screen and sets isHandlerRunned, so the activity can navigate
 * on resume instead. A load error shows a dialog that can't be cancelled and finishes the
 * activity.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

public class SplashScreenFragment extends Fragment implements DatabaseHelper.OnDataBaseLoadListener {
    /**========================================
     * Views
     ========================================**/
    LinearLayout mainLayout;
    LinearLayout progressBarLayout;
    /**
     * Static and reassigned on every onCreateView, so these always refer to the most recently
     * inflated view.
     */
    static ProgressBar progressBar;
    static TextView progressValue1View;
    static TextView progressValue2View;
    TextView progressTitleView;
    TextView  progressMessageView;
    TextView appTitleView;
    /**========================================
     * Resources
     ========================================**/
    static Activity activity;
    /**========================================
     * Fields
     ========================================**/
    public static int currentProgress;
    /**
     * Formatted texts cached here so that onCreateView can restore them while a task is still
     * running.
     */
    public static String currentProgressValue_1;
    public static String currentProgressValue_2;
    /**
     * Reset to false on each onCreateView; the delayed runnable only calls the listener while it
     * is false.
     */
    boolean isCancelled;
    /**========================================
     * Static Field
     ========================================**/
    public static int progressBarMax;
    /**
     * Total size text, computed once in onStart and reused as the right-hand part of every
     * progress update.
     */
    public static String displaySize;
    public static long fileSize;
    public static String progressMessage;
    /**
     * Reset in onCreateView and set true once the delayed runnable has run;
     * SplashScreenActivity.onResume reads it.
     */
    public static boolean isHandlerRunned;
    /**
     * Delay in milliseconds for onCompleted's runnable. onEnd lowers it to 50, and because it is
     * static the lower value stays for later instances in the same process.
     */
    private static int SPLASH_TIME_OUT = 1200;
    /**========================================
     * Listeners
     ========================================**/
    public ActivityListener listener;

    /**========================================
     * Life Cycle
     ========================================**/

    public static SplashScreenFragment newInstance() {
        return new SplashScreenFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; the host activity reassigns listener after it is
        // recreated.
        setRetainInstance(true);
        Log.v("zzz","zzz fragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_splashscreen_fragment,container,false);
        Log.v("zzz","zzz : SplashScreenFragment createView");
        activity = getActivity();
        isCancelled = false;
        isHandlerRunned = false;

        mainLayout=(LinearLayout)v.findViewById(R.id.splash_screen_main_layout);
        progressBarLayout=(LinearLayout)v.findViewById(R.id.ss_progressbar_layout);
        progressBar=(ProgressBar)v.findViewById(R.id.ss_progressbar);
        progressTitleView =(TextView)v.findViewById(R.id.ss_progress_title);
        progressMessageView =(TextView)v.findViewById(R.id.ss_progress_message);
        progressValue1View =(TextView)v.findViewById(R.id.ss_progress_value_1);
        progressValue2View =(TextView)v.findViewById(R.id.ss_progress_value_2);
        appTitleView =(TextView)v.findViewById(R.id.ss_app_title);

        // Progress drawable, background colour and, on Lollipop and later, the status bar colour
        // all come from the current theme configuration.
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_bg));

        mainLayout.setBackgroundColor(Configuration.getPrimaryColor(getActivity()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Configuration.getPrimaryDarkColor(getActivity()));
        }

        Log.v("database","database: memory size1: "+Configuration.getAvailableInternalMemorySize());
        Log.v("database","database: db size1: "+Long.parseLong(this.getResources().getString(R.string.datafile_decompressed_size)));
        Log.v("database","database: getFreeSpace size1: "+getActivity().getFilesDir().getFreeSpace());

        // Needs three times the decompressed size to be free: a value of 100 MB needs 300 MB. A
        // shortfall is only tracked as an event, and loading still goes ahead.
        if(Long.parseLong(this.getResources().getString(R.string.datafile_decompressed_size))*3>Configuration.getAvailableInternalMemorySize()){
            Helper.trackEvent("Error", "splashscreen", "no free space");
        }

        // A running task means this view was recreated, so the bar and texts are refilled from the
        // cached static values.
        if(DatabaseHelper.isTaskIsRunning){
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.setMax(getMaxSize());
            progressMessageView.setText(getMessage());
            progressValue1View.setText(getProgressValue_1());
            progressValue2View.setText(getProgressValue_2());
            progressBar.setProgress(getCurrentProgress());
        }

        // A new helper is created only when no task is running, so a second load isn't started
        // during a recreation.
        if(!DatabaseHelper.isTaskIsRunning)
            DatabaseHelper.newInstance(getActivity(),this);

        return v;
    }

    @Override
    public void setMessage(String message) {
        progressMessage = message;

        // The message is parsed as HTML before it is shown.
        progressMessageView.setText(Html.fromHtml(progressMessage));
    }
    @Override
    public String getMessage() {
        return progressMessage;
    }
    @Override
    public void onStart(long fileSize,int maxBarProgress) {
        progressBarLayout.setVisibility(View.VISIBLE);
        this.progressBarMax = maxBarProgress;
        this.fileSize = fileSize;
        progressBar.setMax(maxBarProgress);
        progressValue1View.setText("0%");

        // Sizes are divided by 1023 and truncated, not rounded. 512000 bytes gives 500.48 kb.
        // 2046000 bytes gives 2000, which is at least 1000, so 2000/1023 = 1.955 is cut to 1.9 mb.
        float temp = fileSize/1023f;

        if(temp<1000){
            temp = ((int)(temp*100))/100f;
            displaySize = temp + " kb";
        }else{
            temp = ((int)((temp/1023f)*10))/10f;
            displaySize = temp + " mb";
        }
    }
    @Override
    public void onProgressUpdate(long progress, long currentFileSize) {
        // Same kb/mb formatting as onStart, applied to the amount done so far.
        float temp = (currentFileSize/1023f);

        String tempSize;
        if(temp<1000){
            temp = ((int)(temp*100))/100f;
            tempSize = temp + " kb";
        }else{
            temp = ((int)((temp/1023f)*10))/10f;
            tempSize = temp + " mb";
        }

        // Progress is cast to int and shown with a percent sign; the same value moves the bar
        // against the max set in onStart.
        currentProgressValue_1 = ((int)progress )+"%";
        currentProgressValue_2 = tempSize +" / " + displaySize;
        currentProgress =(int) progress;

        progressValue1View.setText(currentProgressValue_1);
        progressValue2View.setText(currentProgressValue_2);
        progressBar.setProgress(currentProgress);
    }
    @Override
    public void onEnd() {
        // Shortens the wait so the next screen opens almost at once after the load.
        SPLASH_TIME_OUT = 50;
        Log.v("database","database : onEnd: onCompleted");
        onCompleted();
    }
    @Override
    public void onCanceled() {

    }
    @Override
    public void onErrorOccurred(int errorNumber) {
        int resultTextResourceId;

        // Only DATABASE_FILE_COPYING_RESULT_NO_SPACE means no free space. Any other code shows the
        // generic error message.
        if(errorNumber==DatabaseHelper.DATABASE_FILE_COPYING_RESULT_NO_SPACE){
            resultTextResourceId = R.string.database_file_copying_result_no_space;
            Helper.trackEvent("Error", "database", "no free space");
        }
        else{
            resultTextResourceId = R.string.database_file_copying_result_error;
            Helper.trackEvent("Error", "database", "unknown error");
        }

        // With no cancel option, the only way out is OK, which finishes the host activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(resultTextResourceId).setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        }).setCancelable(false).show();
    }
    @Override
    public void onCompleted() {
        Log.v("database","database: onCompleted: from SplashScreenFragment: "+DatabaseHelper.isTaskIsRunning);
        // The listener is read when the runnable runs, so a listener set after a recreation still
        // gets the call. isHandlerRunned is set even when no call was made, which lets onResume
        // navigate later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isCancelled)
                    if(listener!=null)
                        listener.startActivity();

                isHandlerRunned = true;
            }
        },SPLASH_TIME_OUT);
    }

    @Override
    public int getMaxSize() {
        return progressBarMax;
    }

    @Override
    public String getProgressValue_1() {
        return currentProgressValue_1;
    }

    @Override
    public String getProgressValue_2() {
        return currentProgressValue_2;
    }

    @Override
    public int getCurrentProgress() {
        return currentProgress;
    }

    /**================================================================================
     * Interfaces
     ================================================================================**/
    public interface ActivityListener{
        /**
         * Implemented by the host activity to leave the splash screen.
         */
        void startActivity();
    }
}
