/*
 * Animates an ImageView through the speech button states, with one static status shared by every
 * instance. startInit plays the init animation for its full length, then loops the wait animation
 * and tells the listener. startPlay, allowed only while waiting, lets the wait loop end and
 * switches to the playing animation. completed and forceStop both play the stop animation; once it
 * has run, they show the init-stop image and set STOP. The drawables used for animation must be
 * AnimationDrawable, since the code casts them.
 */
package com.bravolor.mainmodel.tts;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.bravolor.model.R;

public class SpeechHelperButton {

    public enum STATUS {INIT, WAIT, STOP, PLAY, PAUSE}

    public interface OnSpeechButtonListener {
        void onSpeechInit(int state);

        void onInitAnimEnd();

        void onCompleted();

        void onForceStop();

        void onActivityStopped();

        void onPlay();
    }

    private static final int INIT = R.drawable.tts_init_start;
    private static final int WAIT = R.drawable.tts_init_wait_anim;
    private static final int PLAYING = R.drawable.tts_playing;
    private static final int DEFAULT = R.drawable.ic_volume_high_grey600_36dp;
    private static final int STOP = R.drawable.tts_stop;
    private static final int INIT_STOP = R.drawable.tts_init_stop;
    /**
     * Static, and null until startInit runs, so startPlay and completed do nothing before that.
     */
    public static STATUS status;


    private ImageView view;

    public static SpeechHelperButton add(ImageView imageView) {
        return new SpeechHelperButton(imageView);
    }

    public SpeechHelperButton(ImageView imageView) {
        this.view = imageView;
    }

    public static STATUS getStatus() {
        return status;
    }

    public void startAnimDrawable(ImageView ivSpeech) {
        // Throws ClassCastException if the current image is not animatable, for example after
        // setDefault.
        Animatable animatable = (Animatable) ivSpeech.getDrawable();
        animatable.start();
    }

    /**
     * Its Handler runs on the caller's Looper, unlike the other state methods, which post to the
     * UI thread themselves.
     */
    public void startInit(final OnSpeechButtonListener listener) {
        Log.v("anim", "anim : startInit");
        status = STATUS.INIT;
        view.setImageResource(INIT);
        startAnimDrawable(view);
        // Clicks stay disabled until the init animation finishes and the wait animation starts.
        view.setClickable(false);
        AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
        if (animation != null) {
            int num = animation.getNumberOfFrames();
            // The length is the frame count times the first frame's duration, which assumes equal
            // frames. For example, 12 frames of 40 ms give 480 ms, so the switch happens at 490
            // ms.
            int delay = num * animation.getDuration(0);

            Log.v("anim", "anim : startInit : " + delay);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onInitAnimEnd();
                    status = STATUS.WAIT;
                    view.setImageResource(WAIT);
                    startAnimDrawable(view);
                    ((AnimationDrawable) view.getDrawable()).setOneShot(false);
                    view.setClickable(true);
                }
            }, delay + 10);
        }
    }

    public void startPlay(Activity activity) {
        Log.v("anim", "anim : startPlay : " + status(status));
        if (status == STATUS.WAIT) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
                    // One-shot makes the looping wait animation stop at the end of its current
                    // cycle. The 200 ms delay lets it run on before the playing image replaces it.
                    animation.setOneShot(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            status = STATUS.PLAY;
                            view.setImageResource(PLAYING);
                            startAnimDrawable(view);
                            animation.setOneShot(true);
                        }
                    }, 200);
                }
            });
        }
    }

    public void setDefault() {
        view.setImageResource(DEFAULT);
    }

    /**
     * Builds a label for the log lines; null maps to "none".
     */
    public String status(STATUS status) {
        return status == STATUS.INIT ? "init" :
                status == STATUS.PAUSE ? "pause" :
                        status == STATUS.PLAY ? "play" :
                                status == STATUS.STOP ? "stop" :
                                        status == STATUS.WAIT ? "wait" : "none";
    }

    public void completed(Activity activity) {
        Log.v("anim", "anim : completed : " + status(status));
        // Ignored in INIT or STOP, so a completion during init or after a stop leaves the image as
        // it is.
        if (status == STATUS.PLAY || status == STATUS.WAIT) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setImageResource(STOP);
                    startAnimDrawable(view);
                    AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
                    int duration = animation.getDuration(0);
                    int numberFrame = animation.getNumberOfFrames();
                    // Same length rule as startInit, frames times first-frame duration, but with
                    // no extra margin.
                    int stopTime = duration *
                            numberFrame;
                    Log.v("anim", "anim : Stop: " + stopTime);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            status = STATUS.STOP;
                            view.setImageResource(INIT_STOP);
                            startAnimDrawable(view);
                        }
                    }, stopTime);
                }
            });
        }
    }

    public void forceStop(Activity activity) {
        // Unlike completed, this runs whatever the current status is.
        Log.v("anim", "anim : forceStop : " + status(status));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setImageResource(STOP);
                startAnimDrawable(view);
                AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
                int duration = animation.getDuration(0);
                int numberFrame = animation.getNumberOfFrames();
                int stopTime = duration *
                        numberFrame;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        status = STATUS.STOP;
                        view.setImageResource(INIT_STOP);
                        startAnimDrawable(view);
                    }
                }, stopTime);
            }
        });
    }
}
