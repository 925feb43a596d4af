/*
 * Runs the app's home screen. onCreate stores the shared instance and screen size and initializes
 * the helper singletons and ads, then either asks for storage permission or calls initModules
 * directly; initModules builds the image loader, creates folders, wires the home buttons through
 * initViews, copies the face-detection data in the background, and forwards an incoming image
 * intent to BeautyEditor. Each onResume shows the news banner, news feed, popup promo and ads, and
 * the first one also runs handleFirstLaunch, whose persisted counters choose an update, rating or
 * version-check dialog. Permission request codes 2001 to 2003 resume the matching action in
 * onRequestPermissionsResult. The back key opens an exit dialog whose Exit button schedules a
 * delayed reminder alarm and kills the process.
 */
package com.sytetra.android.FacyCam;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavolin.Hoko;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.cloud.FbMgr;
import com.sytetra.android.FacyCam.libapi.AdsMgr;
import com.sytetra.android.FacyCam.libapi.AppShare;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.BitmapHelper;
import com.sytetra.android.FacyCam.libapi.LibNet;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.NewsItem;
import com.sytetra.android.FacyCam.libapi.NewsMgr;
import com.sytetra.android.FacyCam.libapi.PicFile;
import com.sytetra.android.FacyCam.libapi.PrefSave;
import com.sytetra.android.FacyCam.libapi.ResMgr;
import com.sytetra.android.FacyCam.libapi.SysHelper;

import java.io.File;
import java.util.List;
import java.util.Random;

public class AppMain extends Activity {
    static {
        // Loads the native library once, when the class is first initialized, so it is loaded
        // before any activity instance exists.
        System.loadLibrary("FacyCam");
    }

    /**
     * When this is false the app behaves as a beta build: debug logging turns on, news and data
     * files go to the shared save folder, a beta toast appears, the top image opens the rating
     * dialog, popups are shown even for installed apps, and the reminder alarm fires after 30
     * seconds.
     */
    public static boolean goldVersion = true;

    public static boolean isGold() {
        return goldVersion;
    }

