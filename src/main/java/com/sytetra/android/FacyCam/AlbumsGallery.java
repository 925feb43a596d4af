/*
 * Builds a tabbed photo browser with one AlbumFragment page per image folder. findGalleries asks
 * the media store for images over 100,000 bytes and groups them by folder. It fills two shared
 * structures together: albumPaths, the ordered folder list, and the galleries map from folder path
 * to PhotoFolder. The pager adapter reads both, so the pager is set up only after they are filled.
 * The app's own photo folder is read from disk and put first when it holds pictures, and ads are
 * requested on each resume.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.AdsMgr;
import com.sytetra.android.FacyCam.libapi.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumsGallery extends AppCompatActivity {
	/**
	 * Set in onCreate and handed to the ad manager in onResume; it holds the most recently created
	 * instance.
	 */
	public static AlbumsGallery instance = null;
	
	/**
	 * Tab i shows the folder at index i of this list.
	 */
	private List<String> albumPaths = new ArrayList<String>();
	private Map<String, PhotoFolder> galleries;
	
	private ViewPager pager;
	private PagerTabStrip tabStrip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.albums_gallery);
		instance  = this;
		
		// findGalleries clears albumPaths before refilling it.
		galleries = findGalleries(this, albumPaths, 0);
		setupPager();
		
	}

	
	public void setupPager(){
		pager = this.findViewById(R.id.pagerAlbums);
		
		// Must follow findGalleries, because the adapter reads albumPaths and galleries for its
		// page count, titles and pages.
		pager.setAdapter(new GalleryPagerAdapter(getSupportFragmentManager()));

		tabStrip = this.findViewById(R.id.tabIndicator);
		tabStrip.setTabBackground(R.drawable.tabindicator_bg);
		tabStrip.setViewPager(pager);
	}
	
	public static String getMainPhotoPath(){
		return AppMain.facyCameraDir;
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.sytetra.android.FacyCam.libapi.Log.d("AlbumsGallery", "### onPause().....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.sytetra.android.FacyCam.libapi.Log.d("AlbumsGallery", "### onResume().....");
		
		ViewGroup adsLayout = findViewById(R.id.adsLayout);
		AdsMgr.showAdsBanner(instance, adsLayout);
		
		AdsMgr.showAdsInsters(instance);
		
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
	// 得到该目录下的图片文件
	public static ArrayList<PhotoItem> findPicsInDir(String dir){
		// Returns an empty list when dir is missing or is not a directory. Errors are printed, and
		// whatever was gathered so far is returned.
		Log.d("AlbumsGallery", "## findPicsInDir... " + dir );
		
		ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
		try{
        	File d = new File(dir);
        	if( d.exists() && d.isDirectory() ){
        		File[] fs = d.listFiles(new FileFilter(){
					@Override
					public boolean accept(File file) {
						String n = file.getAbsolutePath();
						// The suffix test is case-sensitive and applies to the full path, so
						// "a.JPG" or "b.webp" is skipped.
						if( n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") )
							return true;
						
						return false;
					}
				});
        		
        		for(File f : fs){
                	Log.d("AlbumsGallery", " photo: " + f.getAbsolutePath() );
                	photos.add(new PhotoItem(f.getAbsolutePath(), f.lastModified()));
        		}
        	}
			
			// Orders the list by PhotoItem's own compareTo.
			Collections.sort(photos);

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		return photos;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 得到所有的相册及其包含的图片路径
	public static Map<String, PhotoFolder> findGalleries(Context context, List<String> paths, long limitSecs){
        Log.d("AlbumsGallery", "## findGalleries... " );
        
        // Rows arrive newest first and a folder is added to paths on its first row, so folders are
        // ordered by their newest image.
        Map<String, PhotoFolder> galleries = new HashMap<String, PhotoFolder>();
        
        Cursor cursor = null;
        try{
	        // 图片位置
	        String[] proj = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
	        Uri exUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        String order = MediaStore.Images.Media.DATE_ADDED + " desc";
	        String where =  MediaStore.Images.Media.SIZE+">?";
	        // Only images larger than 100,000 bytes are returned; the bound goes in as a query
	        // argument.
	        String minSize = String.valueOf(100 * 1000);
	        String args[] = {minSize};
	        
	        // A null cursor throws below. The catch closes the cursor, if there is one, and returns
	        // whatever was collected so far.
	        cursor = context.getContentResolver().query(exUri, proj, where, args, order);
	        
	        paths.clear();
	        while( cursor.moveToNext() ){
	        	// 对应DATA列
	        	String path = cursor.getString(1); 
	        	// Paths with no slash, or with their only slash at index 0 such as "/a.jpg", have
	        	// no usable folder and are skipped.
	        	if( path.lastIndexOf("/") < 1) continue;
	            String dir = path.substring(0, path.lastIndexOf("/"));
	            
	            // Folders whose path contains "FacyCamera" after the first character are left out
	            // here; the main photo folder is added below from disk.
	            if( dir.indexOf("FacyCamera") > 0 )
	            	continue;
	            
	            if( !galleries.keySet().contains(dir) ){
	            	// The tab name is the last path segment, e.g.
	            	// "/storage/emulated/0/DCIM/Camera" gives "Camera".
	            	String folderName = dir.substring(dir.lastIndexOf("/") + 1, dir.length());
	            	
	            	if( ! paths.contains(dir) )
	            		paths.add(dir);
	            	
	            	Log.d("AlbumsGallery", " path: " + dir );
	            	galleries.put(dir, new PhotoFolder(folderName, dir, new ArrayList<PhotoItem>()));
	            }
	            
	            // 对应DATE_ADDED列
	            long mt = cursor.getInt(2) * 1000L;
	            
	            galleries.get(dir).getItems().add(new PhotoItem(path, mt)); 
	        }// while
	        
	        cursor.close();
	        
	        // main photo path
	        String photoPath = AlbumsGallery.getMainPhotoPath();
	        ArrayList<PhotoItem> mainPhotos = AlbumsGallery.findPicsInDir(photoPath);
	        if( mainPhotos.size() > 0 ){
	        	// 找到图片，才添加表单，否则不添；一般添加在首位
	        	paths.add(0, photoPath);
	        	// A folder already stored under this key is replaced by the list read from disk.
	        	galleries.put(photoPath, new PhotoFolder("FacyCamera", photoPath, mainPhotos));
	        }
	        
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (cursor != null)
    			cursor.close();
    	}
        
        return galleries;
    }
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	// Pager
	class GalleryPagerAdapter extends FragmentPagerAdapter{
		public GalleryPagerAdapter(FragmentManager fm){
    		super(fm);
    	}
    	
    	@Override
    	public int getCount() {
    		// One page per folder; with no folders found the pager is empty.
    		return albumPaths.size();
    	}
    	
    	@Override
    	public CharSequence getPageTitle(int pos) {
    		String title = null;
    		try{
    			// The modulo keeps the index in range. A missing folder or any error gives the
    			// title "FacyCamera".
    			PhotoFolder gallery = galleries.get(albumPaths.get( pos % albumPaths.size() ));
    			// Names longer than 13 characters are cut to 11 plus "...", e.g. "WhatsApp Images"
    			// (15) becomes "WhatsApp Im...".
    			title = (gallery.getName().length() > 13 ? gallery.getName().substring(0, 11) + "..." : gallery.getName());
    		} catch (Exception e) {
    			e.printStackTrace();
    			title = "FacyCamera";
    		}
    		
    		return title;
    	}

    	@Override
    	public Fragment getItem(int position){
    		// FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
    		// the folder's items become the new fragment's argument.
    		return AlbumFragment.newInstance( galleries.get(albumPaths.get( position)).getItems() );
    	}
	}
	
}
