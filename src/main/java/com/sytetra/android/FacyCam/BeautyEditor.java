/*
 * Runs the photo-editing screen: a photo from the launching intent or the system picker is decoded
 * off the UI thread, shown in an MEditorView and copied row by row into NativeFunc pixel slot 0.
 * The three tab bars open one edit mode at a time: enterEditMode copies the photo into slot 1,
 * starts the native editor and loads that mode's asset items into the shared items list, whose
 * thumbnails forward taps to editorView.selectItem. exitEditMode ends the edit, restores slot 1 on
 * cancel and recycles the items. The modified flag, fileName and savedPath link editing to
 * saveOrShare, which writes a PNG, then shows options, shares or closes.
 */
package com.sytetra.android.FacyCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.cloud.FbMgr;
import com.sytetra.android.FacyCam.libapi.AdsMgr;
import com.sytetra.android.FacyCam.libapi.AppShare;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.BitmapHelper;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.ResMgr;
import com.sytetra.android.FacyCam.libapi.SysHelper;
import com.sytetra.android.FacyCam.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single activity holding the editor view, the tab and edit bars, the save overlay and the native
 * pixel bridge; most click handlers call showAds before doing their work.
 */
public class BeautyEditor extends Activity {
    /**
     * Set in onCreate to the activity being created and read by static helpers, AsyncTasks, Toasts
     * and dialogs as their Context, so it refers to the most recently created editor.
     */
    public static BeautyEditor instance = null;
    /**
     * Static, so it stays false for the rest of the process once the first loaded photo has gone
     * through detectFacesAndRetouch; later photos only get detectFacesAsync.
     */
    public static boolean firstLaunch = true;
    private ImageButton quickTabButton;
    private SeekBar valueSeekBar;
    private VSeekBar sliderBar;
    private TextView titleText, valueText, messageText;
    private ImageButton extraButton, extraButtonTwo;
    private ImageView autoRetouchIcon;
    public ViewGroup photoLayout;
    public ViewGroup mainLayout;
    public ViewGroup editLayout;
    public ViewGroup saveLayout;
    private ViewGroup mainBar, beautyBar, imageBar, decorBar;
    private ViewGroup editTopBar, helpBar, filterBar, stickerBar, topBar, itemsBar, itemsBox;

    /**
     * Read by the FbMgr login callback set in onResume: true shares the app message, false posts
     * savedPath with caption. Each sign-in button sets it just before calling FbMgr.signIn.
     */
    private boolean shareAfterSignIn = true;
    /**
     * Last caption typed on the save overlay; the login callback reuses it when posting after a
     * sign-in.
     */
    private String caption = "";
    /**
     * Full path of the last saved PNG, built in saveOrShare and used by the share buttons and the
     * login callback; cleared when the user picks a new photo.
     */
    public String savedPath = null;
    /**
     * Kept between saves so repeated saves overwrite one file; set to null by the reopen button so
     * the next save makes a new name.
     */
    public String fileName = null;
    /**
     * Number of faces from the last NativeFunc.facialDetect call; written from background threads
     * and read by cropFaceInto.
     */
    private int faceCount = 0;
    /**
     * Rectangle buffer filled by facialDetect; cropFaceInto reads entries 0 to 3 as one rectangle,
     * so the 20 entries fit five rectangles of four values.
     */
    private float[] faceRects = new float[20];
    private MEditorView editorView = null;
    /**
     * Items of the current edit mode, rebuilt by loadSubItems or loadFilterItems on a background
     * thread and emptied by exitEditMode; list positions match the thumbnail and filter list
     * positions, which lets clicks index into it.
     */
    private List<EditItem> items = new ArrayList<EditItem>();
    private GridView stickerGrid = null;
    private Button quickTitleButton = null;
    /**
     * Sticker file paths for the quick grid; the grid's click position indexes this list, so it
     * must match what was last handed to stickerAdapter.setItems.
     */
    private List<String> stickerPaths = new ArrayList<String>();
    private StickerAdapter stickerAdapter = null;
    /**
     * Colors fed to LightingColorFilter as the multiply value: colorOn marks a selected tab,
     * colorOff an idle icon or label, colorGray a dimmed extra button.
     */
    private final int colorOn = 0xFFF66382, colorOff = 0xFF868686, colorGray = Color.rgb(145, 145, 145);

    public boolean editing = false;
    /**
     * Id of the open edit mode (the ids match the titles set in enterEditMode), -1 when no mode is
     * open; toggleStickerPanel reads it to choose sticker folders.
     */
    public int editMode = -1;
    /**
     * Set by the Done button and by text or sticker loads, cleared by a successful save; back
     * handling uses it to choose between the save dialog and finishing.
     */
    private boolean modified = false;
    // activity request codes
    public final int photoRequest = 5001;
    /**
     * assetRequest results pass the returned FilePath to loadStickerImage, textRequest results go
     * to drawTextOverlay.
     */
    public final int assetRequest = 5002;
    public final int textRequest = 5003;
    public final int extraRequest = 5004;

    // =========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beauty_editor);

        // Must be set before initViews, which builds MEditorView and adapters with instance as
        // their Context.
        BeautyEditor.instance = this;

