/*
 * Runs a full-screen camera: the live preview is drawn through a GPU filter chain on a
 * GPUImageView, stills are saved from that view, and video is recorded by a movie-writer stage at
 * the end of the chain. The inner CameraLoader holds the single Camera object; onResume builds a
 * new GPUImageView, opens the camera into it and installs a filter group, and onPause stops flash,
 * recording and timers before releasing both. Buttons, sliders and touch gestures share these
 * fields, together with screenDegree from the orientation listener and two Timers whose tasks post
 * back to the UI thread. Every shutter press goes through captureMedia.
 */
package com.drameto.camera;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jugndcmp.nightselfiecamera4kzoomcamera.R;
import com.drameto.camera.activity.JUGNDCMP_GalleryActivity;
import com.drameto.camera.gpuimage.GPUImageExposureFilter;
import com.drameto.camera.gpuimage.GPUImageFilter;
import com.drameto.camera.gpuimage.GPUImageFilterGroup;
import com.drameto.camera.gpuimage.GPUImageGammaFilter;
import com.drameto.camera.gpuimage.GPUImageMovieWriter;
import com.drameto.camera.gpuimage.GPUImageSaturationFilter;
import com.drameto.camera.gpuimage.GPUImageView;
import com.drameto.camera.utils.JUGNDCMP_CameraHelper;
import com.drameto.camera.utils.JUGNDCMP_FileManager;
import com.drameto.camera.utils.JUGNDCMP_GPUImageFilterTools;
import com.drameto.camera.utils.JUGNDCMP_GPUImageMonochromeFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick serves every button by switching on the view id, and one onProgressChanged serves
 * the exposure, colour and zoom sliders.
 */
public class JUGNDCMP_MainActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener
{
    private RelativeLayout layRoot;
    private GPUImageView mGPUImageView;
    private ImageView btnCapture, btnFlash, btnRefresh, btnSwitchCamera, btnColorCamera, btnGreen, btnChangeCameraType, btnTimer, btnRecord;
    private LinearLayout layTimer;
    private boolean isFlashOn;
    private boolean hasFlash;
    private SeekBar seekBarExposure, seekBarColor, seekBarZoom;
    private ImageView imgGallery;
    private GPUImageFilter mFilter;
    /**
     * This is the last stage of whichever filter group was built most recently, and it is replaced
     * each time setFilter or setGreenFilter runs. The filter buttons are disabled during
     * recording, so the writer in use is not swapped out while it records.
     */
    private GPUImageMovieWriter mMovieWriter;
    private TextView txtDuration;

    // The camera manager is in charge of the heavy work of opening and
    // closing the Camera.
    private CameraLoader mCamera;
    private View viewAnim, bottomBar, layExp, layZoom, layColor;
    private ImageView imgAnim;
    /**
     * timer drives the recording clock and timerCapture drives the self-timer countdown. Both are
     * cancelled in onDestroy, and a cancelled Timer cannot schedule tasks again.
     */
    private Timer timer, timerCapture;
    private TimerTask tTask, tTaskCapture;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private JUGNDCMP_CameraHelper mCameraHelper;
    /**
     * This holds the bottom bar's y position from the first layout pass; 0 means it has not been
     * measured yet.
     */
    private float bottomBarY = 0.f;
    /**
     * A pinch zoom clears this flag and every ACTION_UP sets it again, so the next single-finger
     * tap can focus.
     */
    private boolean canFocus = true;
    private TextView txtZoom, txtTimer;
    /**
     * captureTimerValue is the self-timer delay in seconds, where 0 means no countdown.
     * currSeconds is the number of seconds still left in a countdown that is running.
     */
    private int captureTimerValue = 0, currSeconds = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * This is the spacing between the first two fingers at the previous pinch step, in pixels.
     */
    float mDist = 0.f;

