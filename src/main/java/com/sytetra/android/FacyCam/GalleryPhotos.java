/*
 * Shows the photos kept in the app's camera directory as a three-column grid and lets the user
 * open, share or delete each one. onCreate sizes the cells, wires the listeners and starts an
 * AsyncTask that reads the file name list off the main thread; when it finishes, the grid gets a
 * new ImageAdapter backed by that same list. A tap opens ImageViewer, and a long press opens a
 * menu placed at the cell that leads to sharing or to a confirm dialog. Confirming deletes the
 * file, drops its list entry, refreshes the grid and updates the media store. The static instance
 * and photoFileNames are shared by every handler, so list positions must stay in step with the
 * grid.
 */
package com.sytetra.android.FacyCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.cloud.FbMgr;
import com.sytetra.android.FacyCam.libapi.AdsMgr;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.SysHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends Activity {

	public static String TAG="GalleryPhotos";
	/**
	 * Set in onCreate and used as the Context by the dialogs, toasts, intents and adapter, so
	 * those calls rely on onCreate having run.
	 */
	public static GalleryPhotos instance = null;
	public GridView gridView;
	public int itemWidth;
	public int itemHeight;
	public ImageAdapter adapter = null;
	/**
	 * Holds bare file names, not full paths; every user joins them to AppMain.facyCameraDir, so a
	 * grid position maps straight to an index here.
	 */
	public static List<String> photoFileNames = new ArrayList<String>();
	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_photos);
		instance = this;
		// The 60dp margin is taken off the screen width before splitting it into three columns,
		// with integer division. Example: a 1080px screen with dp2Px(60) giving 180 yields
		// (1080-180)/3 = 300px.
		itemWidth= (AppMain.screenWidth - AppUtil.dp2Px(60.0F) )/3;
		// Gives each cell a 3:4 portrait shape; with width 300 this is 300*4/3 = 1200/3 = 400px,
		// and multiplying before dividing keeps the rounding loss small.
		itemHeight = itemWidth*4/3;
		FbMgr.setContext(instance);
		initLayout();
		loadGalleryPhotos();
	}
	
	private void initLayout(){		
		Log.d(TAG, "## initLayout... ");
		ViewGroup vBack = findViewById(R.id.vBack); 
		vBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		} );
		Button btClose = findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		} );

		gridView = findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try{
					// Plain string joining with no separator added, so the directory value must
					// already end in one for the path to be valid; a bad position throws and the
					// tap is ignored.
					String filePath = AppMain.facyCameraDir + photoFileNames.get(position);
					openImageViewer(position, filePath);
				} catch (Exception e) { }
		    }
		});		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long itemId) {
				showShareDialog(view, position);
				// Returning true consumes the long press, so the normal item click does not also
				// fire and open the viewer.
				return true;
			}
		});
		
	}	

	/**
	 * The position is passed as a String extra beside the full path, so the receiving activity has
	 * to read it with the same key and type.
	 */
	public void openImageViewer(int position, String filePath){
		try{
			Intent intent = new Intent(instance, ImageViewer.class);
			intent.putExtra("Mode", "Gallery");
			intent.putExtra("Position", String.valueOf(position));			
			intent.putExtra("PhotoFile", filePath);					
			startActivity(intent);
		}catch (Exception e){}
	}
	
	protected void onStart() {
        super.onStart();
        Log.d(TAG, "### onStart().....");
     }	
	
	protected void onPause(){
        super.onPause();      
	   	Log.d(TAG, "### onPause().....");
	}	
	
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "### onResume().....");
		ViewGroup vAdsBannerLayout = findViewById(R.id.adsLayout); 
		// Runs on every resume rather than once in onCreate, so the banner and interstitial calls
		// repeat each time the user comes back to this screen.
		AdsMgr.showAdsBanner(instance, vAdsBannerLayout);
		AdsMgr.showAdsInsters(instance);
	}	
       	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back closes only this activity and returns true so the default handling does not run as
		// well; other keys go to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
    		return true;
		} else {
	    	return super.onKeyDown(keyCode, event);
		}
    }	   	
	
    /**
     * Reads photoFileNames directly rather than holding a copy, so any change to that list must be
     * followed by notifyDataSetChanged or the grid and list fall out of step.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
	    /**
	     * Controls whether each cell's ivBox overlay is shown; it is false here and nothing in
	     * this file sets it.
	     */
	    public boolean showBox = false;
		private DisplayImageOptions displayOptions; 
		
        public Object getItem(int position) {
        	return getPhotoPath(position);
        }

        public ImageAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Bitmaps are cached in memory only, and RGB_565 uses two bytes per pixel instead of
			// four, which halves the memory each thumbnail takes.
			displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        public int getCount() {
        	return photoFileNames.size();
        }

        public String getPhotoPath(int position) {
        	return AppMain.facyCameraDir + photoFileNames.get(position);
        } 
        
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                convertView = inflater.inflate(R.layout.gallery_item_shadow, null);
                // Layout params are set only when a view is first inflated, because recycled views
                // already carry the itemWidth by itemHeight size.
                convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                holder = new ViewHolder();
                holder.photo = convertView.findViewById(R.id.ivPhoto);
                holder.box = convertView.findViewById(R.id.ivBox);
                holder.progress = convertView.findViewById(R.id.prgBar);
                convertView.setTag(holder);
            } else {
                holder =  (ViewHolder) convertView.getTag();
            }
            // The position tag is refreshed on every bind because a recycled view may have shown
            // another position before.
            holder.photo.setTag(position);
            if(this.showBox){
                holder.box.setVisibility(View.VISIBLE);
            } else {
                holder.box.setVisibility(View.GONE);
            }
                  
            String filePath = AppMain.facyCameraDir + photoFileNames.get(position);
            String fileUri = "file://" +  filePath;
    		ImageLoader.getInstance().displayImage(fileUri, holder.photo, displayOptions, 
    			new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
    				public void onLoadingStarted(String imageUri, View view) {
    					super.onLoadingStarted(imageUri, view);
    					// Clearing the drawable when loading starts stops a recycled cell from
    					// briefly showing the old photo of another position.
    					holder.progress.setVisibility(View.VISIBLE);
    					holder.photo.setImageDrawable(null);
    				}
    				public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
    					// The spinner is hidden only on success; nothing else in this listener
    					// hides it.
    					holder.progress.setVisibility(View.GONE);
    				}
    			});
            
            return convertView;    
        }
    }
    
	/**
	 * Caches a cell's child views in its tag so that getView does not repeat the findViewById
	 * lookups when it rebinds a recycled view.
	 */
	public class ViewHolder { 
		ImageView photo; 
		ImageView box;
		ProgressBar progress; 
	}    	
	
	public void loadGalleryPhotos(){
		Log.d(TAG, "## loadGalleryPhotos().....");
		
		// onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
		// thread, so the list is read off the UI thread while the dialog is on screen. The Bitmap
		// result type is not used and is always null.
		AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
			@Override
			protected void onPreExecute() {
				showProgress("Loading...   ");
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				return loadFileNames(params);
			}

			protected Bitmap loadFileNames(String... params) {
				System.gc();
				// Replaces the shared list object rather than filling it in place; the adapter is
				// only created afterwards, in onLoaded, so it reads the new list.
				photoFileNames = SysHelper.getSortedListFiles(AppMain.facyCameraDir);
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap photoBitmap) {
				onLoaded(photoBitmap);
			}

			protected void onLoaded(Bitmap photoBitmap) {
				hideProgress();
				// A new adapter is built after every load, which also binds the grid to the list
				// that has just been read.
				adapter = new ImageAdapter(instance);
				gridView.setAdapter(adapter);
			}

		};
		task.execute("");
	}	

    /**
     * Lets the system media index forget a deleted file; failures are ignored, so the delete
     * itself has already succeeded by the time this runs.
     */
    public void removeFromMediaStore(final String filePath) {
    				try{
		 		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		 		            // On newer systems the path is scanned first to get its content URI,
		 		            // and that URI's row is deleted once the scan calls back.
		 		            MediaScannerConnection.scanFile(instance,
		 		                    new String[] { filePath }, null,
		 		                    new MediaScannerConnection.OnScanCompletedListener() {
		 		                public void onScanCompleted(String path, Uri uri) {
		 		                    // The scan can return a null URI when there is no entry for
		 		                    // the path, in which case nothing is deleted.
		 		                    if (uri != null) {
		 		                    	instance.getContentResolver().delete(uri, null, null);
		 		                    }
		 		                }
		 		            });
		 		        } else {
		 		        	// Older systems are asked to rescan the storage through the
		 		        	// media-mounted broadcast instead of deleting a single row.
		 		        	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + filePath)));
		 		        }
    				} catch (Exception e) {}
    }    
	
	/**
	 * The position is captured when the dialog opens; removing an entry shifts every later index
	 * down by one, so it has to match the list when OK is pressed.
	 */
	public void showDeleteDialog(final int position){
		Log.d(TAG, "## showDeleteDialog().....");
		final Dialog deleteDialog = new Dialog(instance, R.style.dialog_style);
		deleteDialog.setContentView(R.layout.app_dialog);
		TextView tvTitle = deleteDialog.findViewById(R.id.tvTitle);
		tvTitle.setText(" Delete photo?");
		TextView tvMessage = deleteDialog.findViewById(R.id.tvMessage);
		tvMessage.setText("Are you sure to delete this photo ?");
		tvMessage.setGravity(Gravity.LEFT);
		Button btClose = deleteDialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deleteDialog.dismiss();
			}
		} );
		// OK and Cancel are shown and No is hidden, which makes the shared app_dialog layout a
		// two-choice confirm dialog.
		Button btOK = deleteDialog.findViewById(R.id.btOK);
		btOK.setVisibility(View.VISIBLE);
		btOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deleteDialog.dismiss();
				final String filePath;
				try{
					// The file is deleted and its list entry removed before the grid is refreshed
					// and the media store is updated; any exception, including a stale position or
					// a file that stays, shows the error toast.
					filePath = AppMain.facyCameraDir + photoFileNames.get(position);
					File file = new File(filePath);
					if (!file.delete() && file.exists())
						throw new IOException("Not deleted: " + filePath);
					// Removes by int index, not by value, so the entry at this position goes even
					// if the same name appears more than once.
					photoFileNames.remove(position);
					adapter.notifyDataSetChanged();
					removeFromMediaStore(filePath);
					Toast.makeText(instance, "Deleted", Toast.LENGTH_SHORT).show();
				}catch(Exception e){
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
				}
			}
		} );
		Button btNo = deleteDialog.findViewById(R.id.btNo);
		btNo.setVisibility(View.GONE);
		Button btCancel = deleteDialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.VISIBLE);
		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deleteDialog.dismiss();
			}
		} );
		deleteDialog.show();
	}	
	
	
	protected void showShareDialog(final View anchorView, final int position) {
		final Dialog shareDialog = new Dialog(this, R.style.dialog_style);
		shareDialog.setContentView(R.layout.menu_share_photo);
		shareDialog.setCanceledOnTouchOutside(true);
		// The path is fixed when the menu opens, so every action in it works on the photo that was
		// long-pressed.
		final String filePath = AppMain.facyCameraDir + photoFileNames.get(position);
		shareDialog.findViewById(R.id.vDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// Only the position is passed; the delete dialog looks the name up again when OK
				// is pressed.
				showDeleteDialog(position);
				shareDialog.dismiss();
			}
		} );
		shareDialog.findViewById(R.id.vView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				openImageViewer(position, filePath);
				shareDialog.dismiss();
			}
		} );
		shareDialog.findViewById(R.id.vInsta).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialog.dismiss();
				SysHelper.shareToInstagram(instance, filePath);
			}
		} );
		shareDialog.findViewById(R.id.vGPlus).setVisibility(View.GONE);
		View vFacebook = shareDialog.findViewById(R.id.vFacebook);
		vFacebook.setVisibility(View.VISIBLE);
		vFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialog.dismiss();
				try{
					if(FbMgr.isSignedIn()){
						// Posting is tried only when FbMgr reports a signed-in session; otherwise
						// the user is asked to log in, and any exception is just printed.
						FbMgr.postPhotoToWall(filePath, "Facy Camera - Selfie Makeover!");
					} else {
						Toast.makeText(instance, "Please login Facebook!", Toast.LENGTH_LONG).show();
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		} );
		shareDialog.findViewById(R.id.vMore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				SysHelper.sharePhotoChooser(instance, filePath);
				shareDialog.dismiss();
			}
		} );

		Button btClose = shareDialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				shareDialog.dismiss();
			}
		} );
		
    	// The window attributes are changed before show(), with gravity set to top-left so that x
    	// and y count from the screen's top-left corner.
    	WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// Puts the menu's corner at the long-pressed cell's on-screen position, for example (340,
		// 520), so it opens over that cell.
		lp.x = location[0]; lp.y = location[1]; 
		shareDialog.show();
	}	
	
	public void showProgress(String text){
		// A dialog that is already showing is reused and only its message changes, so a second
		// call does not stack another dialog.
		if(progressDialog==null || !progressDialog.isShowing()){
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(text);
		progressDialog.show();			
	}
	
	public void hideProgress(){
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		// Clearing the field lets the next showProgress build a fresh dialog, and calling this
		// when nothing is showing does no harm.
		progressDialog = null;
	}
    	
}
