/*
 * Builds the settings screen: initLayout wires each row of the options layout to a handler that
 * flips a stored integer preference, opens an external page, starts another activity, or signs in
 * and out of Facebook through FbMgr. Each toggle reads its PrefSave key once to pick the checked
 * or unchecked drawable. On click it writes 0 or 5 and swaps the drawable, so the screen and the
 * store stay in step. The static instance field lets handlers and FbMgr callbacks reach the
 * activity as a Context. onResume registers the FbMgr auth listener and the ads each time the
 * screen returns, and sign-in results come back through onActivityResult and refreshFacebookUi.
 */
package com.sytetra.android.FacyCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.cloud.FbMgr;
import com.sytetra.android.FacyCam.libapi.AdsMgr;
import com.sytetra.android.FacyCam.libapi.AppShare;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.PrefSave;
import com.sytetra.android.FacyCam.libapi.SysHelper;

public class AppOptions extends Activity {
	/**
	 * Set in onCreate and never cleared here; the anonymous listeners and FbMgr callbacks use it
	 * as the Context for toasts and intents, so it refers to the most recently created instance.
	 */
	public static AppOptions instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AppMain", "## onCreate ...");
		
		this.setContentView(R.layout.app_options);
		// initLayout must run after setContentView, because every findViewById lookup in it
		// expects the app_options views to exist already.
		instance = this;		
		initLayout();
	}
	
	public void initLayout() {
        Log.d("AppMain", "## initLayout ... ");
        
        // ===== Back =====
        ViewGroup vBack = findViewById(R.id.vBack);
        // The back row and the close button below both just finish this activity.
        vBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        // ===== Close-button =====
        Button btClose = findViewById(R.id.btClose);
        btClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        // ===== Use Homepage =====
        final ImageButton homeButton = findViewById(R.id.btUseHome);
        // Rule shared by all four switches: any stored value above 0 counts as on, and a click
        // writes 0 to turn it off or 5 to turn it on, changing the background in the same branch.
        // The homepage key defaults to 5, so it reads as on until the user first turns it off.
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (PrefSave.getInt("App_Show_Homepage", 5) > 0) {
                    PrefSave.setInt("App_Show_Homepage", 0);
                    homeButton.setBackgroundResource(R.drawable.btn_checkoff);
            	}
            	else {
                    PrefSave.setInt("App_Show_Homepage", 5);
                    homeButton.setBackgroundResource(R.drawable.btn_checkon);
            	}
            }
        });
    	// The initial drawable uses the same default (5) as the click handler, so a fresh install
    	// shows checked and the first click stores 0 and shows unchecked.
    	if (PrefSave.getInt("App_Show_Homepage", 5) > 0) {            	
            homeButton.setBackgroundResource(R.drawable.btn_checkon);
    	}
    	else {
            homeButton.setBackgroundResource(R.drawable.btn_checkoff);
    	}
    	// ===== Camera Live preview =====
    	final ImageButton rtPreviewButton = findViewById(R.id.btRtPreview);
    	rtPreviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Live preview also defaults to on (5) when the key has never been written.
            	if (PrefSave.getInt("Camera_Live_Preview", 5) > 0) {
            		PrefSave.setInt("Camera_Live_Preview", 0);
            		rtPreviewButton.setBackgroundResource(R.drawable.btn_checkoff);
            	}
            	else {
            		PrefSave.setInt("Camera_Live_Preview", 5);
            		rtPreviewButton.setBackgroundResource(R.drawable.btn_checkon);
            	}
            }
        });
    	if (PrefSave.getInt("Camera_Live_Preview", 5) > 0) {
    		rtPreviewButton.setBackgroundResource(R.drawable.btn_checkon);
    	}
    	else {
    		rtPreviewButton.setBackgroundResource(R.drawable.btn_checkoff);
    	}
    	// ===== Camera Timer repeat =====
    	final ImageButton camTimerButton = findViewById(R.id.btCamTimer);
    	camTimerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Timer repeat defaults to 0, so it starts unchecked and the first click stores 5.
            	if (PrefSave.getInt("Camera_Timer_Repeat", 0) > 0) {
            		PrefSave.setInt("Camera_Timer_Repeat", 0);
            		camTimerButton.setBackgroundResource(R.drawable.btn_checkoff);
            	}
            	else {
            		PrefSave.setInt("Camera_Timer_Repeat", 5);
            		camTimerButton.setBackgroundResource(R.drawable.btn_checkon);
            	}
            }
        });
    	if (PrefSave.getInt("Camera_Timer_Repeat", 0) > 0) {
    		camTimerButton.setBackgroundResource(R.drawable.btn_checkon);
    	}
    	else {
    		camTimerButton.setBackgroundResource(R.drawable.btn_checkoff);
    	}
    	// ===== Camera Grid lines =====
    	final ImageButton camGridButton = findViewById(R.id.btCamGrid);
    	camGridButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Grid lines default to 0 as well and so start unchecked.
            	if (PrefSave.getInt("Camera_Grid_Lines", 0) > 0) {
            		PrefSave.setInt("Camera_Grid_Lines", 0);
            		camGridButton.setBackgroundResource(R.drawable.btn_checkoff);
            	}
            	else {
            		PrefSave.setInt("Camera_Grid_Lines", 5);
            		camGridButton.setBackgroundResource(R.drawable.btn_checkon);
            	}
            }
        });
    	if (PrefSave.getInt("Camera_Grid_Lines", 0) > 0) {
    		camGridButton.setBackgroundResource(R.drawable.btn_checkon);
    	}
    	else {
    		camGridButton.setBackgroundResource(R.drawable.btn_checkoff);
    	}
    	// ===== Follow/Like on Facebook =====
    	ViewGroup vFbFans = findViewById(R.id.vFbFans);
    	vFbFans.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	SysHelper.showFacebookLike();
            }
        });
        // ===== Follow/Like on GPlus =====
        ViewGroup vGFans = findViewById(R.id.vGFans);
        vGFans.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	SysHelper.showGPlusLike();
            }
        });
        // ===== Google Plus connection =====
        final ViewGroup vGPlus = findViewById(R.id.vGPlus);
        final TextView tvGPlus = findViewById(R.id.tvGPlus);
        final Button btGPlus = findViewById(R.id.btGPlus);
        Button btGShare = findViewById(R.id.btGShare);
    	// The Google Plus row and its three controls are all set GONE here, and nothing in this
    	// class shows them again.
    	vGPlus.setVisibility(View.GONE);
    	tvGPlus.setVisibility(View.GONE);
    	btGPlus.setVisibility(View.GONE);
    	btGShare.setVisibility(View.GONE);
        
        // ===== Facebook connection =====
        final ViewGroup vFacebook = findViewById(R.id.vFacebook);
        final TextView tvFacebook = findViewById(R.id.tvFacebook);
        final Button btFacebook = findViewById(R.id.btFacebook);
        final Button btFbShare = findViewById(R.id.btFbShare);
    	vFacebook.setVisibility(View.VISIBLE);
    	// Sign-in state is read once while the layout is built; later changes come through the
    	// login click handler, the auth listener, or onActivityResult.
    	if (FbMgr.isSignedIn()) {
    		tvFacebook.setText(FbMgr.getUserName());
    		btFacebook.setText("Logout");
    		btFbShare.setVisibility(View.VISIBLE);
    	}
    	else {
    		tvFacebook.setText("Facebook");
    		btFacebook.setText("Login");
    		btFbShare.setVisibility(View.GONE);
    	}
    	// FbLogin-button
    	btFacebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The connectivity check comes first, so with no connection neither sign-in nor
            	// sign-out runs. Sign-out updates the row at once, while sign-in only starts the
            	// flow, whose result arrives later through the listener set in onResume or through
            	// onActivityResult.
            	if (!SysHelper.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();    		                    	
            	}
            	else if (FbMgr.isSignedIn()) {
            		FbMgr.signOut();
            		tvFacebook.setText("Facebook");
            		btFacebook.setText("Login");
            		btFbShare.setVisibility(View.GONE);
            	}
            	else {
            		FbMgr.startAuthor();
            	}
            }
        });
    	// FbShare-button
    	btFbShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (!SysHelper.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();    		                    	
            	}
            	else {
            		String msg = "Facy Camera - Selfie Makeover!";
            		String url = "https://play.google.com/store/apps/details?id=com.sweetcam.beautycam.sweetcamcoder.cameraeditor";
            		// The share text and store link are fixed strings handed to FbMgr.shareOnWall;
            		// nothing is shared without a connection.
            		FbMgr.shareOnWall(msg, url);
            	}
            }
        });
    	
        // ===== Instagram =====
        ViewGroup vInsta = findViewById(R.id.vInsta);
        TextView tvInsta = findViewById(R.id.tvInsta);
        Button btInsta = findViewById(R.id.btInsta);
        // The Instagram row and its controls are hidden unconditionally, like the Google Plus row.
        vInsta.setVisibility(View.GONE);
        tvInsta.setVisibility(View.GONE);
        btInsta.setVisibility(View.GONE);
        
        // ===== About dialog =====
        ViewGroup vAbout = findViewById(R.id.vAbout);
        vAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	showAboutDialog();
            }
        });
        // ===== Help dialog =====
        ViewGroup vHelp = findViewById(R.id.vHelp);
        vHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// On non-gold builds, opening help also shows a message and clears AppShare shared
            	// state before the browser opens; gold builds only open the page.
            	if (!AppMain.goldVersion) {
            		Log.showMsg("This is beta version! Reset Shared feature!");
            		AppShare.resetShared();
            	}
            	SysHelper.openBrowser("https://www.developer.example/help/");
            }
        });
        // ===== Rate-us button =====
        ViewGroup vRateUs = findViewById(R.id.vRateUs);
        vRateUs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	SysHelper.openMarketStore("market://details?id=com.sweetcam.beautycam.sweetcamcoder.cameraeditor");
            }
        });
        // ===== MoreApps button =====
        ViewGroup vMoreApps = findViewById(R.id.vMoreApps);
        vMoreApps.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // ===== Contact-button =====
        ViewGroup vContact = findViewById(R.id.vContact);
        vContact.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
            try {
                // ACTION_SEND with text/plain plus a chooser lets the user pick any app able to
                // send text. The catch prints the trace instead of letting a failed start crash
                // the screen.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Facy Camera support");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "...");
                instance.startActivity(Intent.createChooser(emailIntent, "Send Message"));
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
            }
        });
        // ===== LegalNotice button =====
        ViewGroup vLegal = findViewById(R.id.vLegal);
        vLegal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// InAppBrowser receives a page key in the WebUrl extra rather than a link; the
            	// legal and privacy rows differ only in that key.
            	Intent intent = new Intent(instance, InAppBrowser.class);
        		intent.putExtra("WebUrl", "LegalNotices");
            	startActivity(intent);
            }
        });
        // ===== PrivacyPolicy button =====
        ViewGroup vPrivacy = findViewById(R.id.vPrivacy);
        vPrivacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(instance, InAppBrowser.class);
        		intent.putExtra("WebUrl", "PrivacyPolicy");
            	startActivity(intent);
            }
        });
        // ===== Reset-button =====
        ViewGroup vReset = findViewById(R.id.vReset);
        vReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// On gold builds this handler only shows Done and closes the screen; non-gold
            	// builds also clear AppShare shared state first.
            	if (!AppMain.goldVersion) {
            		Log.showMsg("This is beta version! Reset Shared feature!");
            		AppShare.resetShared();
            	}
                Toast.makeText(instance, "Done", Toast.LENGTH_LONG).show();    		                    	
            	finish();
            }
        });
    }

    public void showAboutDialog() {
    	Log.d("AppMain", "## showAboutDialog ... ");
		// A new Dialog is built on every call, and its close button dismisses just that instance
		// through the captured final reference.
		final Dialog dlgAbout = new Dialog(this, R.style.dialog_style);
		dlgAbout.setContentView(R.layout.about_dialog);
		
		Button btClose = dlgAbout.findViewById(R.id.btClose);
		btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAbout.dismiss();
			}
		});
		
		dlgAbout.show();
    }

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("AppMain", "### onStart().....");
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
		
		// ===== Facebook handler =====
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			@Override
			public void onLoginSuccess(String uId) {
				// A successful login toasts the id passed in and redraws the Facebook row; failure
				// and error only toast and leave the row unchanged.
				Toast.makeText(instance, "Welcome " + uId, Toast.LENGTH_SHORT).show();
                refreshFacebookUi();
			}
			@Override
			public void onLoginFailed(String error) {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onError(boolean type, String msg) {
				Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();	
			}
		});
		
		// ====== Ads =====
		ViewGroup mainLayout = findViewById(R.id.adsLayout);
		// The banner is placed into the adsLayout container, and an interstitial is requested on
		// every resume too.
		AdsMgr.showAdsBanner(instance, mainLayout);
		AdsMgr.showAdsInsters(instance);
	}
    
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		Log.d("AppMain", "# onActivityResult" );
    	// Only request code 64206 is handled: the result goes to FbMgr first, so refreshFacebookUi
    	// then sees the updated sign-in state. Other codes fall through and do nothing.
    	switch (reqCode) {
    	case 64206:
    		FbMgr.onActivityResult(reqCode, resCode, data);
            refreshFacebookUi();
    		break;
    	default:
    		break;
    	}
    }
    
    public void refreshFacebookUi() {
    	try {
    		// Only the signed-in state is drawn here; the signed-out labels are set by initLayout
    		// and the logout branch. The catch keeps a failed lookup or cast from crashing the
    		// callback.
    		if (FbMgr.isSignedIn()) {
        		((TextView)findViewById(R.id.tvFacebook)).setText(FbMgr.getUserName());
        		((Button)findViewById(R.id.btFacebook)).setText("Logout");
        		findViewById(R.id.btFbShare).setVisibility(View.VISIBLE);
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
}
