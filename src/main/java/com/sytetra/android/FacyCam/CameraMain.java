/*
 * A full-screen camera activity that shows a filtered OpenGL preview and saves processed photos,
 * in one of two modes picked by the "CamMode" intent extra: face decoration or beauty smoothing.
 * Setup runs in order: onCreate wires TexImage, the GL view and CameraHelper and reads saved
 * settings, then initViews builds the buttons and bars, then the filter names load in the
 * background and the first applyFilters call runs. Photos can come from the capture button, the
 * volume keys or the countdown timer, and each ends in takePhoto. The camera's JPEG goes to a
 * worker thread that decodes it, rotates it, adds the decoration or skin smoothing plus the lookup
 * filter, saves the file, scans it and refreshes the gallery thumbnail. The bottom bars share
 * openedBar, so at most one is open at a time.
 */
package com.sytetra.android.FacyCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.texfilter.TexFilter;
import com.texfilter.TexFilterGroup;
import com.texfilter.TexImage;
import com.texfilter.TexRenderer;
import com.sytetra.android.FacyCam.libapi.AdsMgr;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.BitmapHelper;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.PrefSave;
import com.sytetra.android.FacyCam.libapi.ResMgr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CameraMain extends Activity {
	/**
	 * Set in onCreate and used as the Context by the listeners, the toasts and the AppUtil and
	 * AdsMgr calls.
	 */
	public static CameraMain	instance = null;
	/**
	 * Static, so the thumbnail outlives one activity instance; refreshGalleryIcon recycles the old
	 * bitmap when it swaps in a new one.
	 */
	private static Bitmap galleryIcon = null;

	/**
	 * True unless the intent's "CamMode" is "BEAUTY". It decides which bars exist, which filter
	 * folders are read and how processAndSavePhoto edits the shot.
	 */
	private boolean facyMode = true;
	/**
	 * applyFilters does nothing unless this is above zero. It is read from prefs with a default of
	 * 5.
	 */
	private int	livePreview = 1;

	/**
	 * Level 0 to 4, chosen with the five level buttons. Zero means no beauty filter in the preview
	 * and no beauty pass on save.
	 */
	private int	beautyLevel = 0;
	private int	gridLines = 0;
	/**
	 * When above zero, the countdown starts again 2000 ms after each timed capture. The value is
	 * only read from prefs here.
	 */
	private int timerRepeat = 0;
	/**
	 * Countdown length in seconds, cycled through 0, 5, 10 and 20 by the timer button. Zero means
	 * the capture button shoots at once.
	 */
	private int timerValue = 0;
	private int[] levelBuffer = new int[20];
	/**
	 * The one bottom bar that is open, or null. Its tag holds the view that opened it, and that
	 * view's highlight is reset whenever the bar closes.
	 */
	private ViewGroup openedBar = null;
	/**
	 * The grid's tag holds the active tab Button, so loadTabContent can un-highlight it when
	 * another tab is chosen.
	 */
	private GridView stickerGrid = null;

	private FaceComposer decoHelper = null;
	private StickerAdapter stickerAdapter = null;
	/**
	 * Tag index of the active sticker tab (0 to 4), set by loadTabContent. It selects how a grid
	 * click is applied: 0 is a whole set, 1 ears, 2 nose, 3 mouth part, 4 video.
	 */
	private int mediaType = 0;
	/**
	 * Refilled by loadTabContent for the active tab; grid positions index straight into it.
	 */
	private List<String> stickerPaths = new ArrayList<String>();
	/**
	 * The five sticker tabs in declaration order. The last one is the video tab that
	 * showStickerBar shows alone in motion mode.
	 */
	private List<Button> tabButtons = new ArrayList<Button>();
	
	private ViewGroup	cameraLayout;
	private AspectLayout	previewLayout;

	private GLSurfaceView	glSurfaceView;
	private TexImage	texImage;

	private CameraHelper cameraHelper;
	private SoundHelper soundHelper;

	private ViewGroup	mainBar, filterBar, beautyBar, stickerBar;
	private ViewGroup	beautyTab;

	private ImageView	beautyIcon, filterIcon;
	private ImageButton	switchButton, flashButton, soundButton, timerButton, galleryButton;
	private ImageButton motionButton, stickerButton, stickerTabButton;

	private LinesView linesView;
	private TimerView timerView;
	private TextView messageText, filterText;

	/**
	 * Recycled and emptied by releaseBitmaps.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Display names from the filter thumbnail folder. Position 0 is treated as "no lookup filter"
	 * by applyFilters and processAndSavePhoto.
	 */
	private List<String> filterNames = new ArrayList<String>();
	
	/**
	 * onTick plays the beep at seconds 3 and 2 and the end sound at 1, but only while the sound
	 * button's tag is "ON". onFinish takes the photo and, if repeat is on, starts a fresh
	 * countdown of timerValue.
	 */
	private final TimerView.TimerListener timerListener = new TimerView.TimerListener() {
		@Override
		public void onTick(int second) {
			if (soundButton.getTag().equals("ON")) {
				if (second == 1) {
					soundHelper.play(R.raw.cam_timer_end, 0.6f);
				}
				else if (second == 2 || second == 3) {
					soundHelper.play(R.raw.cam_timer_beep, 0.6f);
				}
			}
		}
		@Override
		public void onFinish() {
			messageText.setText("Taking...");
			AnimLib.fadeOut(messageText, 2000);
			
			takePhoto();
			
			if (timerRepeat > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						messageText.setText("Continue...");
						AnimLib.fadeOut(messageText, 1000);
						timerView.start(timerValue);
					}
				}, 2000);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_main);

		instance = this;
		AppUtil.changeAppBrightness(instance, 0.6f);

		try {
			glSurfaceView = new GLSurfaceView(instance);
			texImage = new TexImage(instance);
			texImage.setGLSurfaceView(glSurfaceView);
			// The renderer reports preview size changes here, and onPreviewSizeChanged then
			// re-sends the current face decoration.
			texImage.setOnSizeChangedListener(new TexRenderer.OnSizeChangedListener() {
				@Override
				public void onSizeChanged(int prevWidth, int prevHeight) {
					onPreviewSizeChanged(prevWidth, prevHeight);
				}
			});
			// The camera is not opened here; onResume calls startCamera and onPause calls
			// stopCamera.
			cameraHelper = new CameraHelper(instance, texImage);

			ViewGroup.LayoutParams fParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			cameraLayout = findViewById(R.id.cameraLayout);
			previewLayout = findViewById(R.id.previewLayout);
			previewLayout.addView(glSurfaceView, fParams);

			// Expects the launching intent to carry extras. A missing "CamMode" or any value other
			// than "BEAUTY" gives facy mode.
			String camMode = (String) this.getIntent().getExtras().get("CamMode");
			if (camMode != null && camMode.equals("BEAUTY")) {
				facyMode = false;
			}
			else {
				facyMode = true;
			}

			if (facyMode) {
				// Each mode saves its filter under its own key. The beauty level (default 2) is
				// only loaded in beauty mode, so facy mode keeps it at 0.
				filterIndex = PrefSave.getInt("Camera_Facy_Filter", 0);
			}
			else {
				beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
				filterIndex = PrefSave.getInt("Camera_Beauty_Filter", 0);
			}

			livePreview = PrefSave.getInt("Camera_Live_Preview", 5);
			gridLines = PrefSave.getInt("Camera_Grid_Lines", 0);

			timerRepeat = PrefSave.getInt("Camera_Timer_Repeat", 0);
			timerValue = PrefSave.getInt("Camera_Timer_Value", 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Tells the native side the mode (1 for facy, 0 for beauty). It is paired with
		// NativeFunc.onEndCamera in onDestroy.
		NativeFunc.onStartCamera(facyMode ? 1 : 0);
		initViews();
	}

	/**
	 * Must run after onCreate has read the settings, because the grid, timer and mode-dependent
	 * visibility all come from those fields.
	 */
	public void initViews() {
		mainBar = findViewById(R.id.vMainBar);
		filterBar = findViewById(R.id.vFilterBar);
		beautyBar = findViewById(R.id.vBeautyBar);
		stickerBar = findViewById(R.id.vStickerBar);
		beautyTab = findViewById(R.id.vBeauty);
		
		beautyIcon = findViewById(R.id.ivBeauty);

		filterText = findViewById(R.id.tvFilter);
		filterIcon = findViewById(R.id.ivFilter);
		messageText = findViewById(R.id.tvMessage);

		if (facyMode) {
			filterIcon.setImageResource(R.drawable.ic_cam_effect);
		}
		else {
			filterIcon.setImageResource(R.drawable.ic_cam_filter);
		}

		linesView = findViewById(R.id.linesView);
		if (gridLines > 0) {
			linesView.setShowGrid(true);
		}
		else {
			linesView.setShowGrid(false);
		}
		
		timerView = findViewById(R.id.timerView);
		timerView.setTimerListener(timerListener);

		soundHelper = new SoundHelper(this);
		soundHelper.load(R.raw.cam_timer_end);
		soundHelper.load(R.raw.cam_timer_beep);

		switchButton = findViewById(R.id.btSwitch);
		// The switch button is shown only when the device has both a front and a back camera.
		boolean hasSwitch = (CameraHelper.hasFrontCamera() && CameraHelper.hasBackCamera());
		if (hasSwitch == false) {
			switchButton.setVisibility(View.GONE);
		}
		else {
			switchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showClickAds();
					cameraHelper.switchCamera();
					// Switching can change flash and shutter-mute support and the preview aspect
					// ratio, so the controls are synced again.
					updateControls();
				}
			});
		}

		flashButton = findViewById(R.id.btFlash);
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleFlash(cameraHelper.getCamera());
			}
		});

		soundButton = findViewById(R.id.btSound);
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag ("ON"/"OFF") holds the sound state. If setShutterSound throws, the tag
				// and icon stay as they were and a toast appears.
				try {
					if (soundButton.getTag().equals("ON")) {
						cameraHelper.setShutterSound(false);

						soundButton.setImageResource(R.drawable.ic_sound_off);
						soundButton.setTag("OFF");
					}
					else {
						cameraHelper.setShutterSound(true);

						soundButton.setImageResource(R.drawable.ic_sound_on);
						soundButton.setTag("ON");
					}
				}
				catch (Exception e) {
					Toast.makeText(instance, "Device dont support disable shutter sound!", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		// Sound starts as on for every launch; it is not saved. updateControls reapplies it to the
		// camera on each resume.
		soundButton.setTag("ON");

		timerButton = findViewById(R.id.btTimer);
		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Cycles OFF, 5S, 10S, 20S and back to OFF. Turning it off also stops a
					// countdown that is running.
					String tag = (String) timerButton.getTag();
					if (tag.equals("OFF")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_5s);
						timerButton.setTag("5S");
						timerValue = 5;
					}
					else if (tag.equals("5S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_10s);
						timerButton.setTag("10S");
						timerValue = 10;
					}
					else if (tag.equals("10S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_20s);
						timerButton.setTag("20S");
						timerValue = 20;
					}
					else if (tag.equals("20S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_off);
						timerButton.setTag("OFF");
						if (timerValue > 0) timerView.stop();
						timerValue = 0;
					}
					
					// Saved so that the block below restores the icon and tag on the next launch.
					PrefSave.setInt("Camera_Timer_Value", timerValue);
					if (timerValue == 0) {
						messageText.setText("Timer: OFF");
					}
					else {
						messageText.setText("Timer: " + timerValue + "s");
					}
					AnimLib.fadeOut(messageText, 2000);
				}
				catch (Exception e) {
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		
		// Matches the icon and tag to the saved timerValue, so the cycle in the click handler
		// continues from the right state.
		if (timerValue == 0) {
			timerButton.setImageResource(R.drawable.ic_camtimer_off);
			timerButton.setTag("OFF");
		}
		else if (timerValue == 5) {
			timerButton.setImageResource(R.drawable.ic_camtimer_5s);
			timerButton.setTag("5S");
		}
		else if (timerValue == 10) {
			timerButton.setImageResource(R.drawable.ic_camtimer_10s);
			timerButton.setTag("10S");
		}
		else if (timerValue == 20) {
			timerButton.setImageResource(R.drawable.ic_camtimer_20s);
			timerButton.setTag("20S");
		}
		
		ImageButton helpButton = findViewById(R.id.btHelp);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showClickAds();
				showHelpDialog();
			}
		});
		
		galleryButton = findViewById(R.id.btGallery);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(instance, AlbumsGallery.class);
				startActivity(intent);
			}
		});
		refreshGalleryIcon();
		
		// Toggles the beauty bar. Any other open bar is closed first and its opener's highlight is
		// reset.
		beautyTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
				if (openedBar != null && openedBar != beautyBar) {
					openedBar.setVisibility(View.GONE);
					AnimLib.flyOut(openedBar, 500, AnimLib.Direction.BOTTOM);
					((View) openedBar.getTag()).setBackgroundResource(R.drawable.btn_icon_state);
					openedBar = null;
				}
				
				if (beautyBar.getVisibility() == View.GONE) {
					beautyBar.setVisibility(View.VISIBLE);
					beautyTab.setBackgroundResource(R.drawable.icon_selected);
					AnimLib.flyIn(beautyBar, 500, AnimLib.Direction.BOTTOM);
					openedBar = beautyBar;
					openedBar.setTag(beautyTab);
				}
				else {
					beautyBar.setVisibility(View.GONE);
					beautyTab.setBackgroundResource(R.drawable.btn_icon_state);
					openedBar = null;
				}
			}
		});
		
		// Same toggle pattern as the beauty tab, applied to the filter bar.
		filterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showClickAds();
				if (openedBar != null && openedBar != filterBar) {
					openedBar.setVisibility(View.GONE);
					AnimLib.flyOut(openedBar, 500, AnimLib.Direction.BOTTOM);
					((View) openedBar.getTag()).setBackgroundResource(R.drawable.btn_icon_state);
					openedBar = null;
				}

				if (filterBar.getVisibility() == View.GONE) {
					filterBar.setVisibility(View.VISIBLE);
					filterIcon.setBackgroundResource(R.drawable.icon_selected);
					AnimLib.flyIn(filterBar, 500, AnimLib.Direction.BOTTOM);
					openedBar = filterBar;
					openedBar.setTag(filterIcon);
				}
				else {
					filterBar.setVisibility(View.GONE);
					filterIcon.setBackgroundResource(R.drawable.btn_icon_state);
					AnimLib.flyOut(filterBar, 500, AnimLib.Direction.BOTTOM);
					openedBar = null;
				}
			}
		});

		motionButton = findViewById(R.id.btMotion);
		motionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Motion mode shows only the video tab in the sticker bar.
				showStickerBar(motionButton, true);
			}
		});

		stickerButton = findViewById(R.id.btSticker);
		stickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
				showStickerBar(stickerButton, false);
			}
		});

		// Facy mode shows the motion and sticker buttons and hides the beauty tab; beauty mode
		// does the reverse.
		if (facyMode) {
			motionButton.setVisibility(View.VISIBLE);
			stickerButton.setVisibility(View.VISIBLE);
			beautyTab.setVisibility(View.GONE);
		}
		else {
			motionButton.setVisibility(View.GONE);
			stickerButton.setVisibility(View.GONE);
			beautyTab.setVisibility(View.VISIBLE);
		}

		ImageButton captureButton = findViewById(R.id.btCapture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes any open bar before shooting.
				if (openedBar != null) {
					openedBar.setVisibility(View.GONE);
					AnimLib.flyOut(openedBar, 500, AnimLib.Direction.BOTTOM);
					((View) openedBar.getTag()).setBackgroundResource(R.drawable.btn_icon_state);
					openedBar = null;
				}
				
				// With a timer set, this only starts the countdown; TimerListener.onFinish then
				// calls takePhoto.
				if (timerValue > 0) {
					timerView.start(timerValue);
				}
				else {
					takePhoto();
				}
			}
		});

		// The sticker bar is built only in facy mode and the level buttons only in beauty mode;
		// the filter bar is built in both.
		if (facyMode) {
			initStickerBar();
		}
		else {
			initBeautyLevels();
		}
		initFilterBar();
	}

	/**
	 * The same sticker bar serves two buttons. For example, with 5 tabs, motion=true shows only
	 * tab 4 and motion=false shows tabs 0 to 3.
	 */
	public void showStickerBar(ImageButton button, boolean motion) {
		try {
			for (int i = 0; i < tabButtons.size(); i++) {
				Button b = tabButtons.get(i);
				b.setVisibility(View.GONE);
				if (motion && i == tabButtons.size() - 1){
					b.setVisibility(View.VISIBLE);
				}
				else if (motion == false && i < tabButtons.size() - 1) {
					b.setVisibility(View.VISIBLE);
				}
			}
			
			if (openedBar != null) {
				View tag = (View) openedBar.getTag();
				// Another bar, or the sticker bar opened by the other button, is closed here. If
				// the same button opened it, the bar stays visible so the block below toggles it
				// shut.
				if (openedBar != stickerBar || tag != button) {
					openedBar.setVisibility(View.GONE);
					AnimLib.flyOut(openedBar, 500, AnimLib.Direction.BOTTOM);
					tag.setBackgroundResource(R.drawable.btn_icon_state);
					openedBar = null;
				}
			}
			
			if (stickerBar.getVisibility() == View.GONE) {
				stickerBar.setVisibility(View.VISIBLE);
				stickerGrid.setVisibility(View.VISIBLE);
				stickerTabButton.setImageResource(R.drawable.btn_hidetab);
				button.setBackgroundResource(R.drawable.icon_selected);
				AnimLib.flyIn(stickerBar, 500, AnimLib.Direction.BOTTOM);
				openedBar = stickerBar;
				openedBar.setTag(button);
				
				if (motion == false){
					// On opening, the sticker button loads tab 0 and the motion button loads tab
					// 4, the video tab.
					loadTabContent(tabButtons.get(0));
				}
				else {
					loadTabContent(tabButtons.get(4));
				}
			}
			else {
				stickerBar.setVisibility(View.GONE);
				button.setBackgroundResource(R.drawable.btn_icon_state);
				openedBar = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Syncs the sound and flash buttons and the preview aspect ratio with the camera that is open
	 * now. It is called after startCamera in onResume and after each switch.
	 */
	public void updateControls() {
		try {
			if (cameraHelper.canMuteShutter()) {
				soundButton.setVisibility(View.VISIBLE);
				if (soundButton.getTag().equals("ON")) {
					cameraHelper.setShutterSound(true);
					soundButton.setImageResource(R.drawable.ic_sound_on);
				}
				else {
					cameraHelper.setShutterSound(false);
					soundButton.setImageResource(R.drawable.ic_sound_off);
				}
			}
			else {
				soundButton.setVisibility(View.GONE);
			}

			if (cameraHelper.hasFlash()) {
				flashButton.setVisibility(View.VISIBLE);
				// The icon follows the camera's current flash mode. A mode other than off, on or
				// auto keeps the previous icon.
				Camera.Parameters p = cameraHelper.getCamera().getParameters();
				String fm = p.getFlashMode();
				if (fm.equals(Camera.Parameters.FLASH_MODE_OFF)) {
					flashButton.setImageResource(R.drawable.ic_camflash_off);
				}
				else if (fm.equals(Camera.Parameters.FLASH_MODE_ON)) {
					flashButton.setImageResource(R.drawable.ic_camflash_on);
				}
				else if (fm.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
					flashButton.setImageResource(R.drawable.ic_camflash_auto);
				}
			}
			else {
				flashButton.setVisibility(View.GONE);
			}

			previewLayout.setAspectRatio(cameraHelper.getAspectRatio());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps the flash through OFF, then ON, then AUTO, then OFF, and only to a mode the camera
	 * lists as supported. From ON it goes to OFF when AUTO is missing. If no step applies, nothing
	 * changes, but the message still fades.
	 */
	private void toggleFlash(Camera cam) {
		try {
			if (cam.getParameters() != null && cam.getParameters().getSupportedFlashModes() != null) {
				Camera.Parameters p = cam.getParameters();
				String fm = p.getFlashMode();
				List<String> flashModes = p.getSupportedFlashModes();
				if (fm.equals(Camera.Parameters.FLASH_MODE_OFF) && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					cam.setParameters(p);
					flashButton.setImageResource(R.drawable.ic_camflash_on);
					messageText.setText("Flash ON");
				}
				else if (fm.equals(Camera.Parameters.FLASH_MODE_ON)) {
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						flashButton.setImageResource(R.drawable.ic_camflash_auto);
						cam.setParameters(p);
						messageText.setText("Flash AUTO");
					}
					else if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						flashButton.setImageResource(R.drawable.ic_camflash_off);
						cam.setParameters(p);
						messageText.setText("Flash OFF");
					}
				}
				else if (fm.equals(Camera.Parameters.FLASH_MODE_AUTO) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					cam.setParameters(p);
					flashButton.setImageResource(R.drawable.ic_camflash_off);
					messageText.setText("Flash OFF");
				}
				AnimLib.fadeOut(messageText, 2000);
			}
			else {
				Toast.makeText(instance, "Camera dont support Flash!", Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null bitmap clears the decoration by sending a two-int zero buffer with size 0x0.
	 * Otherwise the pixels go row by row with a stride of the width; a 100x50 bitmap gives 5000
	 * ints.
	 */
	public void applyFacyDeco(Bitmap decoBitmap) {
		try {
			if (decoBitmap == null) {
				NativeFunc.setFacyDeco(new int[]{ 0, 0 }, 0, 0);
			}
			else {
				int iWidth = decoBitmap.getWidth();
				int iHeight = decoBitmap.getHeight();
				Log.d("CameraMain", "## nativeSetFacyDeco: " + iWidth + ", " + iHeight);

				int[] iBuffer = new int[iWidth * iHeight];
				decoBitmap.getPixels(iBuffer, 0, iWidth, 0, 0, iWidth, iHeight);

				NativeFunc.setFacyDeco(iBuffer, iWidth, iHeight);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the pixels out, lets the native side draw the current decoration into that buffer,
	 * then writes the buffer back. setPixels needs a mutable bitmap, and any failure is only
	 * printed.
	 */
	public void drawFacyOnBitmap(Bitmap inputBitmap) {
		try {
			final int iWidth = inputBitmap.getWidth();
			final int iHeight = inputBitmap.getHeight();

			int[] iBuffer = new int[iWidth * iHeight];
			inputBitmap.getPixels(iBuffer, 0, iWidth, 0, 0, iWidth, iHeight);

			NativeFunc.drawFacyOnImage(iBuffer, iWidth, iHeight);

			inputBitmap.setPixels(iBuffer, 0, iWidth, 0, 0, iWidth, iHeight);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the ears and the nose from the same file name in two folders. For "A02.png" it loads
	 * "facy_ears/Ear_A02.png" and "facy_nose/Nose_A02.png" with mirrorX true; only names
	 * containing "Ear_B0" turn mirroring off.
	 */
	public void loadFacyDeco(String decoName) {
		Log.d("CameraMain", "## loadFacyDeco " + decoName);

		try {
			// Ear icon
			String earName = "facy_ears/Ear_" + decoName;

			Bitmap earBitmap = ResMgr.getBitmapPath(earName, 1);
			boolean mirrorX = (earName.indexOf("Ear_B0") == -1) ? true : false;
			decoHelper.setEars(earBitmap, mirrorX);

			// Nose Icon
			Bitmap noseBitmap = ResMgr.getBitmapPath("facy_nose/Nose_" + decoName, 1);
			decoHelper.setChin(noseBitmap);

			// Generate & apply deco Bitmap
			applyFacyDeco(decoHelper.getResult());

			// Save Pref Config
			PrefSave.setStr("Camera_Facy_Deco", decoName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread and reads stickerPaths at the clicked position. How the item is
	 * applied depends on mediaType, which the last loadTabContent set.
	 */
	public void onFacyGridItemClick(final int index) {
		Log.d("CameraMain", "## onClickFacyGridItem " + index);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String fPath = stickerPaths.get(index);
					Log.showMsg("Item: " + fPath);

					if (mediaType == 0) {
						// Only the file name after the last '/' is passed, because loadFacyDeco
						// builds its own folder paths.
						String fName = fPath.substring(fPath.lastIndexOf('/') + 1);
						loadFacyDeco(fName);
					}
					else if (mediaType == 4) {
						// Set to native engine
						if (index == 0) {
							NativeFunc.setFacyVideo("NONE");
							PrefSave.setStr("Camera_Facy_Video", "NONE");
						}
						else {
							String fName = fPath.substring(fPath.lastIndexOf('/') + 1);
							// Cuts at the first dot, then hashes the stem plus ".avi" to get the
							// file name inside facyDataDir. For example, "V03.png" becomes the MD5
							// of "V03.avi".
							int dotIndex = fName.indexOf('.');
							if (dotIndex > 0) {
								fName = fName.substring(0, dotIndex);
							}

							fName = AppUtil.getMD5String(fName + ".avi");
							NativeFunc.setFacyVideo(AppMain.facyDataDir + fName);
							PrefSave.setStr("Camera_Facy_Video", fName);
						}
					}
					else {
						Bitmap partBitmap = null;
						// Position 0 keeps the part null, so that part is removed from the
						// composed result.
						if (index > 0) {
							partBitmap = ResMgr.getBitmapPath(fPath, 1);
						}

						if (mediaType == 1) {
							boolean mirrorX = (fPath.indexOf("Ear_B0") == -1) ? true : false;
							decoHelper.setEars(partBitmap, mirrorX);
						}
						else if (mediaType == 2) {
							decoHelper.setChin(partBitmap);
						}
						else if (mediaType == 3) {
							decoHelper.setMouth(partBitmap);
						}
						applyFacyDeco(decoHelper.getResult());
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only facy mode reacts. It reposts to the UI thread and re-sends the composed decoration, if
	 * there is one, after the preview size changes; the sizes themselves are not used.
	 */
	public void onPreviewSizeChanged(int prevWidth, int prevHeight) {
		if (facyMode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Bitmap decoBitmap = decoHelper.getResult();
						if (decoBitmap != null) {
							applyFacyDeco(decoBitmap);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Callable from the save thread because the work is posted to the UI thread. A null thumbnail
	 * keeps the current icon.
	 */
	public void refreshGalleryIcon() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = AppMain.getAppGalleryIcon(80, 3, 1);
					if (bitmap != null) {
						if (galleryIcon != null) {
							galleryIcon.recycle();
						}
						galleryIcon = bitmap;
						galleryButton.setImageBitmap(galleryIcon);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The file name is "Photo_" plus yyMMddHHmmss and ".jpg", so two shots in the same second get
	 * the same path.
	 */
	public void takePhoto() {
		try {
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyMMddHHmmss'.jpg'");
			String fileName = "Photo_" + timeStampFormat.format(new Date());
			final String path = AppMain.facyCameraDir + fileName;

			cameraHelper.camera.takePicture(new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
				}
			}, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// Front-camera shots are rotated the other way and flipped horizontally in
					// processAndSavePhoto.
					boolean mirror = cameraHelper.isFrontCamera();
					savePhotoAsync(path, data, mirror);
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Camera Callbacks;
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * A position in filterNames. It is read from prefs before the names load, and applyFilters
	 * runs only after they exist.
	 */
	private int filterIndex = 0; 
	/**
	 * beautyIcon's tag holds the selected level button, so a click can clear the old highlight and
	 * recognise a repeat click.
	 */
	public void initBeautyLevels() {
		final int levelIds[] = { R.id.ivBeLevel0, R.id.ivBeLevel1, R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4 };
		final int levelDrawables[] = { R.drawable.ic_beauty_num0, R.drawable.ic_beauty_num1, R.drawable.ic_beauty_num2, R.drawable.ic_beauty_num3, R.drawable.ic_beauty_num4 };
		beautyIcon.setTag(null);
		
		for (int i = 0; i < levelIds.length; i++) {
			final int level = i;
			final View button = findViewById(levelIds[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showClickAds();
					
					// Ignore a click on the already selected level
					View oldBtn = (View) beautyIcon.getTag();
					if (oldBtn != button) {
						if (oldBtn != null) {
							oldBtn.setBackgroundDrawable(null);
						}						
						beautyIcon.setTag(button);
						button.setBackgroundResource(R.drawable.ic_num_bg);
						beautyIcon.setImageResource(levelDrawables[level]);
						
						if (level == 0) {
							messageText.setText("None");
						}
						else {
							messageText.setText("Beauty " + level);
						}						
						AnimLib.fadeOut(messageText, 2000);
						
						// Saved for the next launch, and the preview filter is rebuilt at once.
						beautyLevel = level;
						PrefSave.setInt("Camera_Beauty_Level", beautyLevel);			
						applyFilters();
					}
				}
			});

			// Marks the saved level as selected; a saved value outside 0 to 4 marks none.
			if (beautyLevel == i) {
				beautyIcon.setTag(button);
				button.setBackgroundResource(R.drawable.ic_num_bg);
				beautyIcon.setImageResource(levelDrawables[i]);
			}
		}
	}

	/**
	 * Builds the sticker bar. It must run before showStickerBar or a grid click, since decoHelper,
	 * stickerGrid and tabButtons are set here.
	 */
	public void initStickerBar() {
		Log.d("CameraMain", "## initStickerBar... ");
		try {
			decoHelper = new FaceComposer();

			stickerAdapter = new StickerAdapter(instance);
			stickerAdapter.setSquareItems(true);

			stickerTabButton = findViewById(R.id.btQckTab);
			stickerTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
					if (stickerGrid.getVisibility() == View.VISIBLE) {
						stickerGrid.setVisibility(View.GONE);
						stickerTabButton.setImageResource(R.drawable.btn_hidetab_up);
					}
					else {
						stickerGrid.setVisibility(View.VISIBLE);
						stickerTabButton.setImageResource(R.drawable.btn_hidetab);
					}
				}
			});

			stickerGrid = findViewById(R.id.vQckGrid);
			stickerGrid.setAdapter(stickerAdapter);
			stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onFacyGridItemClick(position);
				}
			});

			// Each tab's tag (0 to 4) becomes mediaType in loadTabContent, so the order here must
			// match the folder chosen for each index there.
			final int tabIds[] = { R.id.btTab01, R.id.btTab02, R.id.btTab03, R.id.btTab04, R.id.btTab05 };
			final String tabLabels[] = { "Face Anim", "   Ears   ", "  Noses  ", "  Eyes  ", " Foreground scene " };
			for (int i = 0, length = tabIds.length; i < length; i++) {
				final Button tab = findViewById(tabIds[i]);
				tab.setTag(Integer.valueOf(i));
				tab.setText(tabLabels[i]);
				tab.setVisibility(View.VISIBLE);
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadTabContent(tab);
					}
				});
				tabButtons.add(tab);
			}

			ViewGroup.LayoutParams gParams = stickerGrid.getLayoutParams();
			gParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// Sizes the grid to two rows of items plus 10 dp.
			gParams.height = stickerAdapter.getItemSize() * 2 + AppUtil.dp2Px(10.0f);
			stickerGrid.setLayoutParams(gParams);

			// Restores the last face set, or "A02.png" on first run. A saved video is restored
			// unless it is "NONE".
			String qckDeco = PrefSave.getStr("Camera_Facy_Deco");
			if (qckDeco != null) {
				loadFacyDeco(qckDeco);
			}
			else {
				loadFacyDeco("A02.png");
			}

			String qckVideo = PrefSave.getStr("Camera_Facy_Video");
			if (qckVideo != null && qckVideo.equals("NONE") == false) {
				NativeFunc.setFacyVideo(AppMain.facyDataDir + qckVideo);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onPreExecute, on the UI thread, moves the tab highlight, reopens the grid and shows loading.
	 * doInBackground lists the tab's folder into stickerPaths. onPostExecute hands the list to the
	 * adapter.
	 */
	public void loadTabContent(final Button tabButton) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				Button refButton = (Button) stickerGrid.getTag();
				if (refButton != null) {
					refButton.setBackgroundResource(R.drawable.tab_normal);
				}

				tabButton.setBackgroundResource(R.drawable.tab_active);
				stickerGrid.setTag(tabButton);

				if (stickerGrid.getVisibility() == View.GONE) {
					stickerGrid.setVisibility(View.VISIBLE);
					stickerTabButton.setImageResource(R.drawable.btn_hidetab);
				}
				AppUtil.showLoading(instance);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// mediaType is written on the worker thread and read by onPostExecute and by
					// later grid clicks.
					mediaType = (Integer) tabButton.getTag();

					stickerPaths.clear();
					if (mediaType == 0) {
						ResMgr.getFolderFiles("facy_set_ics", stickerPaths);
					}
					else if (mediaType == 1) {
						ResMgr.getFolderFiles("facy_ears", stickerPaths);
					}
					else if (mediaType == 2) {
						ResMgr.getFolderFiles("facy_nose", stickerPaths);
					}
					else if (mediaType == 3) {
						ResMgr.getFolderFiles("facy_eyes", stickerPaths);
					}
					else if (mediaType == 4) {
						ResMgr.getFolderFiles("facy_videos_ics", stickerPaths);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				boolean isThumb = true;
				// Tabs 0 and 4 use mode 1 for their items; the part tabs use mode 2.
				if (mediaType != 0 && mediaType != 4) {
					isThumb = false;
				}
				stickerAdapter.setItems(stickerPaths, isThumb ? 1 : 2);
			}
		}.execute();
	}

	/**
	 * Facy mode reads lookup images from "texfilter_beauty2" and beauty mode from
	 * "texfilter_beauty1". The name "Warm" in beauty mode becomes "texfilter_beauty1/Warm.png".
	 */
	private TexFilter getLookupFilter(String filterName) {
		if (facyMode) {
			return TexHelper.getLookupFilter(String.format("%s/%s.png", "texfilter_beauty2", filterName));
		}
		else {
			return TexHelper.getLookupFilter(String.format("%s/%s.png", "texfilter_beauty1", filterName));
		}
	}

	/**
	 * Rebuilds the live preview filter from beautyLevel and filterIndex, and updates the filter
	 * label. If filterNames is still empty, get throws and the exception is only printed.
	 */
	private void applyFilters() {
		if (livePreview > 0) {
			try {
				String filterName = filterNames.get(filterIndex);
				if (filterIndex > 0) {
					filterText.setText(filterName);
				}
				else if (facyMode) {
					filterText.setText("Effects");
				}
				else {
					filterText.setText("Filters");
				}

				// Apply filters
				if (filterIndex > 0 && beautyLevel > 0) {
					List<TexFilter> fltList = new LinkedList<TexFilter>();
					fltList.add(TexHelper.getBeautyFilter(beautyLevel, false));
					fltList.add(getLookupFilter(filterName));

					TexFilterGroup filter = new TexFilterGroup(fltList);
					texImage.setFilter(filter);
				}
				else if (beautyLevel > 0) {
					TexFilter filter = TexHelper.getBeautyFilter(beautyLevel, false);
					texImage.setFilter(filter);
				}
				else if (filterIndex > 0) {
					TexFilter filter = getLookupFilter(filterName);
					texImage.setFilter(filter);
				}
				else {
					// A plain TexFilter is used as the "no effect" state.
					texImage.setFilter(new TexFilter());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills filterNames off the UI thread, then builds the thumbnail list and applies the saved
	 * filter.
	 */
	public void initFilterBar() {
		Log.d("CameraMain", "# doInitFilterBarNew... ");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					List<String> tmpFiles = new ArrayList<String>();
					if (facyMode) {
						ResMgr.getFolderFiles("texfilter_camera_ics", tmpFiles);
					}
					else {
						ResMgr.getFolderFiles("texfilter_beauty1_ics", tmpFiles);
					}

					for (int i = 0; i < tmpFiles.size(); i++) {
						String filePath = tmpFiles.get(i);						
						String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
						// Strips the extension at the last dot. A dash at index 2 then removes a
						// three-character prefix, so "03-Warm.png" becomes "Warm", the name
						// getLookupFilter looks up.
						int dotIndex = fileName.lastIndexOf('.');
						if (dotIndex > 0) {
							fileName = fileName.substring(0, dotIndex);
						}
						
						if (fileName.charAt(2)=='-'){
							fileName = fileName.substring(3);
						}
						filterNames.add(fileName);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				HListView thumbListView = findViewById(R.id.lvFilters);
				// The adapter gets the saved index to preselect, and the same folder as a prefix
				// for its thumbnails.
				final FilterAdapter adapter = new FilterAdapter(instance, filterNames, filterIndex);
				if (facyMode) {
					adapter.setPrefix("texfilter_camera_ics");
				}
				else {
					adapter.setPrefix("texfilter_beauty1_ics");
				}
				thumbListView.setAdapter(adapter);

				thumbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						try {
							adapter.select(position, v);

							messageText.setText(filterNames.get(position));
							AnimLib.fadeOut(messageText, 2000);
							
							// Saved under the key for the current mode, matching the one onCreate
							// reads.
							filterIndex = position;
							if (facyMode) {
								PrefSave.setInt("Camera_Facy_Filter", filterIndex);
							}
							else {
								PrefSave.setInt("Camera_Beauty_Filter", filterIndex);
							}
							applyFilters();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// This first call is where the saved filter takes effect, because only now are the
				// names there.
				applyFilters();
			}

		}.execute();
	}

	public void releaseBitmaps() {
		try {
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bitmap = bitmaps.get(i);
				bitmap.recycle();
			}
			bitmaps.clear();
			filterNames.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showClickAds() {
		AdsMgr.showClickAdsInsters(instance);
	}

	/**
	 * Clears the preview filter and stops the camera before finishing.
	 */
	public void exitCamera() {
		try {
			texImage.setFilter(new TexFilter());
			cameraHelper.stopCamera();
			finish();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both volume keys shoot on key-down and consume their key-up as well, so the system volume is
	 * left alone. Other keys go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		try {
			int action = event.getAction();
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (action == KeyEvent.ACTION_DOWN) {
						takePhoto();
					}
					return result;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						takePhoto();
					}
					return result;
				default:
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		result = super.dispatchKeyEvent(event);
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released whenever the activity leaves the foreground and reopened in
		// onResume.
		cameraHelper.stopCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraHelper.startCamera();
		// Runs after startCamera, because updateControls reads the newly opened camera's
		// parameters.
		updateControls();

		AdsMgr.showAdsInsters(instance);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			releaseBitmaps();
			// Ends the native session begun by onStartCamera in onCreate.
			NativeFunc.onEndCamera();

			timerView.stop();
			soundHelper.unload(R.raw.cam_timer_end);
			soundHelper.unload(R.raw.cam_timer_beep);
			soundHelper.release();
			if (decoHelper != null) {
				decoHelper.recycleAll();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The first back press closes an open bar; with no bar open, it exits the camera.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (openedBar != null) {
				openedBar.setVisibility(View.GONE);
				AnimLib.flyOut(openedBar, 500, AnimLib.Direction.BOTTOM);
				((View)openedBar.getTag()).setBackgroundResource(R.drawable.btn_icon_state);
				openedBar = null;
			}
			else {
				exitCamera();
			}
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Scans the file so galleries can see it. With saveToSystem set, it is also inserted into
	 * MediaStore when no content URI exists for it yet.
	 */
	private void scanMediaFile(final String imagePath, final boolean saveToSystem) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] { imagePath }, null, null);
					if (saveToSystem) {
						if (BitmapHelper.isExistContentUri(instance, new File(imagePath)) == false) {
							MediaStore.Images.Media.insertImage(getContentResolver(), imagePath, "", "");
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs on the worker thread started by savePhotoAsync. It returns true only if every step
	 * through the gallery refresh completes; any exception is printed and gives false.
	 */
	public boolean processAndSavePhoto(String imageName, byte[] data, boolean mirror) {
		boolean result = false;
		try {
			final int MAX_WIDTH = 1280;
			final int MAX_HEIGHT = 1600;

			// The JPEG is decoded with bounds of 1280 by 1600 to limit memory.
			Bitmap bitmap = BitmapHelper.decodeBitmapFromData(data, MAX_WIDTH, MAX_HEIGHT);
			Matrix mtx = new Matrix();
			if (mirror) {
				// The front camera rotates by -90 degrees and is flipped horizontally below; the
				// back camera rotates by 90.
				mtx.postRotate(-90);
			}
			else {
				mtx.postRotate(90);
			}
			Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
			// createBitmap can return the source itself, so the source is recycled only when a new
			// bitmap came back.
			if (rotateBitmap != bitmap) {
				bitmap.recycle();
			}
			
			if (mirror) {
				BitmapHelper.flipH(rotateBitmap);
			}
			

			if (facyMode) {
				// Facy mode draws the current decoration into the photo and skips skin smoothing.
				drawFacyOnBitmap(rotateBitmap);
			}
			else if (beautyLevel > 0) {
				BeautyEditor.nativeInitPhoto(rotateBitmap);
				NativeFunc.procBeautySkin(0, 0, 30);
				BeautyEditor.nativeGetPhoto(rotateBitmap, 1);

				// The saved-photo filter is looked up with the level minus one; level 3 passes 2.
				TexFilter filter = TexHelper.getBeautyFilter(beautyLevel - 1);
				TexHelper.applyFilterOnImage(filter, rotateBitmap);
			}
			else {
				// Without a beauty level, smoothing still runs with strength 40; its mode is 0
				// when a lookup filter follows and 1 otherwise.
				int bMode = (filterIndex > 0 ? 0 : 1);
				BeautyEditor.nativeInitPhoto(rotateBitmap);
				NativeFunc.procBeautySkin(0, bMode, 40);
				BeautyEditor.nativeGetPhoto(rotateBitmap, 1);
			}

			// The same lookup filter as the preview is applied in every mode when a filter is
			// chosen.
			if (filterIndex > 0) {
				String filterName = filterNames.get(filterIndex);
				TexFilter filter = getLookupFilter(filterName);
				if (filter != null) {
					TexHelper.applyFilterOnImage(filter, rotateBitmap);
				}
			}

			BitmapHelper.saveBitmapJPG(rotateBitmap, imageName);

			rotateBitmap.recycle();
			rotateBitmap = null;
			System.gc();

			scanMediaFile(imageName, false);
			refreshGalleryIcon();
			result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Processing runs on a new thread so the UI thread is not blocked. The GL view switches to
	 * render-when-dirty, and the preview is resumed through cameraHelper with 1000.
	 */
	public void savePhotoAsync(final String path, final byte[] data, final boolean mirror) {
		Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		new Thread() {
			@Override
			public void run() {
				processAndSavePhoto(path, data, mirror);
			}
		}.start();

		cameraHelper.resumePreview(1000);
	}

	private Dialog helpDialog = null;
	/**
	 * Rows for flash and shutter mute appear only when the current camera supports them. The
	 * dialog sits at the top right, offset 5 dp across and 50 dp down.
	 */
	public void showHelpDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.camera_help_dialog);
		dialog.setCanceledOnTouchOutside(true);

		// Initiate all dialog items
		ViewGroup flashLayout = dialog.findViewById(R.id.vHelpFlash);
		if (cameraHelper.hasFlash()) {
			flashLayout.setVisibility(View.VISIBLE);
		}
		else {
			flashLayout.setVisibility(View.GONE);
		}

		ViewGroup soundLayout = dialog.findViewById(R.id.vHelpSound);
		if (cameraHelper.canMuteShutter()) {
			soundLayout.setVisibility(View.VISIBLE);
		}
		else {
			soundLayout.setVisibility(View.GONE);
		}
		
		ImageView filterHelpIcon = dialog.findViewById(R.id.ivHelpFilter);
		if (facyMode) {
			filterHelpIcon.setImageResource(R.drawable.ic_cam_effect);
		}
		else {
			filterHelpIcon.setImageResource(R.drawable.ic_cam_filter);
		}
		
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.x = AppUtil.dp2Px(5.0f);
		params.y = AppUtil.dp2Px(50.0f);
		dialog.show();
	}

	private ProgressDialog progressDialog = null;
}