        // Views and listeners are built before the intent is read, because loadNewPhoto and the
        // picker result both touch editorView and the bars.
        initViews();
        AppUtil.changeAppBrightness(BeautyEditor.instance, 0.6f);
        // set activity argument to view
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // The Mode and PhotoFile extras are read from the launching intent; any other mode, or
            // none, falls through to the picker.
            String mode = (String) bundle.get("Mode");
            String filePath = (String) bundle.get("PhotoFile");
            if (mode != null && mode.equals("EXTERNAL")) {
                Uri photoUri = intent.getData();
                if (photoUri != null) {
                    // The string "EXTERNAL" goes in as filePath, but since photoUri is not null
                    // loadNewPhoto decodes from the Uri and only logs the string.
                    loadNewPhoto("EXTERNAL", photoUri);
                } else if (filePath != null) {
                    loadNewPhoto(filePath, null);
                } else {
                    // EXTERNAL mode with neither a Uri nor a file path still asks the user to pick
                    // a photo.
                    openImagePicker(photoRequest);
                }
            } else {
                openImagePicker(photoRequest);
            }
        } catch (Exception e) {
            // If the intent has no extras, bundle.get throws here, the catch logs it, and no photo
            // is loaded and no picker is opened.
            e.printStackTrace();
        }
    }

    // ======================================================

    public void initViews() {
        // main layout
        photoLayout = findViewById(R.id.photoLayout);
        mainLayout = findViewById(R.id.mainLayout);
        editLayout = findViewById(R.id.editLayout);
        saveLayout = findViewById(R.id.saveLayout);
        topBar = findViewById(R.id.vTopBar);
        mainBar = findViewById(R.id.vMainBar);
        beautyBar = findViewById(R.id.vBeautyBar);
        imageBar = findViewById(R.id.vImageBar);
        decorBar = findViewById(R.id.vDecorBar);
        // click-able editor view
        editorView = new MEditorView(instance);
        // Three star images handed to the editor view as its animation frames.
        Bitmap[] bitmaps = new Bitmap[3];
        bitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue);
        bitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_red);
        bitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow);
        editorView.setAnimBitmaps(bitmaps);
        editorView.setEtMode(0);
        // Both callbacks are left empty, so edit start and end from the view cause no
        // activity-side work.
        editorView.setListener(new EditorCore.Listener() {
            @Override
            public void onEditBegin() {
            }

            @Override
            public void onEditEnd() {
            }
        });
        // add editor view into layout
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The editor view fills photoLayout and draws the photo; it is created in code rather than
        // in the layout file.
        photoLayout.addView(editorView, layoutParam);
        // top-bar
        ViewGroup backButton = findViewById(R.id.vBack);
        // With unsaved changes the back button asks through showSaveDialog; otherwise it releases
        // the editor view before finishing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                if (modified) {
                    showSaveDialog();
                } else {
                    editorView.release();
                    finish();
                }
            }
        });

        ImageButton shareButton = findViewById(R.id.btShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // Mode 1 saves and then opens the system share chooser for savedPath.
                saveOrShare(1);
            }
        });

        ImageButton saveButton = findViewById(R.id.btSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // Mode 0 saves and then shows the save overlay with the folder and file name.
                saveOrShare(0);
            }
        });

        final Button compareButton = findViewById(R.id.btCompare);
        // Press-and-hold comparison: while the finger is down drawing is skipped and the bitmap is
        // filled from slot 0, the slot nativeInitPhoto wrote the loaded photo into; release
        // reloads slot 1. Returning true keeps receiving the UP event.
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_on);
                    editorView.setSkipDraw(true);
                    refreshNativePhoto(0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_off);
                    editorView.setSkipDraw(false);
                    refreshNativePhoto(1);
                }
                return true;
            }
        });
        // editor bars
        initEditViews();
        // initEditViews must run before these because it calls editorView.setHintView, and
        // initQuickBar must finish before toggleStickerPanel is used, since it creates stickerGrid
        // and stickerAdapter.
        initMainBar();
        initBeautyBar();
        initImageBar();
        initDecorBar();
        initSaveViews();
        // initialize quick bar
        initQuickBar();
    }

    // ============================================================

    public void initEditViews() {
        // Finds the edit-layout views and wires the compare, help, extra, value and Done/Cancel
        // controls that drive editorView while a mode is open.
        editTopBar = findViewById(R.id.vEtTopBar);
        titleText = findViewById(R.id.tvEtTitle);
        itemsBar = findViewById(R.id.vItemsBar);
        itemsBox = findViewById(R.id.vItemsBox);
        helpBar = findViewById(R.id.vEtHelp);
        filterBar = findViewById(R.id.vEtFilterBar);
        stickerBar = findViewById(R.id.vStickerBar);
        valueText = findViewById(R.id.tvShowVal);
        messageText = findViewById(R.id.tvShowMsg);

        ImageView hintView = findViewById(R.id.ivEtHint);
        // The editor view keeps this ImageView to show hints during editing.
        editorView.setHintView(hintView);

        final Button compareButton = findViewById(R.id.btEtCompare);
        // Same hold-to-compare as the main compare button, but release reloads slot 2 instead of
        // slot 1.
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_on);
                    editorView.setSkipDraw(true);
                    refreshNativePhoto(0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_off);
                    editorView.setSkipDraw(false);
                    refreshNativePhoto(2);
                }
                return true;
            }
        });

        helpBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAds();
                editorView.showHelp();
            }
        });

        extraButton = findViewById(R.id.btEtExtra);
        // The 1 and 2 passed to onExtraButton match the type numbers setExtraButtonState uses,
        // where 1 is extraButton and 2 is extraButtonTwo.
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAds();
                editorView.onExtraButton(1);
            }
        });

        extraButtonTwo = findViewById(R.id.btEtExtra2);
        extraButtonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAds();
                editorView.onExtraButton(2);
            }
        });
        // Both extra buttons start with the idle tint; loadSubItems shows and restyles them only
        // for modes that use them.
        extraButton.setColorFilter(new LightingColorFilter(colorOff, 1));
        extraButtonTwo.setColorFilter(new LightingColorFilter(colorOff, 1));

        // single value seek-bar
        valueSeekBar = findViewById(R.id.sbMiVal);
        // Dragging shows the number and previews through onValueChanged; lifting the finger hides
        // it and commits the last progress through onValueCommitted.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                valueText.setVisibility(View.GONE);
                editorView.onValueCommitted(value);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps programmatic setProgress calls from setSeekProgress or
                // loadSubItems from triggering a preview.
                if (fromUser) {
                    valueText.setText("" + progress);
                    valueText.setVisibility(View.VISIBLE);
                    editorView.onValueChanged(progress);
                }
            }
        });
        // multi values seek-bar
        sliderBar = findViewById(R.id.sbRiVal);
        // Same preview and commit split as the single seek bar, driven by VSeekBar callbacks.
        sliderBar.setListener(new VSeekBar.OnProgressListener() {
            @Override
            public void onProgressReleased(int progress) {
                valueText.setVisibility(View.GONE);
                editorView.onValueCommitted(progress);
            }

            @Override
            public void onProgressChanged(int progress) {
                valueText.setText("" + progress);
                valueText.setVisibility(View.VISIBLE);
                editorView.onValueChanged(progress);
            }
        });
        // cancel edit mode, revert to main layout
        ImageButton cancelButton = findViewById(R.id.btEtCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // false discards the edit: exitEditMode reloads the photo from slot 1.
                exitEditMode(false);
            }
        });

        ImageButton doneButton = findViewById(R.id.btEtDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // modified is set only after exitEditMode(true) has committed the edit.
                exitEditMode(true);
                modified = true;
                Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ==========================================================

    public void initMainBar() {
        // Edit bar
        final ImageView editIcon = findViewById(R.id.ivMbEdit);
        final TextView editLabel = findViewById(R.id.tvMbEdit);
        // Tag chain bar → icon → label lets any handler recolor the previously open bar's icon and
        // label from mainBar's tag alone, without knowing which bar it was.
        imageBar.setTag(editIcon);
        editIcon.setTag(editLabel);
        // Retouch bar
        final ImageView beautyIcon = findViewById(R.id.ivMbBeauty);
        final TextView beautyLabel = findViewById(R.id.tvMbBeauty);
        beautyBar.setTag(beautyIcon);
        beautyIcon.setTag(beautyLabel);
        // Decor bar
        final ImageView decorIcon = findViewById(R.id.ivMbDecor);
        final TextView decorLabel = findViewById(R.id.tvMbDecor);
        decorBar.setTag(decorIcon);
        decorIcon.setTag(decorLabel);
        // button clicks
        findViewById(R.id.vMbEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAds();
                // mainBar's tag holds whichever of the three bars is open, or null when none is.
                ViewGroup hotBar = (ViewGroup) mainBar.getTag();
                // Tapping the already-open tab closes it and clears the tag, so at most one bar is
                // visible at a time.
                if (hotBar == imageBar) {
                    imageBar.setVisibility(View.GONE);
                    editIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
                    editLabel.setTextColor(colorOff);
                    mainBar.setTag(null);
                    AnimLib.flyOut(hotBar, 500L, AnimLib.Direction.BOTTOM);
                } else {
                    // Another bar is open: it is hidden and its icon and label are dimmed through
                    // the tag chain before this bar opens.
                    if (hotBar != null) {
                        hotBar.setVisibility(View.GONE);
                        ImageView hotIcon = (ImageView) hotBar.getTag();
                        hotIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
                        TextView hotLabel = (TextView) hotIcon.getTag();
                        hotLabel.setTextColor(colorOff);
                        AnimLib.flyOut(hotBar, 500L, AnimLib.Direction.BOTTOM);
                    }
                    imageBar.setVisibility(View.VISIBLE);
                    editIcon.setColorFilter(new LightingColorFilter(colorOn, 1));
                    editLabel.setTextColor(colorOn);
                    // Recording the open bar here is what later clicks, the reopen button and
                    // loadNewPhoto rely on.
                    mainBar.setTag(imageBar);
                    AnimLib.flyIn(imageBar, 500L, AnimLib.Direction.BOTTOM);
                }
            }
        });
        // Same open, switch or close logic as the Edit tab, for the beauty bar.
        findViewById(R.id.vMbBeauty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAds();
                ViewGroup hotBar = (ViewGroup) mainBar.getTag();
                if (hotBar == beautyBar) {
                    beautyBar.setVisibility(View.GONE);
                    beautyIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
                    beautyLabel.setTextColor(colorOff);
                    mainBar.setTag(null);
                    AnimLib.flyOut(hotBar, 500L, AnimLib.Direction.BOTTOM);
                } else {
                    if (hotBar != null) {
                        hotBar.setVisibility(View.GONE);
                        ImageView hotIcon = (ImageView) hotBar.getTag();
                        hotIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
                        TextView hotLabel = (TextView) hotIcon.getTag();
                        hotLabel.setTextColor(colorOff);
                        AnimLib.flyOut(hotBar, 500L, AnimLib.Direction.BOTTOM);
                    }
                    beautyBar.setVisibility(View.VISIBLE);
                    beautyIcon.setColorFilter(new LightingColorFilter(colorOn, 1));
                    beautyLabel.setTextColor(colorOn);
                    mainBar.setTag(beautyBar);
                    AnimLib.flyIn(beautyBar, 500L, AnimLib.Direction.BOTTOM);
                }
            }
        });
        // Same open, switch or close logic for the decor bar.
        findViewById(R.id.vMbDecor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAds();
                ViewGroup hotBar = (ViewGroup) mainBar.getTag();
                if (hotBar == decorBar) {
                    decorBar.setVisibility(View.GONE);
                    decorIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
                    decorLabel.setTextColor(colorOff);
                    mainBar.setTag(null);
                    AnimLib.flyOut(hotBar, 500L, AnimLib.Direction.BOTTOM);
                } else {
                    if (hotBar != null) {
                        hotBar.setVisibility(View.GONE);
                        ImageView hotIcon = (ImageView) hotBar.getTag();
                        hotIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
                        TextView hotLabel = (TextView) hotIcon.getTag();
                        hotLabel.setTextColor(colorOff);
                        AnimLib.flyOut(hotBar, 500L, AnimLib.Direction.BOTTOM);
                    }
                    decorBar.setVisibility(View.VISIBLE);
                    decorIcon.setColorFilter(new LightingColorFilter(colorOn, 1));
                    decorLabel.setTextColor(colorOn);
                    mainBar.setTag(decorBar);
                    AnimLib.flyIn(decorBar, 500L, AnimLib.Direction.BOTTOM);
                }
            }
        });
        // all tabs start unselected
        editIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
        // Labels keep their layout colors; only the icons are dimmed at start.
        beautyIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
        decorIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
    }

    // ===========================================================

    public void initSaveViews() {
        // Back edit main view
        ImageButton btBack = findViewById(R.id.btSvBack);
        // Only hides the overlay; fileName is kept, so a later save overwrites the same file.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                saveLayout.setVisibility(View.GONE);
            }
        });
        // Open image again
        ImageButton btBeauty = findViewById(R.id.btSvBeauty);
        btBeauty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // Clearing both names makes the next save create a new timestamped file for the
                // new photo.
                fileName = null;
                savedPath = null;
                saveLayout.setVisibility(View.GONE);
                // Closes any open tab bar through the tag chain, so the next photo starts with no
                // tab selected.
                ViewGroup hotBar = (ViewGroup) mainBar.getTag();
                if (hotBar != null) {
                    hotBar.setVisibility(View.GONE);
                    ImageView hotIcon = (ImageView) hotBar.getTag();
                    hotIcon.setColorFilter(new LightingColorFilter(colorOff, 1));
                    TextView hotLabel = (TextView) hotIcon.getTag();
                    hotLabel.setTextColor(colorOff);
                }
                mainBar.setTag(null);
                editorView.release();
                // The picked photo comes back through onActivityResult under photoRequest; a
                // cancelled pick finishes the activity.
                openImagePicker(photoRequest);
            }
        });
        // Finish app
        ImageButton btHome = findViewById(R.id.btSvHome);
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                editorView.release();
                finish();
            }
        });
        // Caption comments
        final EditText comment = findViewById(R.id.etSvComment);
        // The field is filled from caption once, when the views are built.
        comment.setText(caption);
        // Facebook button
        Button btFacebook = findViewById(R.id.btSvFacebook);
        btFacebook.setVisibility(View.VISIBLE);
        btFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network connection nothing is posted and only a Toast is shown.
                if (!AppUtil.hasInternet()) {
                    Toast.makeText(BeautyEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    caption = comment.getText().toString();
                    // An empty caption is replaced by the app_share_msg string resource.
                    if (caption.length() <= 0)
                        caption = AppUtil.getStringRS(R.string.app_share_msg);
                    // Signed in posts at once; otherwise the post happens in the login callback
                    // registered in onResume.
                    if (FbMgr.isSignedIn()) {
                        FbMgr.postPhotoToWall(savedPath, caption);
                    } else {
                        // false makes onLoginSuccess post savedPath with caption instead of sharing
                        // the app.
                        shareAfterSignIn = false;
                        FbMgr.signIn();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Google button
        Button btGPlus = findViewById(R.id.btSvGPlus);
        btGPlus.setVisibility(View.GONE);
        // Instagram button
        Button btInsta = findViewById(R.id.btSvInsta);
        btInsta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Instagram and More share the last savedPath; they are reached from the save
                // overlay, shown after a save.
                SysHelper.shareToInstagram(instance, savedPath);
            }
        });
        // Share more
        Button btMore = findViewById(R.id.btSvShmore);
        btMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysHelper.sharePhotoChooser(instance, savedPath);
            }
        });
    }

    // ==========================================================

    public void initBeautyBar() {
        autoRetouchIcon = findViewById(R.id.ivBbAutoRet);
        findViewById(R.id.vBbAutoRet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // Stage -1 matches no item index, so populateItemViews preselects nothing for
                // these modes.
                enterEditMode(20, -1);
            }
        });
        int dimColor = Color.parseColor("#787878");
        // The auto-retouch icon is tinted with a fixed gray instead of the tab colors.
        autoRetouchIcon.setColorFilter(new LightingColorFilter(dimColor, 1));

        findViewById(R.id.vBbSmooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(21, -1);
            }
        });
        findViewById(R.id.vBbFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // Modes 60 and 61 go through loadFilterItems, which builds an HListView filter
                // strip instead of the itemsBox thumbnails.
                enterEditMode(60, 0);
            }
        });
        findViewById(R.id.vBbVintage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(61, 0);
            }
        });
        findViewById(R.id.vBbWhiten).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(22, -1);
            }
        });
        findViewById(R.id.vBbReshape).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(23, -1);
            }
        });
        findViewById(R.id.vBbSlim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(24, -1);
            }
        });
        findViewById(R.id.vBbBlemish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(25, -1);
            }
        });

        View tallerButton = findViewById(R.id.vBbTaller);
        tallerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // The lock is checked at click time, so unlockFeature takes effect at once; a
                // locked feature opens the share dialog instead of mode 26.
                if (AppShare.isFeaLock(AppShare.bestieIndex)) {
                    showShareDialog();
                } else {
                    enterEditMode(26, -1);
                }
            }
        });
        // The button look is set from the lock state at build time and changed by unlockFeature.
        if (AppShare.isFeaLock(AppShare.bestieIndex)) {
            tallerButton.setBackgroundResource(R.drawable.btn_lock_state);
        } else {
            tallerButton.setBackgroundResource(R.drawable.btn_tool_state);
        }
    }

    // ===========================================================

    public void initImageBar() {
        findViewById(R.id.vImCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // Stage 1 preselects the second item, since populateItemViews highlights the item
                // whose index equals showStage.
                enterEditMode(1, 1);
            }
        });
        findViewById(R.id.vImRotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(2, -1);
            }
        });
        findViewById(R.id.vImAdjust).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(3, -1);
            }
        });
        findViewById(R.id.vImExposure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(4, -1);
            }
        });
        findViewById(R.id.vImFocus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // Stage 0 preselects the first item.
                enterEditMode(5, 0);
            }
        });
        findViewById(R.id.vImSplash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(7, -1);
            }
        });
        findViewById(R.id.vImWhiten).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(8, -1);
            }
        });
        findViewById(R.id.vImBlur).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(9, -1);
            }
        });
    }

    // ===============================================

    public void initDecorBar() {
        findViewById(R.id.vDcFacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                // For modes 45 and 40 stage 0 also makes loadSubItems open sticker panel 0.
                enterEditMode(45, 0);
            }
        });
        findViewById(R.id.vDcFrame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(42, -1);
            }
        });
        findViewById(R.id.vDcFlare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(43, -1);
            }
        });
        findViewById(R.id.vDcSticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
                enterEditMode(40, 0);
            }
        });
        findViewById(R.id.vDcText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
            }
        });
        findViewById(R.id.vDcDraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
            }
        });
    }

    // =============================================================

    public void detectFacesAndRetouch(final Bitmap image) {
        // Auto-retouches the first loaded photo: face detection and the retouch run in the
        // background between onStartEditor(20) and onEndEditor(1), the same pairing enterEditMode
        // and exitEditMode use for mode 20.
        Log.d("BeautyEditor", "# doBeautyFirstLaunch... ");
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading indicator covers the whole background run and is hidden in
                // onPostExecute.
                AppUtil.showLoading(instance);
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                Integer result = 0;
                try {
                    // Fills faceRects and faceCount, shared with cropFaceInto and the editor view.
                    faceCount = NativeFunc.facialDetect(faceRects, 5);
                    NativeFunc.onStartEditor(20);
                    // Works on the Java bitmap passed in, which is the same object just given to
                    // editorView.setPhoto.
                    ImageProc.nativeAutoRetouch(image, 2, 30);
                    NativeFunc.onEndEditor(1);
                    result = faceCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stays 0 if detection or retouch throws, which leads to setFaces(0, null).
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // A positive count passes the rectangles on; zero or failure passes null so the
                // view has no stale faces.
                if (result > 0) {
                    editorView.setFaces(faceCount, faceRects);
                } else {
                    editorView.setFaces(0, null);
                }
                // if done, show the result to screen
                editorView.showEffect(20);
                // Redraws the main layout so the retouched photo shows.
                mainLayout.invalidate();
            }
        };
        asyncTask.execute();
    }

    // ===========================================================

    public void refreshNativePhoto(final int mode) {
        // Posts to the UI thread, so it may be called from any thread; the bitmap is overwritten
        // from the given native slot and then redrawn.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    nativeGetPhoto(editorView.photo, mode);
                    editorView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ===========================================

    public void unlockFeature() {
        // Records the feature as shared in AppShare and switches the taller button to its normal
        // look; it is called from the rate button and from a successful unlock callback.
        try {
            AppShare.setShared(AppShare.bestieIndex);
            View tallerButton = findViewById(R.id.vBbTaller);
            tallerButton.setBackgroundResource(R.drawable.btn_tool_state);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // =======================================================

    public void setSeekVisible(int type, boolean show) {
        // 0 for valueSeek, 1 for sliderSeek
        if (type == 0) {
            // Type 0 is the horizontal value seek bar; any other type is the vertical slider.
            valueSeekBar.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            sliderBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the current value from the bar picked by type, with the same 0-or-other rule.
     */
    public int getSeekValue(int type) {
        int value = 0;
        if (type == 0) {
            value = valueSeekBar.getProgress();
        } else {
            value = sliderBar.getProgress();
        }
        return value;
    }

    /**
     * Setting a value also makes that bar visible, so modes show a bar by setting its start value.
     */
    public void setSeekProgress(int type, int value) {
        try {
            if (type == 0) {
                valueSeekBar.setProgress(value);
                valueSeekBar.setVisibility(View.VISIBLE);
            } else {
                sliderBar.setNewProgress(value);
                sliderBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setExtraButtonState(int type, boolean visible) {
        try {
            // Type 1 picks extraButton; any other type picks extraButtonTwo.
            ImageButton activeBtn = (type == 1) ? extraButton : extraButtonTwo;
            // true gives the idle tint with a clickable-looking background, false the gray tint
            // with the plain icon background.
            if (visible) {
                activeBtn.setColorFilter(new LightingColorFilter(colorOff, 1));
                activeBtn.setBackgroundResource(R.drawable.btn_light_state);
            } else {
                activeBtn.setColorFilter(new LightingColorFilter(colorGray, 1));
                activeBtn.setBackgroundResource(R.drawable.btn_icon_state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =================================================

    public void showMessage(String message) {
        // The text is replaced and then faded out by AnimLib over 1200.
        messageText.setText(message);
        AnimLib.fadeOut(messageText, 1200);
    }

    // =================================================

    public void openImagePicker(int requestCode) {
        // On KitKat and newer ACTION_OPEN_DOCUMENT limited to openable images is used, otherwise
        // ACTION_PICK on external images; both answer through onActivityResult with requestCode.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===============================================

    public void cropFaceInto(Bitmap thumbnail) {
        // Paints part of editorView.photo into thumbnail. This runs from the loaders' background
        // threads. thumbnail must be mutable for the Canvas, and any failure is caught.
        try {
            // draw the face only where the thumbnail is opaque
            Canvas canvas = new Canvas(thumbnail);
            // SRC_IN keeps the thumbnail's alpha and replaces its colors with the photo, so the
            // face shows only inside the thumbnail's opaque shape.
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // calculate face rect
            int size = Math.min(editorView.photo.getWidth(), editorView.photo.getHeight());
            // Without faces the source is the top-left square of the photo: a 1280×960 photo gives
            // (0,0,960,960).
            Rect srect = new Rect(0, 0, size, size);
            if (faceCount > 0) {
                // With a face the first rectangle is widened by a third of its width on each side:
                // faceRects {100,120,400,450} gives size 100 and source (0,20,500,550).
                size = (int) (faceRects[2] - (int) faceRects[0]) / 3;
                srect.set((int) faceRects[0] - size, (int) faceRects[1] - size, (int) faceRects[2] + size,
                        size + (int) faceRects[3]);
            }
            // draw cropped-face bitmap
            final Rect drect = new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
            // The source region is scaled to fill the whole thumbnail.
            canvas.drawBitmap(editorView.photo, srect, drect, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===================================================

    public void loadFilterItems(final int editType, final int showStage) {
        // load current effect items in background
        Log.d("BeautyEditor", "# doInitFilterItems... ");
        // Rebuilds items and a label list for filter modes in the background, then wires an
        // HListView with a FilterAdapter on the UI thread and starts the edit.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            // labels belongs to this task only: filled in the background and read in
            // onPostExecute.
            List<String> labels = new ArrayList<String>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clears thumbnails from a previous mode and shows the help bar before the loader
                // starts.
                itemsBox.removeAllViews();
                helpBar.setVisibility(View.VISIBLE);
                AppUtil.showLoading(instance);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // recycle all item thumbnail
                    for (int i = 0; i < items.size(); i++) {
                        EditItem item = items.get(i);
                        if (item.thumbnail != null)
                            item.thumbnail.recycle();
                        item.thumbnail = null;
                    }
                    // Old thumbnails are recycled before the list is cleared, so their bitmaps are
                    // released even though nothing else refers to them.
                    items.clear();

                    List<String> filePaths = new ArrayList<String>();
                    // Only 60, 61 and 62 have folders here; another type leaves the list empty.
                    if (editType == 60) {
                        ResMgr.getFolderFiles("texfilter_beauty1_ics", filePaths);
                    } else if (editType == 61) {
                        ResMgr.getFolderFiles("texfilter_beauty2_ics", filePaths);
                    } else if (editType == 62) {
                        ResMgr.getFolderFiles("texfilter_insta_ics", filePaths);
                    }
                    // copy each image file into item-structure
                    EditItem item;
                    String path, label;
                    for (int i = 0; i < filePaths.size(); i++) {
                        path = filePaths.get(i);
                        item = new EditItem();
                        item.index = i;
                        item.path = path;
                        // Thumbnails are decoded with 1 as the second ResMgr.getBitmapPath
                        // argument.
                        item.thumbnail = ResMgr.getBitmapPath(path, 1);
                        // Only the first item of a filter mode gets the user's face painted into
                        // it by cropFaceInto.
                        if (i == 0 && MEditorView.isModeFilter(editType))
                            cropFaceInto(item.thumbnail);
                        int pos = path.lastIndexOf('/');
                        // Label is the file name without folder and extension, and a two-character
                        // prefix with a dash is dropped: "texfilter_beauty1_ics/03-Rosy.png" gives
                        // "Rosy". A name starting with a dot keeps its extension because pos must
                        // be above 0.
                        label = path.substring(pos + 1);
                        pos = label.lastIndexOf('.');
                        item.label = (pos > 0) ? label.substring(0, pos) : label;
                        if (item.label.length() > 2 && item.label.charAt(2) == '-')
                            item.label = item.label.substring(3);
                        items.add(item);
                        labels.add(item.label);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // passing assets-labels to filter list view
                HListView filterList = findViewById(R.id.lvFilters);
                // Modes other than 60 use the beauty2 prefix, so 62, if ever routed here, would
                // get the beauty2 prefix.
                final FilterAdapter adapter = new FilterAdapter(BeautyEditor.instance, labels, 0);
                if (editType == 60) {
                    adapter.setPrefix("texfilter_beauty1_ics");
                } else {
                    adapter.setPrefix("texfilter_beauty2_ics");
                }
                // The adapter receives the current photo as its overlay image.
                adapter.setOverlay(editorView.photo);
                filterList.setAdapter(adapter);
                // add on-item-click-listener
                filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                        adapter.select(pos, view);
                        // pos indexes items directly, which works because labels and items were
                        // filled in the same order.
                        editorView.selectItem(items.get(pos));
                    }
                });

                filterBar.setVisibility(View.VISIBLE);
                // startEdit runs only after the list exists, so the editor's first render sees the
                // loaded items.
                editorView.startEdit(editType, showStage);
            }
        };
        asyncTask.execute();
    }

    // ============================================

    public void loadSubItems(final int editType, final int showStage) {
        // load current effect items in background
        Log.d("BeautyEditor", "# doInitSubItems... ");
        // Loads the items of every non-filter mode in the background, then builds their thumbnails
        // in itemsBox, sets the mode's seek bar and extra buttons, and starts the edit.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                itemsBox.removeAllViews();
                // The value seek bar stays hidden until a mode below shows it by setting a start
                // value.
                valueSeekBar.setVisibility(View.GONE);
                AppUtil.showLoading(instance);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // zoom is the second ResMgr.getBitmapPath argument; frames (42) and flares (43)
                // keep 8 and set naked, while most listed modes use 1.
                int zoom = 8;
                boolean naked = false;
                try {
                    // recycle all item thumbnail
                    for (int i = 0; i < items.size(); i++) {
                        EditItem item = items.get(i);
                        if (item.thumbnail != null)
                            item.thumbnail.recycle();
                        item.thumbnail = null;
                    }
                    items.clear();

                    List<String> filePaths = new ArrayList<String>();
                    if (editType == 20) {
                        ResMgr.getFolderFiles("beauty_retouch_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 21 || editType == 22 || editType == 24 || editType == 23
                            || editType == 25 || editType == 26 || editType == 4 || editType == 8
                            || editType == 9 || editType == 7) {
                        // These ten tool modes share one folder of help images as their items.
                        ResMgr.getFolderFiles("beauty_help_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 1) {
                        ResMgr.getFolderFiles("image_crop_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 2) {
                        ResMgr.getFolderFiles("image_rotate_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 3) {
                        ResMgr.getFolderFiles("image_adjust_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 5) {
                        ResMgr.getFolderFiles("image_focus_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 60) {
                        ResMgr.getFolderFiles("texfilter_beauty1_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 61) {
                        ResMgr.getFolderFiles("texfilter_beauty2_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 62) {
                        ResMgr.getFolderFiles("texfilter_insta_ics", filePaths);
                        zoom = 1;
                    } else if (editType == 40) {
                        ResMgr.getFolderFiles("decor_stickers", filePaths);
                        zoom = 1;
                    } else if (editType == 45) {
                        ResMgr.getFolderFiles("decor_facy", filePaths);
                        zoom = 1;
                    } else if (editType == 42) {
                        ResMgr.getFolderFiles("decor_frames", filePaths);
                        naked = true;
                    } else if (editType == 43) {
                        ResMgr.getFolderFiles("decor_scenes", filePaths);
                        naked = true;
                    } else {
                        // An unlisted mode loads no folder, so the item list stays empty and no
                        // thumbnails are built.
                        zoom = 2;
                    }
                    // copy each image file into item-structure
                    EditItem item;
                    String path, label;
                    for (int i = 0; i < filePaths.size(); i++) {
                        path = filePaths.get(i);
                        item = new EditItem();
                        item.index = i;
                        item.path = path;
                        // With naked set the first item is decoded with 1 and the rest with 8:
                        // frame items 0,1,2 get 1,8,8.
                        item.thumbnail = ResMgr.getBitmapPath(path, (i == 0 && naked) ? 1 : zoom);
                        // Filter modes and auto retouch (20) get the face crop on their first
                        // thumbnail.
                        if (i == 0 && (MEditorView.isModeFilter(editType) || editType == 20)) {
                            cropFaceInto(item.thumbnail);
                        }
                        int pos = path.lastIndexOf('/');
                        label = path.substring(pos + 1);
                        pos = label.lastIndexOf('.');
                        item.label = (pos > 0) ? label.substring(0, pos) : label;
                        if (item.label.length() > 2 && item.label.charAt(2) == '-')
                            item.label = item.label.substring(3);
                        items.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();

                // With no items no views are built, but the seek defaults and startEdit below
                // still run.
                if (items.size() > 0) {
                    populateItemViews(editType, showStage);
                }
                // more doTweaks
                valueSeekBar.setProgress(50);
                // valueSeekBar was just set to 50 for all modes; these five then start at 2 and
                // show the bar.
                if (editType == 21 || editType == 22 || editType == 23 || editType == 26 || editType == 4) {
                    setSeekProgress(0, 2);
                } else if (editType == 24) {
                    // Slimming (24) shows the undo icon on extraButton, dimmed by
                    // setExtraButtonState(1, false).
                    extraButton.setVisibility(View.VISIBLE);
                    extraButton.setImageResource(R.drawable.ic_extra_undo);
                    setExtraButtonState(1, false);
                } else if (editType == 25) {
                    // Blemish (25) starts the bar at 60 and puts a dimmed undo icon on
                    // extraButtonTwo.
                    setSeekProgress(0, 60);
                    extraButtonTwo.setVisibility(View.VISIBLE);
                    extraButtonTwo.setImageResource(R.drawable.ic_extra_undo);
                    setExtraButtonState(2, false);
                } else if (editType == 5 || editType == 7) {
                    // Focus (5) and splash (7) start at 50 and show the swap icon on
                    // extraButtonTwo in the idle look.
                    setSeekProgress(0, 50);
                    extraButtonTwo.setVisibility(View.VISIBLE);
                    extraButtonTwo.setImageResource(R.drawable.ic_extra_swap);
                    setExtraButtonState(2, true);
                } else if (editType == 8 || editType == 9 || editType == 43) {
                    setSeekProgress(0, 50);
                } else if (editType == 40 || editType == 45) {
                    // For modes 40 and 45 the sticker panel of the given stage is loaded;
                    // populateItemViews has already started panel 0 for these modes.
                    if (showStage >= 0)
                        toggleStickerPanel(showStage);
                }
                // render first or preserve showing state
                editorView.startEdit(editType, showStage);
            }
        };
        asyncTask.execute();
    }

    // ==============================================

    public void populateItemViews(int editType, int showStage) {
        // Builds one vertical thumbnail-plus-label layout per item into itemsBox; item sizes,
        // label display and highlighting depend on editType, and clicks forward the item to
        // editorView.selectItem.
        try {
            // Default items are as wide as their content, 55dp tall with 35dp thumbnails; auto
            // retouch (20) gets 62dp and 42dp.
            int itemWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            int itemHeight = AppUtil.dp2Px(55);
            int thumbSize = AppUtil.dp2Px(35);
            boolean showTitle = true, noSelect = false;
            if (editType == 20) {
                itemHeight = AppUtil.dp2Px(62);
                thumbSize = AppUtil.dp2Px(42);
            } else if (editType == 42 || editType == 43) {
                itemWidth = AppUtil.dp2Px(55);
                showTitle = false;
                thumbSize = AppUtil.dp2Px(45);
            }
            // tool modes whose items keep no selection highlight
            if (editType == 2 || editType == 4 || editType == 7 || editType == 8 || editType == 9
                    || editType == 21 || editType == 22 || editType == 24 || editType == 23 || editType == 25
                    || editType == 26) {
                // Tool modes act on each tap without a kept selection, so their items get a
                // pressed-state background instead of the selected frame.
                noSelect = true;
            }
            // space between thumbnail and label
            int padding = AppUtil.dp2Px(10);
            // option item layout parameters
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            // build one view per item
            for (int i = 0; i < items.size(); i++) {
                final EditItem item = items.get(i);

                LinearLayout layout = new LinearLayout(BeautyEditor.instance);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(itemParams);
                layout.setPadding(padding, 0, padding, 0);

                // noSelect and the layout are copied into finals so the click listener can use
                // them.
                layout.setClickable(true);
                if (noSelect)
                    layout.setBackgroundResource(R.drawable.btn_light_state);
                final boolean noHighlight = noSelect;
                final LinearLayout trackLayout = layout;
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAds();
                        try {
                            if (!noHighlight) {
                                // itemsBox's tag holds the highlighted layout; tapping it again
                                // returns early without calling selectItem.
                                ViewGroup selectedLayout = (ViewGroup) itemsBox.getTag();
                                if (selectedLayout != null) {
                                    // item already selected
                                    if (selectedLayout == trackLayout) {
                                        return;
                                    }
                                    // reset last selection
                                    selectedLayout.setBackgroundDrawable(null);
                                    itemsBox.setTag(null);
                                }
                                if (selectedLayout != trackLayout) {
                                    itemsBox.setTag(trackLayout);
                                    trackLayout.setBackgroundResource(R.drawable.icon_selected);
                                }
                            }
                            // perform item selection event
                            editorView.selectItem(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // The item whose index equals showStage starts highlighted; a stage of -1
                // highlights none.
                if (showStage == i) {
                    layout.setBackgroundResource(R.drawable.icon_selected);
                    itemsBox.setTag(layout);
                }
                // check first item for default selected
                if (editType == 45 && i == 0) {
                    // For Facy (45) and sticker (40) modes the first item is always highlighted
                    // and opens panel 0, whatever showStage is.
                    layout.setBackgroundResource(R.drawable.icon_selected);
                    itemsBox.setTag(layout);
                    toggleStickerPanel(0);
                } else if (editType == 40 && i == 0) {
                    layout.setBackgroundResource(R.drawable.icon_selected);
                    itemsBox.setTag(layout);
                    toggleStickerPanel(0);
                }
                // icon thumbnail layout parameters
                LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                // icon thumbnail
                ImageView icon = new ImageView(BeautyEditor.instance);
                icon.setLayoutParams(thumbParams);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Frame thumbnails after the first get the decor_bg backdrop; other thumbnails get
                // 2dp padding instead.
                if (i > 0 && editType == 42) {
                    icon.setBackgroundResource(R.drawable.decor_bg);
                } else {
                    int iconPadding = AppUtil.dp2Px(2);
                    icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                }
                // A thumbnail that failed to decode leaves an empty icon but keeps the item
                // clickable.
                if (item.thumbnail != null) {
                    icon.setImageBitmap(item.thumbnail);
                }
                layout.addView(icon);
                // show item label help
                if (showTitle) {
                    // icon-thumbnail text layout
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // icon-thumbnail text view
                    TextView text = new TextView(BeautyEditor.instance);
                    text.setLayoutParams(textParams);
                    // Labels are limited to one line at 11sp in the idle color.
                    text.setMaxLines(1);
                    text.setTextColor(colorOff);
                    text.setTextSize(11);
                    text.setText(item.label);
                    layout.addView(text);
                }

                // add option item layout
                itemsBox.addView(layout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =============================================

    public void initQuickBar() {
        // Wires the sticker panel: the title button opens the grid, the tab button toggles it, and
        // grid taps add the chosen sticker to the photo.
        try {
            quickTitleButton = findViewById(R.id.btQckTitle);
            quickTitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAds();
                    // The title only opens the grid, and the tab icon switches to its hide form.
                    stickerGrid.setVisibility(View.VISIBLE);
                    quickTabButton.setImageResource(R.drawable.btn_hidetab);
                }
            });

            quickTabButton = findViewById(R.id.btQckTab);
            quickTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAds();
                    // The tab button flips the grid and sets the matching arrow icon.
                    if (stickerGrid.getVisibility() == View.VISIBLE) {
                        stickerGrid.setVisibility(View.GONE);
                        quickTabButton.setImageResource(R.drawable.btn_hidetab_up);
                    } else {
                        stickerGrid.setVisibility(View.VISIBLE);
                        quickTabButton.setImageResource(R.drawable.btn_hidetab);
                    }
                }
            });

            stickerAdapter = new StickerAdapter(BeautyEditor.instance);
            stickerGrid = findViewById(R.id.vQckGrid);
            stickerGrid.setAdapter(stickerAdapter);
            stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    showAds();
                    try {
                        // position indexes stickerPaths, which toggleStickerPanel fills before it
                        // calls setItems with the same list.
                        String path = stickerPaths.get(position);
                        Log.d("BeautyEditor", "Item path: " + path);
                        editorView.addSticker(path);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            ViewGroup.LayoutParams gvParams = stickerGrid.getLayoutParams();
            gvParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The grid is sized to two adapter rows plus 10dp, so with 80px items it is 160px plus
            // the 10dp margin.
            gvParams.height = stickerAdapter.getItemHeight() * 2 + AppUtil.dp2Px(10);
            stickerGrid.setLayoutParams(gvParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==============================================

    public void toggleStickerPanel(final int panel) {
        // Panel -1 only shows or hides the sticker bar with the current grid contents; any other
        // panel reloads the grid from asset folders in the background.
        if (panel == -1) {
            if (stickerBar.getVisibility() == View.VISIBLE) {
                stickerBar.setVisibility(View.GONE);
                AnimLib.flyOut(stickerBar, 500L, AnimLib.Direction.BOTTOM);
            } else {
                stickerGrid.setVisibility(View.VISIBLE);
                stickerBar.setVisibility(View.VISIBLE);
                AnimLib.flyIn(stickerBar, 500L, AnimLib.Direction.BOTTOM);
            }
        } else {
            // load current effect items in background
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    AppUtil.showLoading(instance);
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // The shared path list is cleared first, so a panel number with no
                        // matching case leaves the grid empty.
                        stickerPaths.clear();
                        // reset old values and remove all views
                        if (editMode == 40) {
                            // The folder depends on editMode, so the edit mode must be set before
                            // a panel is loaded.
                            switch (panel) {
                                case 0:
                                    ResMgr.getFolderFiles("sticker_lovely", stickerPaths);
                                    break;
                                case 1:
                                    ResMgr.getFolderFiles("sticker_emoji", stickerPaths);
                                    break;
                                case 2:
                                    ResMgr.getFolderFiles("sticker_funny", stickerPaths);
                                    break;
                                case 3:
                                    // Case 3 is the last case, so it needs no break.
                                    ResMgr.getFolderFiles("sticker_hdress", stickerPaths);
                            }
                        } else if (editMode == 45) {
                            switch (panel) {
                                case 0:
                                    ResMgr.getFolderFiles("facy_set_ics", stickerPaths);
                                    // The first file listed in each Facy folder is dropped from
                                    // the grid; an empty folder makes remove(0) throw, the catch
                                    // logs it, and the list is left empty.
                                    stickerPaths.remove(0);
                                    break;
                                case 1:
                                    ResMgr.getFolderFiles("facy_eyes", stickerPaths);
                                    stickerPaths.remove(0);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    AppUtil.hideLoading();

                    // change grid columns
                    int cols = 4;
                    // Facy panel 0 uses one column and panel 1 two; sticker panel 1 (emoji) uses
                    // two and the others four.
                    if (editMode == 45) {
                        String[] titles = new String[]{"Facy deco", "Eyes deco"};
                        quickTitleButton.setText(titles[panel]);
                        cols = (panel == 0) ? 1 : 2;
                    } else {
                        String[] titles = new String[]{"Lovely stickers", "Emoji stickers", "Funny stickers",
                                "Head-dress stickers"};
                        quickTitleButton.setText(titles[panel]);
                        cols = (panel == 1) ? 2 : 4;
                    }
                    // update values
                    stickerAdapter.setItems(stickerPaths, cols);
                    // show stickers panel
                    stickerGrid.setVisibility(View.VISIBLE);
                    // The grid is made visible together with the bar, so a grid hidden by the tab
                    // button reopens.
                    stickerBar.setVisibility(View.VISIBLE);
                    AnimLib.flyIn(stickerBar, 500L, AnimLib.Direction.BOTTOM);
                }
            };
            asyncTask.execute();
        }
    }

    // ==============================================

    public boolean saveBitmap(String fullPath, int format) {
        // Runs on saveOrShare's background thread: editorView.prepareSave runs, the photo is
        // written as PNG when format is 1 or JPEG otherwise, then the bitmap is refilled from slot
        // 1. Returns false on any exception or OutOfMemoryError.
        try {
            editorView.prepareSave();
            if (format == 1)
                BitmapHelper.saveBitmapPNG(editorView.photo, fullPath);
            else BitmapHelper.saveBitmapJPG(editorView.photo, fullPath);
            // make sure native-photo is up-to-date with current edit
            nativeGetPhoto(editorView.photo, 1);
            // Cleared here and again in saveOrShare's onPostExecute.
            modified = false;
            return true;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // ==========================================================

    private void scanMediaFile(final String path, final boolean insertToGallery) {
        // Runs on the UI thread: the file is passed to MediaScannerConnection, and when
        // insertToGallery is true it is also inserted into MediaStore unless a content Uri already
        // exists for it.
        BeautyEditor.instance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // make android images updated
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
                    // saveOrShare passes false, so only the scan runs after a save.
                    if (insertToGallery) {
                        // scan so that image visible in Gallery
                        File imgFile = new File(path);
                        if (!BitmapHelper.isExistContentUri(BeautyEditor.instance, imgFile)) {
                            MediaStore.Images.Media.insertImage(BeautyEditor.this.getContentResolver(), path, "", "");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // ===========================================

    public void showSaveDialog() {
        // Three-way prompt shown when leaving with unsaved changes: Yes saves and finishes, No
        // discards and finishes, Close and Cancel only dismiss.
        final Dialog dlg = new Dialog(this, R.style.dialog_style);
        dlg.setContentView(R.layout.app_dialog);
        // A tap outside does not dismiss, so one of the buttons has to be used.
        dlg.setCanceledOnTouchOutside(false);

        final TextView title = dlg.findViewById(R.id.tvTitle);
        title.setText("Save change?");

        final ImageView icon = dlg.findViewById(R.id.ivIcon);
        icon.setImageResource(R.drawable.btn_save);

        final TextView content = dlg.findViewById(R.id.tvMessage);
        content.setText(" Do you want to save the changes? ");

        final Button btClose = dlg.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // yes button
        final Button btOk = dlg.findViewById(R.id.btOK);
        btOk.setText("Yes");
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // Mode 2 finishes the activity only after the save succeeds; a failed save shows
                // an error and stays open.
                saveOrShare(2);
            }
        });
        // no button
        final Button btNo = dlg.findViewById(R.id.btNo);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor view is released before finishing, as on every other exit path in
                // this class.
                editorView.release();
                dlg.dismiss();
                BeautyEditor.this.finish();
            }
        });
        // cancel button
        final Button btCancel = dlg.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // show dialog
        dlg.show();
    }

    // ==========================================

    public static void showTipsDialog(final String title, final int icon) {
        // Static, so it uses instance as the dialog context and needs an editor to have been
        // created.
        Log.d("BeautyEditor", "## showTipsDialog ... ");
        final Dialog dlg = new Dialog(instance, R.style.dialog_style);
        dlg.setContentView(R.layout.editor_tips_dialog);

        final TextView tvTitle = dlg.findViewById(R.id.tvTitle);
        final ImageView ivIcon = dlg.findViewById(R.id.ivTips);
        tvTitle.setText(title);
        ivIcon.setImageResource(icon);
        // close-x button
        final Button btTopX = dlg.findViewById(R.id.btTopX);
        btTopX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // close button
        final Button btClose = dlg.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // show dialog
        dlg.show();
    }

    // ===============================================================

    protected void showShareDialog() {
        // Offered when a locked feature is tapped: rating or sharing through FbMgr are the paths
        // that can unlock it.
        Log.d("BeautyEditor", "## showShareAppDialog ... ");
        final Dialog dlg = new Dialog(this, R.style.dialog_style);
        dlg.setContentView(R.layout.share_app_dialog);
        // app-icon, goto play store
        ImageView ivAppIcon = dlg.findViewById(R.id.ivIcon);
        ivAppIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the app icon opens the store page through SysHelper.openMarketStore.
                SysHelper.openMarketStore("market://details?id=YOUR_APP_ID");
            }
        });
        // close-x button
        final Button btTopX = dlg.findViewById(R.id.btClose);
        btTopX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // rate us button
        final Button btRate = dlg.findViewById(R.id.btRate);
        btRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection rating does nothing but show a Toast, and the
                // dialog stays open.
                if (!AppUtil.hasInternet()) {
                    Toast.makeText(BeautyEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The feature is unlocked as soon as the store is opened.
                unlockFeature();
                SysHelper.openMarketStore("market://details?id=YOUR_APP_ID");
                dlg.dismiss();
            }
        });
        // AppShare.isShow5Star decides whether the rate button is offered at all.
        if (AppShare.isShow5Star()) {
            btRate.setVisibility(View.VISIBLE);
        } else {
            btRate.setVisibility(View.GONE);
        }
        // facebook button
        final Button btFacebook = dlg.findViewById(R.id.btFacebook);
        btFacebook.setVisibility(View.VISIBLE);
        btFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtil.hasInternet()) {
                    Toast.makeText(BeautyEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Signed in shares the app message at once; otherwise the login callback shares
                // it, because shareAfterSignIn is set to true.
                if (FbMgr.isSignedIn()) {
                    FbMgr.shareOnWall(AppUtil.getStringRS(R.string.app_share_msg),
                            "https://play.google.com/store/apps/details?id=YOUR_APP_ID");
                } else {
                    // true makes onLoginSuccess share the app message.
                    shareAfterSignIn = true;
                    FbMgr.signIn();
                }
                // The dialog closes whether sharing happened now or was deferred to sign-in.
                dlg.dismiss();
            }
        });
        // google plus button
        final Button btGPlus = dlg.findViewById(R.id.btGPlus);
        btGPlus.setVisibility(View.GONE);
        // show dialog
        dlg.show();
    }


    // ============================================

    public void drawTextOverlay(String caption, String font, int color, boolean shadow) {
        // font is an asset path (onActivityResult prefixes "fonts/"); a missing font or a failed
        // text2Bitmap call shows an error Toast, and modified is set only when a bitmap was made.
        try {
            // create typed face
            Typeface typeface = Typeface.createFromAsset(instance.getAssets(), font);
            // create bitmap text
            Bitmap bitmap = BitmapHelper.text2Bitmap(caption, typeface, color, shadow);
            // mark photo as changed
            if (bitmap != null) {
                modified = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
        }
    }

    // ===========================================

    public void loadStickerImage(String file) {
        // Paths under SysHelper.storageRoot are decoded as plain files; any other path is loaded
        // through ResMgr like the asset thumbnails. modified is set only when a bitmap results.
        try {
            Bitmap sBitmap = null;
            if (file.startsWith(SysHelper.storageRoot)) {
                sBitmap = BitmapHelper.decodeBitmapFromFile(file, 1);
            } else {
                sBitmap = ResMgr.getBitmapPath(file, 1);
            }

            if (sBitmap != null) {
                modified = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
        }
    }

    // =============================================================

    public void loadNewPhoto(final String filePath, final Uri photoUri) {
        // load selected image from file in background
        Log.d("BeautyEditor", "# doLoadNewPhoto  filePath = " + filePath);
        // Decodes the chosen photo in the background, fixes its orientation, copies it into slot 0
        // of the native buffers, then installs it in the editor view and starts face detection on
        // the UI thread.
        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                try {
                    if (photoUri != null) {
                        // Both decoders receive 1280 and 1600 as bounds; a Uri takes precedence
                        // over filePath.
                        bitmap = BitmapHelper.decodeBitmapFromURI(photoUri, 1280, 1600);
                    } else {
                        bitmap = BitmapHelper.decodeBitmapFromFile(filePath, 1280, 1600);
                    }
                    // read exif orientation
                    String selectedPath = (photoUri != null) ? UriToUrl.get(BeautyEditor.instance, photoUri) : filePath;
                    // Orientation is corrected only when a path is known, from UriToUrl for a Uri
                    // or filePath itself; with no path the decoded bitmap is used as is.
                    if (selectedPath != null) {
                        bitmap = BitmapHelper.modifyOrientation(bitmap, selectedPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A decode failure returns null, which onPostExecute reports as an error
                    // Toast.
                    return null;
                }
                try {
                    System.gc();
                    // hand the photo to the native editor
                    if (bitmap != null) {
                        // Native buffers are set up only for a decoded bitmap, before the photo
                        // reaches the view.
                        nativeInitPhoto(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();

                if (result != null) {
                    // Non-gold builds also show the decoded size through Log.showMsg.
                    if (!AppMain.isGold())
                        Log.showMsg(String.format("Image W=%d, H=%d", result.getWidth(), result.getHeight()));

                    final ImageView beautyIcon = findViewById(R.id.ivMbBeauty);
                    final TextView beautyLabel = findViewById(R.id.tvMbBeauty);
                    // A new photo opens with the beauty tab selected and recorded in mainBar's
                    // tag.
                    beautyBar.setVisibility(View.VISIBLE);
                    beautyIcon.setColorFilter(new LightingColorFilter(colorOn, 1));
                    beautyLabel.setTextColor(colorOn);
                    mainBar.setTag(beautyBar);
                    AnimLib.flyIn(beautyBar, 500L, AnimLib.Direction.BOTTOM);

                    editorView.setPhoto(result);
                    // detect-retouch faces on first launch
                    if (firstLaunch) {
                        // firstLaunch is cleared after the first retouch, so later photos in the
                        // process skip auto retouch.
                        detectFacesAndRetouch(result);
                        firstLaunch = false;
                    } else {
                        // Later photos only get face detection, on a plain thread with no loading
                        // indicator.
                        detectFacesAsync(result);
                    }
                } else {
                    Toast.makeText(BeautyEditor.instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    // ==============================================================

    public void detectFacesAsync(final Bitmap bitmap) {
        // Detects faces on a new thread and passes them straight to editorView.setFaces from that
        // thread; faceCount and faceRects are overwritten in place.
        Log.d("BeautyEditor", "# doThreadFaceDetection... ");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    faceCount = NativeFunc.facialDetect(faceRects, 5);
                    // if done, show the result to screen
                    if (faceCount > 0)
                        editorView.setFaces(faceCount, faceRects);
                    else editorView.setFaces(0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    // ===================================================

    public void saveOrShare(final int saveMode) {
        // save current photo in background
        Log.d("BeautyEditor", "# procSaveSharePhoto... ");
        // Saves the photo in the background under AppMain.facyCameraDir, then acts by saveMode: 0
        // shows the save overlay, 1 opens the share chooser, 2 shows a Toast and finishes.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Stays false if building the path or saving throws, which ends in the error
                // Toast.
                Boolean result = false;
                try {
                    // fileName is kept after the first save, so later saves overwrite the same
                    // file until the reopen button clears it. The pattern yields 12 digits from
                    // yyMMddHHmmss, with ".png" quoted as literal text. HH is the 24-hour clock.
                    if (fileName == null) {
                        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'.png'");
                        fileName = ("Photo_") + format.format(new Date());
                    }
                    // saving current bitmap
                    savedPath = AppMain.facyCameraDir + fileName;
                    // Format 1 writes PNG, matching the .png file name.
                    result = saveBitmap(savedPath, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                if (result) {
                    // no modifications after this save
                    modified = false;
                    // update current view
                    editorView.invalidate();
                    // update media gallery
                    scanMediaFile(savedPath, false);
                    // show saved path, or share
                    if (saveMode == 0) {
                        // The save overlay shows the folder and file name from this save.
                        showSavedInfo();
                    } else if (saveMode == 1) {
                        SysHelper.sharePhotoChooser(BeautyEditor.instance, savedPath);
                    } else if (saveMode == 2) {
                        // Used by the save dialog's Yes: the editor is released and the activity
                        // finishes only after a successful write.
                        Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
                        editorView.release();
                        finish();
                    }
                } else {
                    Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
                }
            }

        };
        asyncTask.execute();
    }

    // ====================================================

    public void showSavedInfo() {
        // Fills the save overlay's folder and file texts and shows it; the overlay then blocks
        // editor touches through onTouchEvent.
        try {
            TextView tvFolder = findViewById(R.id.tvSvFolder);
            TextView tvFile = findViewById(R.id.tvSvFile);
            tvFolder.setText("Saved in: " + AppMain.facyCameraDir);
            tvFile.setText("File: " + fileName);
            saveLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===========================================

    public void showAds() {
        // Handed the activity each time; whether an ad is actually shown is decided inside AdsMgr.
        AdsMgr.showClickAdsInsters(instance);
    }

    // ===========================================

    public void enterEditMode(int modeId, int stageId) {
        // Switches to the edit layout for modeId: editMode is recorded, every optional control is
        // hidden, the photo is copied into slot 1 and the native editor is started. The switch
        // then sets the title and starts the item loader; stageId is the item to preselect.
        try {
            // Recorded first, because toggleStickerPanel and exitEditMode read it.
            editMode = modeId;
            mainLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(editLayout, 1200);
            // hide all view until items-list is loaded
            extraButton.setVisibility(View.GONE);
            // Hidden until the loader's onPostExecute decides which controls this mode shows.
            extraButtonTwo.setVisibility(View.GONE);
            helpBar.setVisibility(View.GONE);
            filterBar.setVisibility(View.GONE);
            valueSeekBar.setVisibility(View.GONE);
            sliderBar.setVisibility(View.GONE);
            stickerBar.setVisibility(View.GONE);
            // init native image
            nativeSetPhoto(editorView.photo, 1);
            // Started before items load, so the native editor is ready when startEdit runs.
            NativeFunc.onStartEditor(modeId);
            // doTweaks title and behavior
            switch (modeId) {
                // Only 60 and 61 use loadFilterItems; 62 and every other listed id use
                // loadSubItems. An unlisted id swaps layouts and starts the native editor but
                // loads no items.
                case 20:
                    titleText.setText("Auto Beauty Retouch");
                    loadSubItems(modeId, stageId);
                    break;
                case 1:
                    titleText.setText("Image Crop");
                    loadSubItems(modeId, stageId);
                    break;
                case 2:
                    titleText.setText("Image Rotate/Flip");
                    loadSubItems(modeId, stageId);
                    break;
                case 3:
                    titleText.setText("Image Adjust");
                    loadSubItems(modeId, stageId);
                    break;
                case 4:
                    titleText.setText("Image Exposure");
                    loadSubItems(modeId, stageId);
                    break;
                case 5:
                    titleText.setText("Image Focus");
                    loadSubItems(modeId, stageId);
                    break;
                case 7:
                    titleText.setText("Image Splash");
                    loadSubItems(modeId, stageId);
                    break;
                case 8:
                    titleText.setText("Image Whiten");
                    loadSubItems(modeId, stageId);
                    break;
                case 9:
                    titleText.setText("Image Blurring");
                    loadSubItems(modeId, stageId);
                    break;
                case 21:
                    titleText.setText("Beauty Smooth");
                    loadSubItems(modeId, stageId);
                    break;
                case 22:
                    titleText.setText("Beauty Whitening");
                    loadSubItems(modeId, stageId);
                    break;
                case 24:
                    titleText.setText("Beauty Slimming");
                    loadSubItems(modeId, stageId);
                    break;
                case 23:
                    titleText.setText("Face Reshape");
                    loadSubItems(modeId, stageId);
                    break;
                case 25:
                    titleText.setText("Blemish Removal");
                    loadSubItems(modeId, stageId);
                    break;
                case 26:
                    titleText.setText("Shape Leg - Taller");
                    loadSubItems(modeId, stageId);
                    break;
                case 60:
                    titleText.setText("Skin Filters");
                    loadFilterItems(modeId, stageId);
                    break;
                case 61:
                    titleText.setText("Vintage Filters");
                    loadFilterItems(modeId, stageId);
                    break;
                case 62:
                    titleText.setText("Fantasy Filters");
                    loadSubItems(modeId, stageId);
                    break;
                case 40:
                    titleText.setText("Sticker Decoration");
                    loadSubItems(modeId, stageId);
                    break;
                case 45:
                    titleText.setText("Facy Decoration");
                    loadSubItems(modeId, stageId);
                    break;
                case 42:
                    titleText.setText("Frame Decoration");
                    loadSubItems(modeId, stageId);
                    break;
                case 43:
                    titleText.setText("Flare Decoration");
                    loadSubItems(modeId, stageId);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exitEditMode(boolean okPress) {
        try {
            // editing is cleared first, before the layouts switch back.
            editing = false;
            editLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(mainLayout, 1200);
            // clear all edit modes
            editorView.finishEdit(okPress);
            // restore standard bitmap
            boolean keepCrop = (editMode == 26 || editMode == 2 || editMode == 1);
            // For taller (26), rotate (2) and crop (1) onEndEditor is not called.
            if (!keepCrop) {
                NativeFunc.onEndEditor(okPress ? 1 : 0);
            }
            // refresh current photo
            if (!okPress) {
                // On cancel the bitmap is refilled from slot 1, which enterEditMode wrote the
                // photo into on entry.
                nativeGetPhoto(editorView.photo, 1);
            } // recycle item thumbnails
            // editMode goes back to -1 before the items are cleared, so toggleStickerPanel loads
            // no folder from here on.
            editMode = -1;
            itemsBox.removeAllViews();
            // The same recycle-then-clear as the loaders, releasing this mode's thumbnails.
            for (int i = 0; i < items.size(); i++) {
                EditItem item = items.get(i);
                if (item.thumbnail != null)
                    item.thumbnail.recycle();
                item.thumbnail = null;
            }
            items.clear();
            // update view
            editorView.invalidate();
            // Garbage collection is requested after dropping the thumbnail bitmaps.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==========================================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in layers: an open edit is cancelled, then the save overlay is hidden,
        // then unsaved work prompts; only a clean main screen finishes.
        boolean result = false;
        // Back is always consumed by returning true; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editLayout.getVisibility() == View.VISIBLE) {
                exitEditMode(false);
            } else if (saveLayout.getVisibility() == View.VISIBLE) {
                saveLayout.setVisibility(View.GONE);
            } else if (modified) {
                showSaveDialog();
            } else {
                editorView.release();
                finish();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reach the editor only while the save overlay is hidden.
        if (saveLayout.getVisibility() == View.GONE) {
            editorView.handleTouch(event);
        }
        return super.onTouchEvent(event);
    }

    // ==========================================================

    public void releasePhoto() {
        // Called from onDestroy: the editor view is removed from photoLayout and its photo bitmap
        // is recycled and set to null.
        try {
            photoLayout.removeAllViews();
            if (editorView.photo != null) {
                editorView.photo.recycle();
                editorView.photo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==========================================================

    class EditItem {
        /**
         * Index in items, asset path, display label without prefix or extension, and a thumbnail
         * bitmap owned by the list and recycled when the list is rebuilt or the edit ends.
         */
        public int index;
        public String path;
        public String label;
        public Bitmap thumbnail;
    }

    // ===================================================
    // ===================================================

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("BeautyEditor", "### onStart().....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The photo bitmap is freed after the activity itself has been destroyed.
        releasePhoto();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BeautyEditor", "### onResume().....");

        // FbMgr's context and login listener are set again on each resume, pointing at this
        // activity.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onLoginSuccess(String userName) {
                Toast.makeText(BeautyEditor.instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();
                // shareAfterSignIn is set by whichever button started the sign-in.
                if (shareAfterSignIn) {
                    FbMgr.shareOnWall(AppUtil.getStringRS(R.string.app_share_msg),
                            "https://play.google.com/store/apps/details?id=YOUR_APP_ID");
                } else {
                    FbMgr.postPhotoToWall(savedPath, caption);
                }
            }

            @Override
            public void onLoginFailed(String errorMsg) {
                Toast.makeText(BeautyEditor.instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUnlockResult(boolean success, String fea_key) {
                // On success the unlock message is shown with "Feature unlocked!" and
                // unlockFeature runs.
                if (!success) {
                    Toast.makeText(BeautyEditor.instance, fea_key, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BeautyEditor.instance, fea_key + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
                    unlockFeature();
                }

            }
        });

        // Each resume also passes the activity to AdsMgr.showAdsInsters.
        AdsMgr.showAdsInsters(instance);
    }

    // =====================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("BeautyEditor", "# onActivityResult");
        // Facebook sign-in result
        if (requestCode == 64206) {
            // This request code is handed straight to FbMgr.onActivityResult.
            FbMgr.onActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == photoRequest) {
            // A cancelled photo pick finishes the activity, so the editor never stays open without
            // a photo from the picker.
            if (resultCode == RESULT_OK) {
                Uri photoUri = intent.getData();
                loadNewPhoto(null, photoUri);
            } else finish();
        } else if (requestCode == assetRequest) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = intent.getExtras();
                    // The picker activity returns the chosen file in the FilePath extra.
                    String file = (String) bundle.get("FilePath");

                    loadStickerImage(file);
                } catch (Exception ex) {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == textRequest) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = intent.getExtras();
                    // All four extras are strings; Color is parsed as a decimal int and Shadow is
                    // true only for "1". A missing extra or bad number throws and shows an error
                    // Toast.
                    String text = (String) bundle.get("Text");
                    String font = (String) bundle.get("Font");
                    String color = (String) bundle.get("Color");
                    String shadow = (String) bundle.get("Shadow");
                    // draw overlay text
                    drawTextOverlay(text, "fonts/" + font, Integer.parseInt(color), shadow.equals("1"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
                }
            }
        }
        // super.onActivityResult is called here as well as at the top of the method.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // ============================================

    public static void nativeInitPhoto(Bitmap photo) {
        // Sets up the native buffers for this size, then copies the bitmap into slot 0 row by row.
        // A single buffer of width ints is reused, so a 1280×1600 photo needs 1280 ints at a time
        // instead of 2,048,000.
        try {
            int width = photo.getWidth(), height = photo.getHeight();
            // init new photo-view
            NativeFunc.init(width, height);
            // copy pixels row by row
            int[] lineData = new int[width];
            for (int y = 0; y < height; y++) {
                // One row at a time: offset 0, stride width, starting at x 0 on row y, width
                // pixels wide and 1 row high.
                photo.getPixels(lineData, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(0, y, lineData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==============================================

    public static void nativeSetPhoto(Bitmap photo, int pos) {
        // Copies the bitmap into native slot pos row by row; it assumes the bitmap has the size
        // given to NativeFunc.init, and any exception is caught and logged.
        try {
            int width = photo.getWidth(), height = photo.getHeight();
            int[] lineData = new int[width];
            for (int y = 0; y < height; y++) {
                photo.getPixels(lineData, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(pos, y, lineData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===============================================

    public static void nativeGetPhoto(Bitmap photo, int pos) {
        // Reverse of nativeSetPhoto: each row of native slot pos is written into the bitmap, which
        // must be mutable and match the initialised size.
        try {
            int width = photo.getWidth(), height = photo.getHeight();
            int[] lineData = new int[width];
            for (int y = 0; y < height; y++) {
                NativeFunc.getRowPixels(pos, y, lineData);
                photo.setPixels(lineData, 0, width, 0, y, width, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==============================================================


}
