/*
 * Shows the full-screen ringing screen for an incoming call. It wakes the device, shows over the
 * lock screen and displays a spinner until setName is called. setName starts the ringtone, loads
 * the caller picture through AsyncNetImageLoader and reveals the accept, hang-up and open buttons.
 * Ringing ends through accept, hang-up, a 30-second timeout, the back key, leaving the app, a
 * cellular call or the end of mCall. The exit paths clear AppDelegate.Ring. The static instance
 * lets other code reach the live screen, for example to call setName.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltarel.cloud.AppDelegate;
import com.seltarel.cloud.HomeList;
import com.seltarel.cloud.R;
import com.seltarel.cloud.SharedClassApp;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.mediastream.Log;
import org.linphone.ui.AvatarWithShadow;

@SuppressLint("NewApi")
public class IncomingCallActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener {
    /**
     * Set in onCreate and onResume and cleared in onDestroy, so instance() returns null whenever
     * no ringing screen is alive.
     */
    private static IncomingCallActivity instance;
    private TextView mNameView;
    private AvatarWithShadow mPictureView;
    private TextView mNumberView;
    public ImageView iv;
    public ImageView qcall_image;
    private Bitmap cachedBitmap;

    public ImageView bt_hang_up;
    public ImageView bt_accept;
    public ImageView bt_open;
    private LinphoneCall mCall;

    private MediaPlayer mMediaPlayer;
    private ProgressDialog mDialog_SPINNER;
    /**
     * Gates the one-second replay in the completion listener. Each stop clears it first and also
     * nulls mMediaPlayer, so a replay already posted finds no player and does nothing.
     */
    private boolean loopflag;
    private AudioManager mAudioManager;

    private final String TAG = this.getClass().getSimpleName();
    private final int RingTone = R.raw.oldphone_mono;
    private Handler mHandler = new Handler();
    public boolean anflag = false;
    private RelativeLayout lay_accept;
    private RelativeLayout lay_hangup;
    private RelativeLayout lay_open;
    /**
     * Static, so it holds the last started call's alarm id; imagehandle uses it to build the
     * picture key and the view tag.
     */
    private static String alarmId;
    private static long time;

    /**
     * Milliseconds, because postDelayed takes its delay in milliseconds.
     */
    private final int ringTimeout = 30000;
    /**
     * Fires a hang-up click, so a timeout takes the same cleanup path as the hang-up button.
     * callOnClick reaches the listener even while the button is still invisible before setName.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            Log.v(TAG, "Stop and End Call");
            bt_hang_up.callOnClick();
        }
    };
    private String Mac;
    String str;
    private MyPhoneStateListener phoneStateListener;

    public static IncomingCallActivity instance() {
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("DDTAG", "\ufffdi\ufffdJInComingView");
        // The starting intent must carry extras, or getExtras returns null and the next call
        // throws.
        Bundle extras = getIntent().getExtras();
        extras.getString("name");
        alarmId = extras.getString("alarmId");
        Mac = extras.getString("Mac");
        // The spinner cannot be cancelled by the user; it stays until setName or onDestroy
        // dismisses it.
        mDialog_SPINNER = new ProgressDialog(this);
        mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog_SPINNER.setMessage(getString(R.string.connecting));
        mDialog_SPINNER.show();
        mDialog_SPINNER.setCancelable(false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Together these let the ringing screen appear and stay lit on a locked, sleeping device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.incoming);

        TelephonyManager tpManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new MyPhoneStateListener();
        // A cellular call that rings or goes off-hook hangs up this ring, as shown in
        // MyPhoneStateListener. onDestroy stops listening.
        tpManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mNameView = (TextView) findViewById(R.id.incoming_caller_name);
        mNumberView = (TextView) findViewById(R.id.incoming_caller_number);
        mPictureView = (AvatarWithShadow) findViewById(R.id.incoming_picture);
        bt_hang_up = (ImageView) findViewById(R.id.bt_hang_up);
        bt_accept = (ImageView) findViewById(R.id.bt_accept);
        bt_open = (ImageView) findViewById(R.id.bt_open);
        qcall_image = (ImageView) findViewById(R.id.q_image);
        lay_accept = (RelativeLayout) findViewById(R.id.Layout_accept);
        lay_hangup = (RelativeLayout) findViewById(R.id.Layout_hangup);
        lay_open = (RelativeLayout) findViewById(R.id.Layout_open);

        bt_accept.setOnClickListener(this);
        bt_hang_up.setOnClickListener(this);
        bt_open.setOnClickListener(this);

        Log.v(TAG, "Start Play Ring Tone");
        HomeList.instance().Scan();
        loopflag = true;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // MediaPlayer.create returns a player that is already prepared, so start can be called
        // later without a prepare step.
        mMediaPlayer = MediaPlayer.create(this, RingTone);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.v(TAG, "Completion");

                if (loopflag) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (mMediaPlayer != null)
                                mMediaPlayer.start();
                        }
                    }, 1000);
                }
            }
        });
        // Looping is done by hand in the completion listener to leave a one-second gap. Each play
        // ends, then 1000 ms later it starts again while loopflag holds.
        mMediaPlayer.setLooping(false);

        mNumberView.setText("");
        // The buttons and call image stay hidden until setName knows the caller.
        bt_accept.setVisibility(View.INVISIBLE);
        bt_hang_up.setVisibility(View.INVISIBLE);
        bt_open.setVisibility(View.INVISIBLE);
        qcall_image.setVisibility(View.INVISIBLE);
        // The 30-second timeout counts from screen creation, not from setName.
        mHandler.postDelayed(timeoutRunnable, ringTimeout);
        instance = this;
        // Marks ringing as active; each exit path sets it back to false.
        AppDelegate.Ring = true;
    }

    /**
     * The ringtone and the caller's picture start only here, once the caller is known, and not in
     * onCreate.
     */
    public void setName(String name) {
        Log.v(TAG, "name=" + name);
        // Starts the asynchronous picture fetch; the bitmap is set later by the callback.
        imagehandle();
        mNumberView.setText(name);
        mMediaPlayer.start();

        bt_accept.setVisibility(View.VISIBLE);
        bt_hang_up.setVisibility(View.VISIBLE);
        bt_open.setVisibility(View.VISIBLE);

        qcall_image.setVisibility(View.VISIBLE);

        // The call-type icon depends on the global P2P_Mode flag at the moment setName runs.
        if (AppDelegate.P2P_Mode) {
            qcall_image.setImageDrawable(getResources().getDrawable(R.drawable.p_call));
        } else {
            qcall_image.setImageDrawable(getResources().getDrawable(R.drawable.q_call));
        }
        // Dismissing here ends the "connecting" phase that began in onCreate.
        mDialog_SPINNER.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground, so a CallEnd event finishes the screen only
        // while it is resumed.
        instance = this;
        LinphoneManager.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LinphoneManager.removeListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending timeout, stops listening for cellular call states and dismisses the
        // spinner so its window does not outlive the activity.
        mHandler.removeCallbacks(timeoutRunnable);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        mDialog_SPINNER.dismiss();
        instance = null;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (mMediaPlayer != null) {
            loopflag = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            Log.v(TAG, "user leave");

        }
        AppDelegate.OutCall = false;
        AppDelegate.PushCall = false;
        AppDelegate.ImCall = false;
        AppDelegate.Ring = false;
        this.finish();
    }

    /**
     * Stops the ring and clears the call flags only when LinphoneManager exists. The key is still
     * passed to super, so back also gets its default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (LinphoneManager.isInstanciated()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || //Goback
                    keyCode == KeyEvent.KEYCODE_HOME) { //Home
                Log.v("DDD", "keycode=" + keyCode);

                if (mMediaPlayer != null) {
                    loopflag = false;
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    Log.v(TAG, "back");

                }
                AppDelegate.OutCall = false;
                AppDelegate.PushCall = false;
                AppDelegate.ImCall = false;
                AppDelegate.Ring = false;
                this.finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes when the tracked call ends. On StreamsRunning the speaker is set to its current
     * state, which re-applies that setting to the running streams.
     */
    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (call == mCall && LinphoneCall.State.CallEnd == state) {
            AppDelegate.Ring = false;
            finish();
        }

        if (state == LinphoneCall.State.StreamsRunning) {
            LinphoneManager.getLc().enableSpeaker(LinphoneManager.getLc().isSpeakerEnabled());
        }
    }

    private void decline() {
        LinphoneManager.getLc().terminateCall(mCall);
    }

    private void answer() {
        LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();

        if (mCall != null && mCall.getRemoteParams() != null && mCall.getRemoteParams().getVideoEnabled() && LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }

        boolean isLowBandwidthConnection = !LinphoneUtils.isHightBandwidthConnection(this);
        if (isLowBandwidthConnection) {
            params.enableLowBandwidth(true);
            Log.d("Low bandwidth enabled in call params");
        }

        if (!LinphoneManager.getInstance().acceptCallWithParams(mCall, params)) {
            Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
        } else if (HomeList.isInstanciated()) {
            mCall.getRemoteParams();
            HomeList.instance().startVideoActivity(mCall);
        }
    }

    @Override
    public void onClick(View v) {
        // Accepting places a new outgoing call to AppDelegate.CallNumber, used as both address and
        // display name, then stops the ring, sets InCalling and finishes. onDestroy removes the
        // timeout.
        if (v == bt_accept) {
            anflag = true;
            LinphoneManager.getInstance().newOutgoingCall(AppDelegate.CallNumber, AppDelegate.CallNumber);
            Log.v("DDTAG", "AppDelegate.CallNumber=" + AppDelegate.CallNumber);

            if (mMediaPlayer != null) {
                loopflag = false;
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                Log.v(TAG, "answer call");
            }
            AppDelegate.InCalling = true;
            AppDelegate.Ring = false;
            this.finish();
        } else if (v == bt_hang_up) {
            if (mMediaPlayer != null) {
                loopflag = false;
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                Log.v(TAG, "hangup call");
            }

            AppDelegate.OutCall = false;
            AppDelegate.PushCall = false;
            AppDelegate.ImCall = false;
            AppDelegate.Ring = false;
            mHandler.removeCallbacks(timeoutRunnable);

            this.finish();
        } else {
            // Any other clicked view is the open button. After confirmation it sends a
            // "doorunlock" SIP message to AppDelegate.CallNumber through HomeList.
            new AlertDialog.Builder(this).setTitle(R.string.openchecktitle)
                    .setMessage(R.string.opencheck)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HomeList.instance().SendSIPIM(AppDelegate.CallNumber, "doorunlock");
                        }
                    }).setNegativeButton(getString(R.string.cancel), null).show();
        }
    }

    /**
     * CALL_STATE_IDLE is not handled, so a cellular call that ends does not affect this screen.
     */
    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: {
                    bt_hang_up.callOnClick();
                    Log.v("DDTAG", "CALL_STATE_RINGING");
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    bt_hang_up.callOnClick();
                    Log.v("DDTAG", "CALL_STATE_OFFHOOK");
                    break;
                }
            }
        }
    }

    /**
     * The picture view is tagged with "tag" plus alarmId; an alarmId of "7" gives "tag7". Each
     * call builds a new loader with its own empty cache and asks for a square of the screen width.
     * loadBitmap returns null, so cachedBitmap stays null and the picture arrives only through the
     * callback.
     */
    private void imagehandle() {
        mPictureView.setTag("tag" + alarmId);

        int width = getResources().getDisplayMetrics().widthPixels;
        AsyncNetImageLoader cachedImageLoader = new AsyncNetImageLoader(this, ((SharedClassApp) getApplication()).getAppPref());
        cachedBitmap = cachedImageLoader.loadBitmap(alarmId, "tag" + alarmId, width, width, new AsyncNetImageLoader.NetImageCallback() {
            @Override
            public void netImageCallback(Bitmap imageBitmap, String tag) {
                mPictureView.setImageBitmap(imageBitmap);
            }
        });
    }
}