    /**
     * Stores the default display's size in pixels. That size places the sliders, bounds the focus
     * area and sets the frame size of recorded video.
     */
    public void initScreenSize()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
    }

    /**
     * This converts with xdpi, the physical horizontal density, not the logical density. For
     * example, with an xdpi of 320 the factor is 320/160 = 2, so 32 dp gives 64 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView installs the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.jugndcmp_main);

        initScreenSize();

        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtDuration = (TextView) findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);

        layRoot = (RelativeLayout) findViewById(R.id.layRoot);
        layColor = findViewById(R.id.layColor);
        imgFocus = (ImageView) findViewById(R.id.imgFocus);

        btnFlash = (ImageView) findViewById(R.id.btnFlash);
        btnColorCamera = (ImageView) findViewById(R.id.btnColorCamera);
        btnCapture = (ImageView) findViewById(R.id.btnCapture);
        btnRecord = (ImageView) findViewById(R.id.btnRecord);
        btnGreen = (ImageView) findViewById(R.id.btnGreen);

        imgGallery = (ImageView) findViewById(R.id.imgGallery);
        btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
        imgAnim = (ImageView) findViewById(R.id.imgAnim);

        btnTimer = (ImageView) findViewById(R.id.btnTimer);
        btnChangeCameraType = (ImageView) findViewById(R.id.btnChangeCameraType);
        layTimer = (LinearLayout) findViewById(R.id.layTimer);
        bottomBar = findViewById(R.id.bottomBar);

        initTimerView();

        seekBarZoom = (SeekBar) findViewById(R.id.seekBarZoom);
        layExp = findViewById(R.id.layExp);
        layZoom = findViewById(R.id.layZoom);
        txtZoom = (TextView) findViewById(R.id.txtZoom);

        seekBarZoom.setOnSeekBarChangeListener(this);
        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnColorCamera.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnGreen.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        // Colour mode is the default. onResume checks btnGreen's selection to decide which filter
        // chain to rebuild.
        btnColorCamera.setSelected(true);
        btnTimer.setOnClickListener(this);
        btnChangeCameraType.setOnClickListener(this);

        seekBarExposure = (SeekBar) this.findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);

        seekBarColor = (SeekBar) this.findViewById(R.id.seekBarColor);
        seekBarColor.setOnSeekBarChangeListener(this);

        mCameraHelper = new JUGNDCMP_CameraHelper(this);
        mCamera = new CameraLoader();

        btnSwitchCamera = (ImageView) findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // The switch button is shown only when the device has both a front camera and a back
        // camera.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.GONE);
        }

        // This listener only updates screenDegree. That value is later passed as the rotation to
        // saveToPictures and to startRecording.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;

                // Raw device angles are bucketed into 90° sectors: 45–134 gives 90, 135–224 gives
                // 180 and 225–314 gives 270. All other angles give 0.
                if (orientation >= 315 || orientation < 45)
                    screenDegree = 0;
                else if (orientation >= 45 && orientation < 135)
                    screenDegree = 90;
                else if (orientation >= 135 && orientation < 225)
                    screenDegree = 180;
                else if (orientation >= 225 && orientation < 315)
                    screenDegree = 270;
            }
        };

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnChangeCameraType.setEnabled(false);
            btnChangeCameraType.setAlpha(0.4f);
        }
        // These calls fire onProgressChanged, but both filter adjusters are still null at this
        // point, so only the slider positions are set. onResume later applies them through
        // setFilter(true).
        seekBarColor.setProgress(50);
        seekBarExposure.setProgress(0);
        timer = new Timer();
        timerCapture = new Timer();

        // Slider placement needs measured view sizes, so it waits for the first global layout and
        // then unregisters itself so it runs only once.
        layColor.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layColor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else
                            layColor.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        if (bottomBarY == 0.f) bottomBarY = bottomBar.getY();
                        configVertSliders();
                    }
                });
        sizeBottomBarButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        timerCapture.cancel();
    }

    /**
     * Centres the bottom bar on tablets and pins it to the left edge otherwise. The zoom panel's
     * centre goes 32 dp from the left edge and the colour panel's centre 32 dp in from the top
     * bar's right edge. Both panels are vertically centred in the space above the bottom bar. For
     * example, with a screen height of 1920, a panel height of 600 and a bar height of 200, y =
     * (1920 - 600 - 200) / 2 = 560.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("RtlHardcoded")
    private void configVertSliders() {

        View topBar = findViewById(R.id.topBar);

        if (getResources().getBoolean(R.bool.isTablet)) {
            bottomBar.setX((screenWidth - bottomBar.getWidth()) / 2);
        } else {
            bottomBar.setX(0);
        }

        layZoom.setX(-(layZoom.getWidth() / 2) + dpToPx(32));
        layZoom.setY((screenHeight - layZoom.getHeight()
                - bottomBar.getHeight()) / 2);

        layColor
                .setX(topBar.getWidth() - layColor.getWidth() / 2 - dpToPx(32));
        layColor.setY((screenHeight - layColor.getHeight()
                - bottomBar.getHeight()) / 2);

        // If the timer strip starts out INVISIBLE, it becomes GONE once layout is done. After
        // that, btnTimer switches it between VISIBLE and GONE.
        if (layTimer.getVisibility() == View.INVISIBLE && bottomBarY > 0.f) {
            layTimer.setVisibility(View.GONE);
        }

    }

    /**
     * A fresh GPUImageView is built on every resume. Adding it at index 0 draws it beneath the
     * other children of layRoot, so the controls stay on top. Its touch listener handles
     * tap-to-focus and pinch zoom.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            private float x1;
            private float x2;
            private float y1;
            private float y2;
            private int CLICK_ACTION_THRESHHOLD = 200;

            public boolean onTouch(View v, MotionEvent event) {

                // With no open camera the event is not consumed, which is why the method returns
                // false here.
                if (mCamera == null || mCamera.mCameraInstance == null) {
                    return false;
                }

                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP: {
                            x2 = event.getX();
                            y2 = event.getY();

                            // A tap is a release within 200 px on both axes of the press
                            // position held in x1 and y1.
                            if (isAClick(x1, x2, y1, y2)) autoFocus(event);
                            break;
                        }
                        case MotionEvent.ACTION_DOWN: {
                            x1 = event.getX();
                            y1 = event.getY();
                            break;
                        }
                    }

                }

                if (event.getAction() == MotionEvent.ACTION_UP)
                    canFocus = true;

                // Parameters are read on every event that gets this far, including single-finger
                // events that never use them.
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                int action = event.getAction();

                if (event.getPointerCount() > 1) {
                    // The pinch starts from the fingers' spacing when the second one goes down.
                    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
                        mDist = getFingerSpacing(event);
                    if (action == MotionEvent.ACTION_MOVE) {
                        if (params.isZoomSupported()) {
                            handleZoom(event, params);
                            return true;
                        }
                    }
                }

                return true;
            }

            // For example, a press at (100,100) and a release at (250,180) differ by 150 and 80,
            // so it counts as a click. A release at (350,100) differs by 250 on x, so it does not.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);

                return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
            }

            // Zoom moves by at most one step per move event. For example, at zoom 5 of a maximum
            // 30, fingers moving apart give 6. The zoom stays within 0 to getMaxZoom.
            private void handleZoom(MotionEvent event, Camera.Parameters params) {
                // A pinch is no tap: the release that ends it does not focus.
                canFocus = false;
                float newDist = getFingerSpacing(event);
                int zoom = params.getZoom();
                if (newDist > mDist && zoom < params.getMaxZoom()) zoom++;
                else if (newDist < mDist && zoom > 0) zoom--;
                // Saving the new spacing makes each step relative to the previous move event
                // rather than to where the pinch began.
                mDist = newDist;
                // The zoom slider's listener sets the camera zoom and the label.
                seekBarZoom.setProgress(zoom);
            }

            /** Determine the space between the first two fingers */
            private float getFingerSpacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }
        });

    }

    private ImageView imgFocus;
    /**
     * focusRunnable hides the focus indicator. autoFocus removes any pending run first, so the
     * hide scheduled by an earlier tap cannot cut a new indicator short.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Centres the indicator on the touch point, switches the camera to FOCUS_MODE_AUTO and runs a
     * single autofocus. When autofocus reports back, the callback restores the continuous mode
     * that matches the video/photo toggle, shows the success or failure image, and hides the
     * indicator after 1 second. If an exception is thrown, the failure image and the same delayed
     * hide are used instead.
     */
    void autoFocus(MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null) {
            Toast.makeText(getApplicationContext(), "Nulllllll", Toast.LENGTH_LONG).show();
            return;
        }

        focusHandler.removeCallbacks(focusRunnable);
        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        Camera camera = mCamera.mCameraInstance;
        camera.cancelAutoFocus();
        Camera.Parameters parameter = camera.getParameters();
        if (!parameter.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameter.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        try {
            camera.cancelAutoFocus();
            camera.setParameters(parameter);
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera arg1) {
                    // Restoring the continuous mode through changeToVideo or changeToPhoto also
                    // clears any focus areas the device supports.
                    if (btnChangeCameraType.isSelected())
                        changeToVideo();
                    else
                        changeToPhoto();

                    imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Faileddd  " + e.toString(), Toast.LENGTH_LONG).show();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * The square's side is the camera's maximum number of focus areas times coefficient, in
     * pixels. For example, with 1 area and a coefficient of 300 the side is 300. The left and top
     * edges are clamped to [0, screen size - side], so a tap at x = 50 gives left = 0 and the
     * square stays on screen.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {

        float focusAreaSize = mCamera.mCameraInstance.getParameters().getMaxNumFocusAreas();

        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int left = clamp((int) x - areaSize / 2, 0, screenWidth - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, screenHeight - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * These filters are created again on every setFilter call. The adjusters wrap the current
     * instances, so the sliders always act on the filter group that is currently installed.
     */
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    private JUGNDCMP_GPUImageFilterTools.FilterAdjuster mFilterAdjuster, mFilterAdjusterColor;

    /**
     * Builds the colour chain, in list order: exposure, then saturation, then the movie writer. It
     * installs the chain on the view and makes the colour slider panel visible.
     */
    private void setFilter(boolean keepValues) {

        layColor.setVisibility(View.VISIBLE);

        List<GPUImageFilter> filters = new LinkedList<>();
        exposureFilter = new GPUImageExposureFilter(0.f);
        filters.add(exposureFilter);
        saturationFilter = new GPUImageSaturationFilter(1.f);
        filters.add(saturationFilter);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        mFilterAdjusterColor = new JUGNDCMP_GPUImageFilterTools.FilterAdjuster(
                saturationFilter);
        mFilterAdjuster = new JUGNDCMP_GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        // The new filters start at exposure 0 and saturation 1. With keepValues set, the current
        // slider positions are pushed into them through the listener. Otherwise the sliders are
        // reset to their defaults.
        if (keepValues) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(),
                    false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }

    }

    /**
     * Builds the green chain, in list order: a monochrome filter with colour (0, 1, 0, 1), then
     * exposure, gamma 1, and the movie writer. Only the exposure adjuster is replaced here, and
     * the colour slider panel is hidden.
     */
    private void setGreenFilter(boolean keepValues) {
        layColor.setVisibility(View.GONE);
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(new JUGNDCMP_GPUImageMonochromeFilter(1.f, new float[]{0.f, 1.f, 0.f, 1.f}));
        exposureFilter = new GPUImageExposureFilter(0.f);
        filters.add(exposureFilter);
        filters.add(new GPUImageGammaFilter(1.f));
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        mFilterAdjuster = new JUGNDCMP_GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);

        if (keepValues) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(),
                    false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flash is turned off and recording is stopped before mCamera.onPause(), because both need
        // the camera instance that releaseCamera() nulls. Stopping registers the video as a record
        // press does.
        turnOffFlash();
        if(mIsRecording) {
            onClickRecord();
        }
        stopTimer();
        stopCaptureTimer();
        mCamera.onPause();
        mGPUImageView.onPause();
        // The preview view is detached here. onResume creates and attaches a new one through
        // initGpuImageView.
        layRoot.removeView(mGPUImageView);
        myOrientationEventListener.disable();
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // The view has to exist before the camera opens, because setUpCamera hands the camera to
        // mGPUImageView's GPUImage.
        initGpuImageView();
        mCamera.onResume();

        // The filter chain is rebuilt with keepValues set, so slider settings survive a pause.
        if (btnGreen.isSelected()) setGreenFilter(true);
        else
            setFilter(true);

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        displayImage(false);
        JUGNDCMP_FileManager.getInstance().initPhotosPaths();
        // If the camera failed to open, the zoom setup is skipped and the zoom panel keeps
        // whatever visibility it had.
        if (mCamera.mCameraInstance == null) return;
        Camera.Parameters params = mCamera.mCameraInstance.getParameters();

        layZoom.setVisibility(params.isZoomSupported() ? View.VISIBLE : View.GONE);
        // The slider's maximum is the highest zoom index, so every slider position is a valid
        // index into getZoomRatios.
        if (params.isZoomSupported()) seekBarZoom.setMax(params.getMaxZoom());

    }

    /**
     * Shows a short toast whenever the file manager has a last photo URI. With isQuickAnim set, it
     * also runs the rating check and flashes viewAnim: the view fades to alpha 1 over 200 ms and
     * then snaps back to 0 when the animation ends.
     */
    private void displayImage(boolean isQuickAnim) {

        if(JUGNDCMP_FileManager.getInstance().getLastPhotoUri() != null)
        {
            Toast.makeText(JUGNDCMP_MainActivity.this, "Image is capture", 200).show();
        }
        if (isQuickAnim) {
            JUGNDCMP_AppRater.checkAndShowRateDialog(this);

            viewAnim.animate().alpha(1).setDuration(200)
                    .setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }

    }

    /**
     * Each child of the timer strip is tagged with its position starting at 1, and the first child
     * is preselected. A tapped tag maps to a delay: 1→0, 2→3, 3→10, 4→15, 5→20, 6→30... wait, 6→25
     * and 7→30 seconds. Tags above 7 leave captureTimerValue unchanged. For example, tapping the
     * third child gives a 10-second countdown.
     */
    private void initTimerView()
    {
        layTimer.getChildAt(0).setSelected(true);

        for (int i = 0; i < layTimer.getChildCount(); i++) {
            layTimer.getChildAt(i).setTag((i + 1));
            layTimer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every child is deselected before the tapped one is selected, so only one
                    // option is ever highlighted.
                    for (int i = 0; i < layTimer.getChildCount(); i++) {
                        layTimer.getChildAt(i).setSelected(false);
                    }
                    v.setSelected(true);
                    switch ((Integer) v.getTag()) {
                        case 1:
                            captureTimerValue = 0;
                            break;
                        case 2:
                            captureTimerValue = 3;
                            break;
                        case 3:
                            captureTimerValue = 10;
                            break;
                        case 4:
                            captureTimerValue = 15;
                            break;
                        case 5:
                            captureTimerValue = 20;
                            break;
                        case 6:
                            captureTimerValue = 25;
                            break;
                        case 7:
                            captureTimerValue = 30;
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapture:
                captureMedia();
                break;
            case R.id.btnFlash:
                // Devices without a flash get a toast, and the torch state is left untouched.
                if (!hasFlash) {
                    Toast.makeText(
                            JUGNDCMP_NVApplication.getContext(),
                            "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            case R.id.btnColorCamera:
                btnColorCamera.setSelected(true);
                btnGreen.setSelected(false);
                setFilter(true);
                break;
            // The record button and the capture button both call captureMedia. capture() then
            // chooses video or photo by whether btnRecord is visible.
            case R.id.btnRecord:
                captureMedia();
                break;
            case R.id.btnSwitchCamera:

                // Camera switching is ignored while a self-timer countdown runs. The torch is
                // turned off first because turnOffFlash needs the camera instance that
                // switchCamera releases.
                if (tTaskCapture == null) {
                    if (isFlashOn)
                        turnOffFlash();

                    mCamera.switchCamera();
                }

                break;
            case R.id.imgGallery:

                Intent intent = new Intent(this, JUGNDCMP_GalleryActivity.class);
                startActivity(intent);

                break;
            // Refresh reopens the same camera, resets both sliders and rebuilds the current chain
            // with keepValues false.
            case R.id.btnRefresh:
                mCamera.refreshCamera();
                seekBarColor.setProgress(50);
                seekBarExposure.setProgress(0);
                if (btnGreen.isSelected()) {
                    setGreenFilter(false);
                }
                else
                {
                    setFilter(false);
                }

                break;
            case R.id.btnGreen:
                btnColorCamera.setSelected(false);
                btnGreen.setSelected(true);
                setGreenFilter(true);
                break;
            // A selected state means video mode. Toggling it swaps the shutter buttons and the
            // camera's focus mode.
            case R.id.btnChangeCameraType:
                btnChangeCameraType.setSelected(!btnChangeCameraType.isSelected());
                if (btnChangeCameraType.isSelected()) changeToVideo();
                else
                    changeToPhoto();
                break;
            case R.id.btnTimer:
                btnTimer.setSelected(!btnTimer.isSelected());
                if (btnTimer.isSelected()) layTimer.setVisibility(View.VISIBLE);
                else
                    layTimer.setVisibility(View.GONE);
                break;
        }
    }

    // =======================Flash====================
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }

                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = true;

                // changing button/switch image
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Turning the flash off is skipped when the flag is already false or when no camera is open.
     * In the second case the flag stays true.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (mCamera.mCameraInstance == null) {
                return;
            }

            Camera.Parameters parameters = mCamera.mCameraInstance
                    .getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.mCameraInstance.setParameters(parameters);
            isFlashOn = false;

            // changing button/switch image
            toggleButtonImage();
        }
    }

    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * This always holds 0, 90, 180 or 270, set by the orientation listener.
     */
    private int screenDegree = 0;

    /**
     * Limits x to [min, max], checking max first. For example, clamp(-20, 0, 780) gives 0 and
     * clamp(900, 0, 780) gives 780. If max is less than min, any x above max returns max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private boolean mIsRecording = false;
    /**
     * This is set when recording starts and handed to the file manager when recording stops.
     */
    File recordFile;

    /**
     * Each tick adds one second to duration and, on the UI thread, shows mm:ss, or 0h:mm:ss once
     * an hour has passed. For example, 3725 s gives hours 1, min 2, sec 5, shown as "01:02:05".
     * Each tick also toggles imgAnim's visibility, so it blinks once per second.
     */
    void startTimer() {

        txtDuration.setVisibility(View.VISIBLE);

        // Any previous task is cancelled so that only one clock is ticking. The first tick comes 1
        // second after scheduling.
        if (tTask != null) tTask.cancel();

        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long hours = duration / 3600;
                        long min = (duration - 3600 * hours) / 60;
                        long sec = duration - (60 * min + 3600 * hours);

                        String strMin = min < 10 ? String.format(Locale.US, "0%d", min) : String.valueOf(min);
                        String strSec = sec < 10 ? String.format(Locale.US, "0%d", sec) : String.valueOf(sec);
                        if (hours == 0) {
                            txtDuration.setText(strMin + ":" + strSec);
                        } else
                            txtDuration.setText("0" + hours + ":" + strMin + ":" + strSec);

                        if (imgAnim.getVisibility() != View.VISIBLE)
                            imgAnim.setVisibility(View.VISIBLE);
                        else
                            imgAnim.setVisibility(View.GONE);
                    }
                });

            }
        };
        timer.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing if no clock is running. Otherwise it resets the duration and the label and
     * hides the blinking indicator.
     */
    void stopTimer() {
        if (tTask == null)
            return;

        duration = 0;
        txtDuration.setText("00:00:00");
        imgAnim.setVisibility(View.GONE);

        tTask.cancel();
        tTask = null;
    }

    /**
     * The order of checks matters. While recording, a press stops at once. During a countdown, a
     * second press cancels it and captures immediately. With a delay above 0, a countdown starts.
     * Otherwise the capture is immediate. For example, with a 10-second timer the first press
     * starts the countdown and the second one shoots straight away.
     */
    private void captureMedia()
    {
        if(mIsRecording)
        {
            capture();
        }
        else if(tTaskCapture != null)
        {
            stopCaptureTimer();
            capture();
        }
        else if(captureTimerValue > 0)
        {
            startCaptureTimer();
        }
        else
        {
            capture();
        }
    }

    /**
     * In video mode, where btnRecord is visible, this toggles recording. In photo mode it shoots
     * directly under continuous-picture focus. In any other focus mode it runs autofocus first and
     * shoots whether or not focusing succeeded.
     */
    private void capture()
    {
        if (mCamera.mCameraInstance == null) return;
        if(btnRecord.getVisibility() == View.VISIBLE)
        {
            onClickRecord();
        }
        else
        {
            if (mCamera.mCameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePicture();
                    }
                });
            }
        }
    }

    /**
     * Shows 00:SS and counts down once per second. The tick after the one that reaches zero stops
     * the timer and captures. For example, a 3-second delay shows 00:02, 00:01 and 00:00 at 1, 2
     * and 3 seconds, and the picture is taken at 4 seconds.
     */
    void startCaptureTimer() {
        txtTimer.setVisibility(View.VISIBLE);
        currSeconds = captureTimerValue;
        txtTimer.setText(String.format(Locale.US, "00:%02d", captureTimerValue));

        if (tTaskCapture != null) tTaskCapture.cancel();

        tTaskCapture = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currSeconds > 0) {
                            currSeconds--;
                            txtTimer.setText(String.format(Locale.US, "00:%02d", currSeconds));
                        } else {
                            // Stopping first sets tTaskCapture to null, so a capture that ends up
                            // in captureMedia does not take the countdown branch again.
                            stopCaptureTimer();
                            capture();
                        }

                    }
                });

            }
        };
        timerCapture.schedule(tTaskCapture, 1000, 1000);
    }

    void stopCaptureTimer() {
        if (tTaskCapture == null)
            return;

        txtTimer.setText("00:00");
        txtTimer.setVisibility(View.GONE);
        tTaskCapture.cancel();
        tTaskCapture = null;
    }

    /**
     * Stopping a recording finalises the writer, registers recordFile, plays the capture flash,
     * calls displayImage again 1 second later, resets the clock and re-enables the controls.
     * Starting a recording creates the output file, and nothing starts if that returns null. It
     * then records at the screen size with screenDegree as the rotation, disabling the controls
     * that would replace the camera or the filter chain.
     */
    private void onClickRecord() {

        if (mIsRecording) {
            mIsRecording = false;
            mMovieWriter.stopRecording();
            JUGNDCMP_FileManager.getInstance().addVideo(recordFile);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayImage(false);
                }
            }, 1000);
            displayImage(true);

            stopTimer();

            btnRefresh.setVisibility(View.VISIBLE);
            imgGallery.setEnabled(true);
            btnColorCamera.setEnabled(true);
            btnGreen.setEnabled(true);
            btnChangeCameraType.setEnabled(true);
            btnSwitchCamera.setEnabled(true);

        } else {

            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (recordFile == null) return;
            mIsRecording = true;
            mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

            btnRefresh.setVisibility(View.GONE);
            imgGallery.setEnabled(false);
            btnColorCamera.setEnabled(false);
            btnGreen.setEnabled(false);
            btnSwitchCamera.setEnabled(false);
            btnChangeCameraType.setEnabled(false);

            startTimer();
        }
    }

    private void takePicture()
    {

            // The filtered output of the view is saved with the app name and a
            // millisecond-timestamp file name, using screenDegree as the rotation. The callback
            // registers the file and plays the capture flash.
            mGPUImageView.saveToPictures(getString(R.string.app_name), System.currentTimeMillis() + ".jpg",
                    screenDegree, new GPUImageView.OnPictureSavedListener() {

                        @Override
                        public void onPictureSaved(File file)
                        {
                            JUGNDCMP_FileManager.getInstance().addPhoto(file);
                            displayImage(true);
                        }
                    });

    }

    /**
     * Switches the UI to video mode: the record button replaces the shutter button, the duration
     * label is shown, and the camera moves to continuous-video focus.
     */
    private void changeToVideo()
    {
        btnCapture.setVisibility(View.INVISIBLE);
        btnRecord.setVisibility(View.VISIBLE);
        mCamera.changeToVideo();
        txtDuration.setVisibility(View.VISIBLE);
    }

    private void changeToPhoto() {

        btnCapture.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.INVISIBLE);
        mCamera.changeToPhoto();
        txtDuration.setVisibility(View.GONE);
    }

    /**
     * This is the number of seconds recorded so far. It is incremented on the timer thread and
     * read on the UI thread.
     */
    private long duration = 0;
    private OrientationEventListener myOrientationEventListener;

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    @SuppressLint("NewApi")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Exposure and colour changes go through the current adjusters, which stay null until the
        // first filter chain is built. Any other slider is treated as zoom.
        if (seekBar.getId() == R.id.seekBarExposure) {
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }
        } else if (seekBar.getId() == R.id.seekBarColor) {
            if (mFilterAdjusterColor != null) {
                mFilterAdjusterColor.adjust(progress);
            }
        } else {

            try {
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                params.setZoom(progress);
                mCamera.mCameraInstance.setParameters(params);
                // Zoom ratios are stored in hundredths, so an entry of 250 shows as "x 2.5".
                // Failures, including a null camera instance, are caught and printed.
                float zoomRatio = params.getZoomRatios().get(progress) / 100f;
                txtZoom.setText(String.format(Locale.US, "x %.1f", zoomRatio));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Buttons are scaled from a reference size of 82×66 px on a 1080×1920 screen. For example, on
     * a 720×1280 screen, 720·82/1080 = 54 and 1280·66/1920 = 44 px. The 40 px margins are not
     * scaled, and all five buttons share the same LayoutParams object.
     */
    void sizeBottomBarButtons() {
        int width = getResources().getDisplayMetrics().widthPixels*82/1080;
        int height = getResources().getDisplayMetrics().heightPixels*66/1920;
        //width and height according to some reference resolution

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        params.gravity = Gravity.CENTER;
        params.setMargins(40, 0, 40, 0);
        imgGallery.setLayoutParams(params);
        btnGreen.setLayoutParams(params);
        btnColorCamera.setLayoutParams(params);
        btnRefresh.setLayoutParams(params);
        btnTimer.setLayoutParams(params);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * mCurrentCameraId survives release, so a resume or refresh reopens the same camera that was
     * in use before.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        void onPause() {
            releaseCamera();
        }

        /**
         * Camera ids cycle modulo the camera count. For example, with 2 cameras the id goes 0→1→0.
         */
        void switchCamera() {
            releaseCamera();
            mCurrentCameraId = (mCurrentCameraId + 1)
                    % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera and prefers continuous-picture focus when it is supported. It then
         * computes the display rotation, mirrors horizontally for a front-facing camera, and binds
         * the camera to the view's GPUImage. If opening fails, mCameraInstance stays null, and the
         * callers check for that.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) return;

            Camera.Parameters parameters = mCameraInstance.getParameters();

            parameters.get("iso-values");

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            mCameraInstance.setParameters(parameters);

            int orientation = mCameraHelper.getCameraDisplayOrientation(
                    JUGNDCMP_MainActivity.this, mCurrentCameraId);
            JUGNDCMP_CameraHelper.CameraInfo2 cameraInfo = new JUGNDCMP_CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance,
                    orientation, flipHorizontal, false);
        }

        /**
         * Any exception thrown while opening is printed and turned into a null return.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        void releaseCamera() {
            // The zoom slider is reset while the instance is still open. If the position changes,
            // the listener applies zoom 0 to the camera that is being released.
            seekBarZoom.setProgress(0);
            if (mCameraInstance != null) {
                // The preview callback is cleared before release, so no frame is delivered to a
                // camera that has already been released.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            } else {
                Toast.makeText(getApplicationContext(), " null", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Chooses continuous-video focus when it is supported. On devices that support focus
         * areas, passing null returns metering to the camera's default areas.
         */
        void changeToVideo()
        {
            if (mCameraInstance == null) return;
            Camera.Parameters params = mCameraInstance.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            if (params.getMaxNumFocusAreas() > 0) params.setFocusAreas(null);
            mCameraInstance.setParameters(params);
        }

        /**
         * The photo-mode counterpart of changeToVideo. It prefers continuous-picture focus and
         * also clears the focus areas.
         */
        void changeToPhoto()
        {
            if (mCameraInstance == null) return;
            Camera.Parameters params = mCameraInstance.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (params.getMaxNumFocusAreas() > 0) params.setFocusAreas(null);
            mCameraInstance.setParameters(params);
        }
    }


}