    /**
     * Set in onCreate and used as the Context by the static helpers and callbacks below, so it
     * stays null until the first onCreate.
     */
    public static AppMain instance = null;
    /**
     * Screen size in pixels, read from the display metrics in onCreate; showXPromoDialog sizes the
     * promo dialog from these values.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static String externalStorageRoot = Environment.getExternalStorageDirectory() + "/";
    /**
     * Public DCIM folder for saved photos. initModules creates it, and getAppGalleryIcon builds
     * its thumbnail from the first picture listed here.
     */
    public static String facyCameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/FacyCamera/";
    /**
     * Hidden data folder. prepareFacyVideo marks it with .nomedia and unzips the video data into
     * it.
     */
    public static String facyDataDir = Environment.getExternalStorageDirectory() + "/Android/data/.FacyCamera/";
    /**
     * Display options built in initModules: images are cached in memory and on disk and decoded as
     * RGB_565.
     */
    public static DisplayImageOptions displayOptions = null;
    private ImageView topGirlView;
    public List<NewsItem> newsItems = null;
    private ImageView newsPromoView;
    /**
     * Hold the banner and feed bitmaps currently shown, so each one can be recycled when a new
     * image replaces it.
     */
    private Bitmap newsBitmap = null;
    private Bitmap feedBitmap = null;
    private ImageView redSignView = null;
    private Animation starAnimation = null;
    /**
     * Counts onResume calls on this instance. Zero marks the first resume, which runs
     * handleFirstLaunch and forces the popup. This field is separate from the persisted total kept
     * in handleFirstLaunch.
     */
    public int launchCount = 0;
    /**
     * Set by handleFirstLaunch after long offline use and read by showUpdateDialog to hide the
     * Update button.
     */
    public boolean forceUpdate = false;
    private long lastActionTime = 0;
    private ProgressDialog loadingDialog = null;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hoko.initAds(this);
        setContentView(R.layout.app_main);
        Log.d("AppMain", "## onCreate... " + goldVersion);
        // Must be assigned before Log.init and the other init calls below, because they receive it
        // as their Context.
        instance = this;
        Log.init(!goldVersion, instance);
        forceUpdate = false;
        newsItems = null;
        launchCount = 0;
        // Stores the display size in pixels into the static fields before any dialog is sized from
        // them.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AppMain.screenWidth = dm.widthPixels;
        AppMain.screenHeight = dm.heightPixels;
        // Each helper singleton is created with getInstance and then initialized with a context or
        // name. PrefSave is ready here before initViews reads its preferences.
        PrefSave.getInstance();
        PrefSave.init(instance);
        AppUtil.getInstance();
        AppUtil.init(this);
        LibNet.init("facycam");
        AdsMgr.getInstance();
        AdsMgr.init(instance);
        AdsMgr.initGsAds("YOUR_ADMOB_APP_ID", "YOUR_ADMOB_UNIT_ID_1", "YOUR_ADMOB_UNIT_ID_2");
        // Runtime permissions exist from Android 6.0 (M) on; on older versions storage access is
        // granted at install, so initModules runs at once. Otherwise initModules waits for request
        // 2001 to be granted in onRequestPermissionsResult, and a rejection finishes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                //Request permission
                String[] perList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(perList, 2001);
            } else {
                initModules();
            }
        } else {
            initModules();
        }
    }

    /**
     * Does the setup that needs storage access, so it runs only once write permission is held. It
     * is called from onCreate or from the handler for grant 2001.
     */
    public void initModules() {
        // Configure the shared image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(instance).memoryCacheExtraOptions(170, 170).diskCacheExtraOptions(256, 256, null).threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, at the cost of transparency.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        SysHelper.init(instance, "com.sweetcam.beautycam.sweetcamcoder.cameraeditor");
        SysHelper.createSaveFolder(new String[]{"files", "downloads", "items"});
        BitmapHelper.getInstance();
        BitmapHelper.init(this);
        ResMgr.loadHeader(instance, android.support.v4.R.style.TextAppearance_Compat_Notification);
        TexHelper.getInstance();
        TexHelper.init(this, "texfilter_insta");
        FbMgr.getInstance();
        FbMgr.init(this, goldVersion);
        // The photo folder is created here so that saving and getAppGalleryIcon find it in place.
        File destFile = new File(facyCameraDir);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
        // Runs after the helpers are initialized because initViews may open the camera at once
        // when the home page is turned off.
        initViews();
        // Clears any reminder alarm scheduled by exitApp during the last exit, since the app is
        // open again.
        cancelPushAlarm();
        // showLoveAppDialog plays this animation.
        starAnimation = AnimationUtils.loadAnimation(instance, R.anim.star_love);
        AppShare.getInstance();
        AppShare.init();
        // News files go to the app's private files folder in the gold build and to the shared save
        // folder's files/ in the beta build. The folder is created if it does not exist.
        String newsDir = getFilesDir().getAbsolutePath();
        if (!isGold()) {
            newsDir = SysHelper.saveFolder + "files/";
        }
        File destPath = new File(newsDir);
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        NewsMgr.getInstance();
        NewsMgr.init(newsDir);
        String dataDir = getFilesDir().getAbsolutePath();
        if (!isGold()) {
            dataDir = SysHelper.saveFolder + "files/";
        }
        destPath = new File(dataDir);
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        // With force false, the detection models are copied only when frontalface.xml is not
        // already present in dataDir.
        prepareFacialData(dataDir, false);
        if (!isGold()) {
            Log.showMsg("This is beta version! " + dataDir);
        }
        // Runs last so that an editor opened from an external image starts after all modules are
        // ready.
        handleIntent();
    }

    /**
     * Acts only when the launching intent has both an action and a MIME type, so a plain launcher
     * start does nothing here. An image type with VIEW or EDIT opens the editor, and an image type
     * with any other action is ignored. Any non-image type shows a toast and closes the activity.
     * Exceptions show a toast but leave the activity open.
     */
    public void handleIntent() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if ((action != null) && (type != null)) {
                if (type.startsWith("image/")) {
                    if (action.equals(Intent.ACTION_VIEW)) {
                        openExternalImage(intent);
                    } else if (action.equals(Intent.ACTION_EDIT)) {
                        openExternalImage(intent);
                    }
                } else {
                    Toast.makeText(instance, "Action is not supported!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes the image URI to BeautyEditor in EXTERNAL mode, which the internal editor button does
     * not use. A null URI does nothing. AppMain stays below the editor unless an exception
     * finishes it.
     */
    public void openExternalImage(Intent intent) {
        try {
            Uri dataUri = intent.getData();
            if (dataUri != null) {
                Intent intent1 = new Intent(instance, BeautyEditor.class);
                intent1.putExtra("Mode", "EXTERNAL");
                intent1.setData(dataUri);
                startActivity(intent1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void initViews() {
        redSignView = findViewById(R.id.ivRedSign);
        TextView tvFooter = findViewById(R.id.tvFooter);
        // Loads the footer font from the APK assets each time the views are set up.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Wedding.ttf");
        tvFooter.setTypeface(typeFace);
        tvFooter.setVisibility(View.VISIBLE);
        newsPromoView = findViewById(R.id.ivNewsPromo);
        topGirlView = findViewById(R.id.ivTopGirl);
        // Only beta builds make the top image open the rating dialog.
        if (!isGold()) {
            topGirlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoveAppDialog();
                }
            });
        }
        ImageButton imageBtn = findViewById(R.id.btOptions);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(instance, AppOptions.class);
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        });
        // The two camera buttons use request codes 2002 and 2003, so after a permission grant
        // onRequestPermissionsResult knows whether to open FACY or BEAUTY mode.
        findViewById(R.id.vFacyCam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        //Request permission
                        String[] perList = {Manifest.permission.CAMERA};
                        requestPermissions(perList, 2002);
                    } else {
                        openCameraMode(true);
                    }
                } else {
                    openCameraMode(true);
                }
            }
        });
        findViewById(R.id.vSelfieBety).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        String[] perList = {Manifest.permission.CAMERA};
                        requestPermissions(perList, 2003);
                    } else {
                        openCameraMode(false);
                    }
                } else {
                    openCameraMode(false);
                }
            }
        });
        // INTERNAL mode marks the editor as opened from inside the app, unlike the EXTERNAL mode
        // used for shared images.
        findViewById(R.id.vBetyEditor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(instance, BeautyEditor.class);
                intent.putExtra("Mode", "INTERNAL");
                startActivity(intent);
            }
        });
        findViewById(R.id.vMyGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(instance, AlbumsGallery.class);
                startActivity(intent);
            }
        });
        // Go straight to the camera when the home page is disabled
        boolean skipHomepage = (PrefSave.getInt("App_Show_Homepage", 5) <= 0);
        if (skipHomepage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    openCameraMode(true);
                } else {
                    //Request permission
                    String[] perList = {Manifest.permission.CAMERA};
                    requestPermissions(perList, 2002);
                }
            } else {
                openCameraMode(true);
            }
        }
    }

    /**
     * Starts CameraMain after 100 ms, posted on a Handler bound to the calling thread's looper,
     * which is the UI thread for all callers here. true maps to the "FACY" extra and false to
     * "BEAUTY".
     */
    public void openCameraMode(final boolean isFacy) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {
                Intent intent = new Intent(instance, CameraMain.class);
                intent.putExtra("CamMode", (isFacy) ? "FACY" : "BEAUTY");
                startActivity(intent);
            }
        }, 100);
    }

    /**
     * Returns null when the photo folder has no pictures or the first one fails to decode. If
     * drawing throws, the exception is printed and the bitmap created so far, or null, is
     * returned.
     */
    public static Bitmap getAppGalleryIcon(int size, int roundCorner, int borderWidth) {
        Bitmap bitmap = null;
        try {
            List<PicFile> files = AppUtil.getPicFiles(AppMain.facyCameraDir);
            if (files.size() <= 0) {
                return null;
            }
            Bitmap source = BitmapHelper.decodeBitmapFromFile(files.get(0).getPath(), size, size);
            if (source == null) {
                return null;
            }
            int width = source.getWidth();
            int height = source.getHeight();
            // Crops the largest centered square: for a 300x200 source, min is 200, so x = 50 and y
            // = 0, and src is (50, 0, 250, 200).
            int x = (width - Math.min(width, height)) / 2;
            int y = (height - Math.min(width, height)) / 2;
            Rect src = new Rect(x, y, width - x, height - y);
            //Create new bitmap
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Insets the drawing area by one eighth on each side: for size 96, x = 12 and dst is
            // (12, 12, 84, 84), leaving a transparent margin.
            x = size / 8;
            Rect dst = new Rect(x, x, size - x, size - x);
            //Draw bitmap
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setColor(Color.WHITE);
            // Clears to transparent, then draws a white rounded rectangle as a mask. With SRC_IN
            // the photo keeps only the pixels that fall inside that mask, which gives it rounded
            // corners.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(new RectF(dst), roundCorner, roundCorner, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, src, dst, paint);
            //Draw border
            if (borderWidth > 0) {
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderWidth);
                canvas.drawRoundRect(new RectF(dst), roundCorner, roundCorner, paint);
            }
            // The scaled source is no longer needed once it has been drawn into the output bitmap.
            source.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Errors are printed and swallowed, so a failed unzip does not stop the caller.
     * prepareFacialData still reports success in that case.
     */
    public static void prepareFacyVideo(boolean force) {
        try {
            File desFile = new File(facyDataDir);
            if (!desFile.exists()) {
                desFile.mkdirs();
            }
            //PreSetting so that media scanner won't scan this folder
            String nomedia = facyDataDir + ".nomedia";
            File noMediaFile = new File(nomedia);
            noMediaFile.createNewFile();
            String zipFileName = "facy_videos/facydat.vid";
            // Unzips the bundled video archive into the hidden folder. The force flag is passed
            // through to ResMgr along with a fixed true.
            ResMgr.unZipFiles(zipFileName, facyDataDir, force, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be started from the UI thread because it runs as an AsyncTask. Its pre and post steps
     * show and hide the loading indicator on AppMain.instance, so the instance must already be
     * set.
     */
    public static void prepareFacialData(final String desDir, final boolean force) {
        Log.d("AppMain", "## prepareFacialData... " + desDir);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                AppUtil.showLoading(AppMain.instance);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean bret = false;
                try {
                    String sourcePath = "detect_model/";
                    String destPath = desDir + "/frontalface.xml";
                    String desLeftEyeFile = desDir + "/left_eye.xml";
                    String desRightEyeFile = desDir + "/right_eye.xml";
                    File fileSystem = new File(destPath);
                    // Only frontalface.xml is checked: if it exists and force is false, the eye
                    // models are not copied either, even when they are missing.
                    if (!fileSystem.exists() || force) {
                        Log.d("AppMain", "- Prepare facial files: " + destPath);
                        ResMgr.writeToFile(sourcePath + "frontalface.xml", destPath);
                        ResMgr.writeToFile(sourcePath + "left_eye.xml", desLeftEyeFile);
                        ResMgr.writeToFile(sourcePath + "right_eye.xml", desRightEyeFile);
                    }
                    // Runs on every call, outside the model check, so the video data gets its own
                    // unzip step each time.
                    prepareFacyVideo(force);
                    bret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    bret = false;
                }
                return bret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                AppUtil.hideLoading();
                NativeFunc.setCacheFolder(desDir);
            }
        }.execute();
    }

    /**
     * Does nothing until the view has been laid out, because its width is 0 before that. The badge
     * is 18 dp square. Example with an 18 px badge on a view at screen x 100 and width 200: x =
     * 100 + 200 + 6 = 306 and the left margin is 288, so the badge overlaps the view's right edge
     * and sits 6 px above its top.
     */
    public void showRedSign(View view) {
        try {
            if (view.getWidth() > 0) {
                int width = AppUtil.dp2Px(18);
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int x = location[0] + view.getWidth() + width / 3;
                int y = location[1];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(x - width, y - width / 3, 0, 0);
                redSignView.setLayoutParams(params);
                redSignView.setVisibility(View.VISIBLE);
                // Stores the anchor view on the badge as its tag.
                redSignView.setTag(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * forceShow is true only on the first resume, when it is passed on to NewsMgr.getNextPopups.
     * Errors are printed and the popup is skipped.
     */
    private void showPopupAd(boolean forceShow) {
        try {
            final NewsItem info = NewsMgr.getNextPopups(forceShow);
            if (info != null) {
                String msg = "Show PopUp: " + info.title + ". Rate: " + info.rate;
                Log.showMsg(msg);
                // In the gold build, a promo whose package is already installed on the device is
                // not shown.
                if (goldVersion && SysHelper.isAppInstalled(info.packageName)) {
                    Log.d("AppMain", "App installed! Skipped...");
                    return;
                }
                final Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(info.imagePath, 1);
                if (bitmap != null) {
                    showXPromoDialog(bitmap, info.packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the top image for the news layout only when there is a next item and its image
     * decodes. Otherwise the current screen is left as it is.
     */
    private void showNewsBanner() {
        try {
            final View newsLayout = findViewById(R.id.newsLayout);
            final NewsItem info = NewsMgr.getNextNews();
            if (info != null) {
                final Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(info.imagePath, 1);
                if (bitmap != null) {
                    // Recycles the previous banner before it is replaced, so repeated resumes hold
                    // only one banner bitmap.
                    if (newsBitmap != null) {
                        newsBitmap.recycle();
                    }
                    newsBitmap = bitmap;
                    newsLayout.setVisibility(View.VISIBLE);
                    topGirlView.setVisibility(View.GONE);
                    newsPromoView.setImageBitmap(newsBitmap);
                    newsPromoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (info.linkUrl.startsWith("http://") || info.linkUrl.startsWith("https://")) {
                                SysHelper.openBrowser(info.linkUrl);
                            } else {
                                SysHelper.openMarketStore(info.linkUrl);
                            }
                            // Restores the top image half a second after the click, once the
                            // browser or store has had time to come up.
                            newsPromoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    newsLayout.setVisibility(View.GONE);
                                    topGirlView.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the banner but stays visible after a click and also shows the item's title.
     */
    private void showNewsFeed() {
        try {
            final NewsItem info = NewsMgr.getNextFeeds();
            if (info != null) {
                Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(info.imagePath, 1);
                if (bitmap != null) {
                    if (feedBitmap != null) {
                        feedBitmap.recycle();
                    }
                    feedBitmap = bitmap;
                    final ImageView iconView = findViewById(R.id.vNewFeed);
                    iconView.setImageBitmap(feedBitmap);
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (info.linkUrl.startsWith("http://") || info.linkUrl.startsWith("https://")) {
                                SysHelper.openBrowser(info.linkUrl);
                            } else {
                                SysHelper.openMarketStore(info.linkUrl);
                            }
                        }
                    });
                    TextView nameView = findViewById(R.id.tvNewFeed);
                    nameView.setText(info.title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("AppMain", "### onStart().....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AppMain", "### onPause().....");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppMain", "### onResume().....");
        try {
            // The first resume of this instance runs the launch counters, forces a popup and
            // fetches the news configuration when online. Later resumes show popups without
            // forcing.
            if (launchCount == 0) {
                handleFirstLaunch();
                showNewsBanner();
                showNewsFeed();
                if (AppUtil.hasInternet()) {
                    showPopupAd(true);
                    NewsMgr.doGetNewsConfig(0);
                }
            } else {
                showNewsBanner();
                showNewsFeed();
                if (AppUtil.hasInternet()) {
                    showPopupAd(false);
                }
            }
            // A native content ad and an interstitial request run on every resume.
            ViewGroup adsLayout = findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdContent(instance, "YOUR_ADMOB_NATIVE_CONTENT_ID", R.layout.ad_banner_content, adsLayout);
            AdsMgr.showAdsInsters(instance);
            // Incremented inside the try, so if an earlier step throws, the next resume is again
            // treated as the first.
            launchCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // FbMgr keeps its context and listener statically, so both are set again on every resume
        // to point at this activity.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onLoginSuccess(String namePerson) {
                Toast.makeText(instance, "Welcome " + namePerson, Toast.LENGTH_SHORT).show();
                String msg = "Facy Camera - Selfie Makeover!";
                String url = "https://play.google.com/store/apps/details?id=com.sweetcam.beautycam.sweetcamcoder.cameraeditor";
                // After a successful login, the app's store link is shared to the user's wall.
                FbMgr.shareOnWall(msg, url);
            }

            @Override
            public void onLoginFailed(String errorMsg) {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoginStatus(boolean isLogin, String namePerson) {
                Toast.makeText(instance, namePerson, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2001: {
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        initModules();
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may not work properly!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
            case 2002: {
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        openCameraMode(true);
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may work improperly!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
            case 2003: {
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        openCameraMode(false);
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may work improperly!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppMain", "# onActivityResult");
        switch (requestCode) {
            // Only result code 64206 is forwarded, to FbMgr; other results are ignored.
            case 64206:
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed, so it never closes the activity directly; the exit dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Keeps persisted counters across launches: total launches, consecutive offline launches, and
     * how often the forced-update count rose. An online launch logs the launch, marks it as
     * first-time when the stored total is 0, and resets both offline counters.
     */
    public void handleFirstLaunch() {
        Log.d("AppMain", "## doActionFirstLaunch... ");
        try {
            cancelPushAlarm();
            int offlineCount = PrefSave.getInt("App_Offline_Count", 0);
            int forceUpdateCount = PrefSave.getInt("App_ShowForce_Count", 0);
            int launchCount = PrefSave.getInt("App_Launch_Total", 0);
            //check firstInstall app
            long curTime = System.currentTimeMillis();
            // On the first run no install time is stored, so the default equals curTime and the
            // equality check further down saves it.
            long oldTime = PrefSave.getLong("App_Install_Time", curTime);
            long diffDays = (curTime - oldTime) / 1000 / (24 * 60 * 60);
            if (!AppUtil.hasInternet()) {
                offlineCount++;
            } else {
                boolean firstTimeInstall = launchCount <= 0;
                LibNet.logLaunchApp(offlineCount, firstTimeInstall);
                offlineCount = 0;
                forceUpdateCount = 0;
            }
            launchCount += 1;
            PrefSave.setInt("App_Launch_Total", launchCount);
            PrefSave.setInt("App_Offline_Count", offlineCount);
            // The force counter rises only while offline after 20 or more offline launches.
            // Example: offline launches 20 through 24 raise it from 1 to 5. Launch 20 shows the
            // plain update dialog, and launch 24 sets forceUpdate, which hides the Update button.
            if (offlineCount >= 20) {
                if (!AppUtil.hasInternet()) {
                    forceUpdateCount += 1;
                }
            }
            PrefSave.setInt("App_ShowForce_Count", forceUpdateCount);
            if (oldTime == curTime) {
                PrefSave.setLong("App_Install_Time", curTime);
            }
            if (offlineCount >= 20) {
                if (forceUpdateCount >= 5) {
                    forceUpdate = true;
                }
                showUpdateDialog();
            } else {
                if (AppUtil.hasInternet()) {
                    // Online launches whose total is a multiple of 15 ask for a rating, and other
                    // multiples of 7 check for a new version. Launch 105 matches both and only
                    // asks for a rating, because that check comes first.
                    if (launchCount % 15 == 0) {
                        showLoveAppDialog();
                    } else if (launchCount % 7 == 0) {
                        checkNewVersion();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same PendingIntent as schedulePushAlarm, with the same receiver and request code
     * 12345. Intent matching ignores extras, so this cancels the alarm whatever message it
     * carries.
     */
    public void cancelPushAlarm() {
        try {
            Intent sintent = new Intent(instance, PushReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(instance, 12345, sintent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) instance.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(sender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void schedulePushAlarm() {
        // The delay is in seconds: 30 in beta and 2 × 86,400 = 172,800 (two days) in gold,
        // converted to milliseconds below.
        long timeToWait = 30L;
        if (goldVersion) {
            timeToWait = 24 * 60 * 60 * 2l;
        }
        try {
            String[] msgs = new String[5];
            msgs[0] = AppUtil.getStringRS(R.string.app_pn_msg1);
            msgs[1] = AppUtil.getStringRS(R.string.app_pn_msg2);
            msgs[2] = AppUtil.getStringRS(R.string.app_pn_msg3);
            msgs[3] = AppUtil.getStringRS(R.string.app_pn_msg4);
            msgs[4] = AppUtil.getStringRS(R.string.app_pn_msg5);
            // Picks one of the five reminder messages at random.
            int value = new Random().nextInt(msgs.length);
            String msg = msgs[value];
            Intent sintent = new Intent(instance, PushReceiver.class);
            sintent.putExtra("alarm_message", msg);
            PendingIntent sender = PendingIntent.getBroadcast(instance, 12345, sintent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Elapsed-realtime time is counted from boot and does not change with the wall clock;
            // WAKEUP wakes the device when the alarm fires. FLAG_UPDATE_CURRENT replaces the
            // message of any pending alarm.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeToWait * 1000, sender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the reminder before shutting down, because killProcess ends the process
     * immediately after finish and nothing after it runs.
     */
    public void exitApp() {
        try {
            schedulePushAlarm();
            NativeFunc.exit();
            finish();
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * btAct1 only closes the dialog and btAct2 exits the app. A native install ad fills the
     * dialog's ad area.
     */
    public void showExitDialog() {
        try {
            final Dialog exitDialog = new Dialog(this, R.style.dialog_style);
            exitDialog.setContentView(R.layout.app_dialog_ads);
            TextView tvMessage = exitDialog.findViewById(R.id.tvMessage);
            String msg = "Do you want to exit FacyCam?";
            tvMessage.setText(msg);
            Button btnAction = exitDialog.findViewById(R.id.btAct1);
            btnAction.setText("Cancel");
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });
            btnAction = exitDialog.findViewById(R.id.btAct2);
            btnAction.setText("Exit");
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitApp();
                }
            });
            ViewGroup adsLayout = exitDialog.findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdInstall(instance, "YOUR_ADMOB_NATIVE_INSTALL_ID", R.layout.ad_app_install, adsLayout);
            exitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so that any Context can show a message box. Close and OK both dismiss the dialog, and
     * the No and Cancel buttons are hidden.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        Button btnAction = dialog.findViewById(R.id.btClose);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnAction = dialog.findViewById(R.id.btOK);
        btnAction.setText("Close");
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnAction = dialog.findViewById(R.id.btNo);
        btnAction.setVisibility(View.GONE);
        btnAction = dialog.findViewById(R.id.btCancel);
        btnAction.setVisibility(View.GONE);
        dialog.show();
    }

    public void showLoveAppDialog() {
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.loveapp_dialog);
        ImageView ivLoveApp = dialog.findViewById(R.id.ivStarLove);
        ivLoveApp.startAnimation(starAnimation);
        Button btnAction = dialog.findViewById(R.id.btNo);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();//not now
            }
        });
        // OK opens this app's page in the store; No only dismisses.
        btnAction = dialog.findViewById(R.id.btOK);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String packageName = "com.sweetcam.beautycam.sweetcamcoder.cameraeditor";
                String url = "market://details?id=" + packageName;
                SysHelper.openMarketStore(url);
            }
        });
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. When forceUpdate is true the
     * Update button is hidden and only Quit remains, which finishes the activity.
     */
    public void showUpdateDialog() {
        String msg = "You have not update the app for a long time. Some features were out of date and may not work properly any more. ";
        if (forceUpdate) {
            msg += "Please activate your Internet connection and try again!";
        } else {
            msg += "Do you want to check for update now?";
        }
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCancelable(false);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(" Checking for Update");
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);
        Button btnAction = dialog.findViewById(R.id.btClose);
        btnAction.setVisibility(View.GONE);
        if (!forceUpdate) {
            btnAction = dialog.findViewById(R.id.btOK);
            btnAction.setText("Update");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Checks connectivity only after dismissing, then shows a toast that depends
                    // on it.
                    if (!AppUtil.hasInternet()) {
                        Toast.makeText(instance, "Not Internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(instance, "Updated Successfully!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            btnAction = dialog.findViewById(R.id.btOK);
            btnAction.setVisibility(View.GONE);
        }
        btnAction = dialog.findViewById(R.id.btNo);
        btnAction.setText("Quit");
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnAction = dialog.findViewById(R.id.btCancel);
        btnAction.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * urls and forceUp come from checkNewVersion. The exact string "1" makes the update mandatory
     * by hiding Close and turning the No button into Quit. Any other value shows Later, which only
     * dismisses.
     */
    public void showNewVersionDialog(String msgNewVer, final String urls, String forceUp) {
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        final TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("New version");
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(msgNewVer);
        Button btnClose = dialog.findViewById(R.id.btClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnAction = dialog.findViewById(R.id.btOK);
        btnAction.setText("Update");
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (urls.startsWith("http://") || urls.startsWith("https://")) {
                    SysHelper.openBrowser(urls);
                } else if (urls.startsWith("market://")) {
                    SysHelper.openMarketStore(urls);
                } else {
                    String packageName = "com.sweetcam.beautycam.sweetcamcoder.cameraeditor";
                    String url = "market://details?id=" + packageName;
                    SysHelper.openMarketStore(url);
                }
                dialog.dismiss();
            }
        });
        btnAction = dialog.findViewById(R.id.btNo);
        Button btnCancel = dialog.findViewById(R.id.btCancel);
        btnCancel.setVisibility(View.GONE);
        if (forceUp.equals("1")) {
            btnClose.setVisibility(View.GONE);
            btnAction.setText("Quit");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            btnAction.setText("Later");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * The network check runs on a background thread, and the dialog is posted back to the UI
     * thread. A null list or fewer than three entries (message, URL, force flag) shows nothing.
     */
    public void checkNewVersion() {
        Log.d("AppMain", "## doCheckNewVersion... ");
        new Thread() {
            @Override
            public void run() {
                final List<String> newVersionInfo = LibNet.doCheckNewVersion();
                if (newVersionInfo != null && newVersionInfo.size() > 2) {
                    AppMain.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = newVersionInfo.get(0);
                            String urls = newVersionInfo.get(1);
                            String forceUp = newVersionInfo.get(2);
                            AppMain.instance.showNewVersionDialog(msg, urls, forceUp);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Sizes the dialog to fit the image within the screen minus 40 dp in width and 100 dp in
     * height. Example on a 1080x1920 screen at density 3: the limits are 960x1620. A 600x800 image
     * first gets a width of 1620 / 800 × 600 = 1215, which is over 960, so the width becomes 960
     * and the height 960 / 600 × 800 = 1280.
     */
    public void showXPromoDialog(final Bitmap bitmap, final String market_id) {
        Log.d("AppMain", "## showXPromoApp ... ");
        try {
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.xpromo_dialog, null);
            int transparentPadding = AppUtil.dp2Px(40);
            int maxWidth = AppMain.screenWidth - transparentPadding;
            transparentPadding = AppUtil.dp2Px(100);
            int maxHeight = AppMain.screenHeight - transparentPadding;
            // Fit the promo image inside the maximum dialog size
            int dialogHeight = maxHeight;
            int dialogWidth = (int) (((float) dialogHeight / bitmap.getHeight()) * bitmap.getWidth());
            if (dialogWidth > maxWidth) {
                dialogWidth = maxWidth;
                dialogHeight = (int) (((float) dialogWidth / bitmap.getWidth()) * bitmap.getHeight());
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);
            dialog.addContentView(contentView, layoutParams);
            Button btnAction = dialog.findViewById(R.id.btClose);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog owns the bitmap, so both Close and a tap on the image recycle it
                    // before dismissing.
                    bitmap.recycle();
                    dialog.dismiss();
                }
            });
            ImageView popupView = dialog.findViewById(R.id.ivPromo);
            popupView.setImageBitmap(bitmap);
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bitmap.recycle();
                    dialog.dismiss();
                    // A tap on the promo opens the promoted package's page in the store.
                    String url = "market://details?id=" + market_id;
                    SysHelper.openMarketStore(url);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
