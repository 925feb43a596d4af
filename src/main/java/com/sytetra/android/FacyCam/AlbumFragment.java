/*
 * Shows one album's photos in a grid and lets the user open, delete or share each one. The list
 * arrives through newInstance as a serialized fragment argument and is read back in onCreateView.
 * That same list backs both the grid adapter and the long-press menu, so grid positions index
 * straight into it. A tap opens the photo in BeautyEditor in external mode, and a long press opens
 * a dialog at the pressed cell with delete, edit, Instagram, Facebook and general share actions.
 */
package com.sytetra.android.FacyCam;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.cloud.FbMgr;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.SysHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AlbumFragment extends Fragment {
	private GridView albumGrid;
	/**
	 * Replaced in onCreateView by the list from the arguments; clicks and the menu look photos up
	 * here by grid position, so it has to stay in step with the adapter.
	 */
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Stores the list under the "photos" key that onCreateView reads back. Any failure here is
	 * only printed, and the fragment is still returned.
	 */
	public static Fragment newInstance(ArrayList<PhotoItem> photos) {
		Fragment f = new AlbumFragment();

		try {
			Bundle args = new Bundle();
			args.putSerializable("photos", photos);
			f.setArguments(args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated without a parent. All setup below sits in the try, so a failure still returns
		// this view, only without listeners or an adapter.
		View rootView = inflater.inflate(R.layout.fragment_album, null);

		try {
			photos = (ArrayList<PhotoItem>) getArguments().getSerializable(
					"photos");

			Log.d("AlbumFragment", "## onCreateView photos... " );
			
			albumGrid = rootView.findViewById(R.id.gridAlbum);
			albumGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// 设置项点击监听
						@Override
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							// The grid is built on this same list, so the position picks out the
							// tapped photo.
							PhotoItem pi = photos.get(position);
							Intent it = new Intent(getActivity(),
									BeautyEditor.class);
							it.putExtra("Mode",
									"EXTERNAL");
							it.putExtra("PhotoFile", pi.getPath());
							startActivity(it);
						}
					});
			albumGrid
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							showPhotoMenu(view, position);
							// Returning true consumes the long press, so the item click listener
							// does not also fire.
							return true;
						}
					});

			GalleryAdapter galleryAdapter = new GalleryAdapter(getActivity(),
					photos);
			albumGrid.setAdapter(galleryAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	// Photo Menu
	protected void showPhotoMenu(View anchorView, final int position) {
		try {
			final Dialog dialog = new Dialog(getActivity(),
					R.style.dialog_style);
			dialog.setContentView(R.layout.menu_share_photo);
			dialog.setCanceledOnTouchOutside(true);

			// The path is read once here, so every action below acts on the pressed photo even if
			// the list changes while the dialog is open.
			final String photoPath = photos.get(position).getPath();

			// delete
			View vDelete = dialog.findViewById(R.id.vDelete);
			vDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try {
						File df = new File(photoPath);
						// A false result from delete() counts as an error only while the file
						// still exists; a file already gone goes on to the media update and the
						// list removal.
						if (!df.delete() && df.exists())
							throw new IOException("Not deleted: " + photoPath);
						
						// 再刷新一下图库，确保缓存里的这个图完全被删除
						AppUtil.updateMediaDelete(photoPath);

						// Removing the item shifts later entries down, and a fresh adapter is set
						// so grid positions match list indexes again.
						photos.remove(position);
						GalleryAdapter galleryAdapter = new GalleryAdapter(
								getActivity(), photos);
						albumGrid.setAdapter(galleryAdapter);
						Toast.makeText(getActivity(),
								"Deleted", Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						Toast.makeText(
								getActivity(),
								"Error occurred!",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// edit
			View vEdit = dialog.findViewById(R.id.vEdit);
			vEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(getActivity(), BeautyEditor.class);
					it.putExtra("Mode", "EXTERNAL");
					it.putExtra("PhotoFile", photoPath);
					startActivity(it);
					dialog.dismiss();
				}
			});
			vEdit.setVisibility(View.VISIBLE);

			// InstaGram
			View vInsta = dialog.findViewById(R.id.vInsta);
			vInsta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					SysHelper.shareToInstagram(getActivity(), photoPath);
				}
			});

			// Facebook
			View vFacebook = dialog.findViewById(R.id.vFacebook);
			vFacebook.setVisibility(View.VISIBLE);
			vFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try {
						// Posting needs a Facebook session; without one only a long toast appears,
						// and errors from the post are printed rather than shown.
						if (FbMgr.isSignedIn())
							FbMgr.postPhotoToWall(photoPath,
									"Facy Camera - Selfie Makeover!");
						else {
							Toast.makeText(getActivity(),
									"Please login Facebook!",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});

			// more
			View vMore = dialog.findViewById(R.id.vMore);
			vMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SysHelper.sharePhotoChooser(getActivity(), photoPath);
					dialog.dismiss();
				}
			});

			Button btClose = dialog.findViewById(R.id.btClose);
			btClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// The window's attributes are edited before show() to pin the dialog's top-left corner
			// to the pressed cell, e.g. a cell on screen at (240, 600) gives x=240, y=600.
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			int[] location = new int[2];
			anchorView.getLocationOnScreen(location);

			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.x = location[0];
			params.y = location[1];

			dialog.show();

		} catch (Exception e) {
			// A failure while building the menu, such as a view missing from the layout, is
			// printed, and the dialog is not shown if it came before show().
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
