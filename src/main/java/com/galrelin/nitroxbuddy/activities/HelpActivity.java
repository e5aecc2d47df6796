/*
 * Plays tutorial videos one chapter and step at a time. updateNavigation asks AccountService for
 * the video url of the current position; urlCallback stores the url, and loadContent swaps in a
 * Vzaar or YouTube fragment that matches the url's provider. The next and previous buttons and the
 * module overlay change chapter and step, then call updateNavigation again. A progress dialog
 * covers the wait, and the callback or the web view client closes it. On pause the video fragment
 * is removed, and onResumeFragments rebuilds it from the cached url without a new request.
 */
package com.galrelin.nitroxbuddy.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.video.VideoFragmentListener;
import com.galrelin.common.video.VideoUrls;
import com.galrelin.common.video.fragments.VzaarFragment;
import com.galrelin.common.video.fragments.YoutubeFragment;
import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.common.networking.ResponseCallback;
import com.galrelin.common.ui.overlays.ModuleSelectionOverlay;
import com.galrelin.nitroxbuddy.AccountService;
import com.galrelin.nitroxbuddy.R;

public class HelpActivity extends AppCompatActivity implements VideoFragmentListener {

	// Receives the video url for the current chapter and step
	private ResponseCallback<String> urlCallback = new ResponseCallback<String>() {
		@Override
		public void onSuccess(String value) {
			contentUrl = value;
			loadContent();
			// With a web view and a url, the dialog stays up until webViewClient reports the page
			// finished or failed.
			if (webView == null || contentUrl == null) {
				ProgressDialogHelper.dismiss();
			}
		}

		@Override
		public void onError(String errorMessage) {
			Toast.makeText(HelpActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			ProgressDialogHelper.dismiss();
		}
	};

	// Overlay for navigation
	protected final ModuleSelectionOverlay overlay = new ModuleSelectionOverlay();

	// Buttons
	private Button nextButton;
	private Button previousButton;
	private WebView webView;

	// Content url
	private String contentUrl;
	/**
	 * Set by onReloadRequested and cleared in onResume; nothing else reads it.
	 */
	private boolean reloadPending;

	// Fragment responsible for displaying help stuff
	private Fragment contentFragment;

	// Tutorial chapter and step
	private int chapter;
	/**
	 * Steps per chapter, as the next listener enforces: chapters 1, 3, 4, 6 and 7 have 2, chapter
	 * 2 has 3, and chapter 5 has 1.
	 */
	private int step;

	private void updateNavigation() {
		// Load tutorial video
		if (chapter > 0 && step > 0) {
			// Shown only when a request went out, since only its reply dismisses the dialog
			if (AccountService.getInstance().requestTutorialVideos(chapter, step, urlCallback)) {
				ProgressDialogHelper.show(this);
			}
		}

		// Disable next and previous button where applicable
		previousButton.setEnabled(chapter > 1 || step > 1);
		// Next is disabled only at chapter 7 step 2, the last video; previous is disabled only at
		// chapter 1 step 1.
		nextButton.setEnabled(chapter < 7 || step < 2);
	}

	private void loadContent() {
		// Reload content url display
		if (contentUrl != null) {

			VideoUrls.Provider provider = VideoUrls.getProvider(contentUrl);

			// Open appropriate fragment for display
			if (contentFragment != null) {
				FragmentManager fmgr = getSupportFragmentManager();
				FragmentTransaction transact = fmgr.beginTransaction();
				// The old video fragment is removed before the new one is added, so two players
				// never share the container.
				transact.remove(contentFragment);
				transact.commit();
			}

			contentFragment = null;
			// Providers other than these two leave contentFragment null, and nothing is added.
			switch (provider) {
				case Vzaar:
					VzaarFragment vzaarFragment = new VzaarFragment();
					vzaarFragment.setUrl(contentUrl);
					vzaarFragment.setVideoId(VideoUrls.getVideoId(contentUrl));
					vzaarFragment.setListener(this);
					contentFragment = vzaarFragment;
					break;
				case Youtube:
					YoutubeFragment youtubeFragment = new YoutubeFragment();
					youtubeFragment.setVideoId(VideoUrls.getVideoId(contentUrl));
					youtubeFragment.setListener(this);
					youtubeFragment.setMode(1);
					contentFragment = youtubeFragment;
					break;
			}

			// Set fragment if present
			if (contentFragment != null) {
				FragmentManager fmgr = getSupportFragmentManager();
				FragmentTransaction transact = fmgr.beginTransaction();
				transact.add(R.id.classcontent, contentFragment);
				transact.commit();
			}
		}
		// Both buttons start invisible in onCreate and appear on the first loadContent, which
		// onResumeFragments triggers even before a url arrives.
		nextButton.setVisibility(View.VISIBLE);
		previousButton.setVisibility(View.VISIBLE);
	}

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: at chapter 2 step 3 a tap gives step 4, which exceeds 3, so the position
			// becomes chapter 3 step 1. At chapter 7 step 2 the step is clamped back to 2.
			step++;

			// For each chapter, go to the next if current step exceeds number of videos per step
			switch(chapter) {
				case 1:
				case 3:
				case 4:
				case 6:
					if (step > 2) {
						step = 1;
						chapter++;
					}
					break;
				case 2:
					if (step > 3) {
						step = 1;
						chapter++;
					}
					break;
				case 5:
					if (step > 1) {
						step = 1;
						chapter++;
					}
					break;
				case 7:
					if (step > 2) {
						step = 2;
					}
					break;
			}
			updateNavigation();
		}
	};

	private View.OnClickListener previousClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			step--;
			// Stepping back from step 1 moves to the last step of the previous chapter. Example:
			// chapter 3 step 1 becomes chapter 2 step 3, and chapter 6 step 1 becomes chapter 5
			// step 1. Chapter 1 stays at step 1.
			if (step == 0) {
				switch(chapter) {
					case 1:
						step = 1;
						break;
					case 2:
					case 4:
					case 5:
					case 7:
						chapter--;
						step = 2;
						break;
					case 3:
						chapter--;
						step = 3;
						break;
					case 6:
						chapter--;
						step = 1;
						break;
				}
			}
			updateNavigation();
		}
	};

	/**
	 * Reset before each overlay show; a cancel sets it, so the dismiss that follows a cancel keeps
	 * the current position.
	 */
	private boolean dismissedByCancel;

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dismissedByCancel = true;
		}
	};

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// If not cancelled, update
			if (!dismissedByCancel) {
				// Take action if the module and step have changed
				Pair<Integer, Integer> modulePair = overlay.getSelection();
				// The Integer values are unboxed for these comparisons, and an unchanged selection
				// sends no new video request.
				if (chapter != modulePair.first || step != modulePair.second) {
					chapter = modulePair.first;
					step = modulePair.second;
					updateNavigation();
				}
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tutorial);

		nextButton = (Button) findViewById(R.id.button_next);
		nextButton.setOnClickListener(nextClickListener);
		nextButton.setVisibility(View.INVISIBLE);

		previousButton = (Button) findViewById(R.id.button_previous);
		previousButton.setOnClickListener(previousClickListener);
		previousButton.setEnabled(false);
		previousButton.setVisibility(View.INVISIBLE);

		chapter = 1;
		step = 1;
		// Starts the first video request for chapter 1 step 1.
		updateNavigation();
		ActivityHelper.configure(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add navigation menu
		getMenuInflater().inflate(R.menu.help_navigate, menu);
		return true;
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
			case R.id.menuitem_navigate:

				// Options is an inner class of ModuleSelectionOverlay, so it is built from this
				// overlay instance.
				ModuleSelectionOverlay.Options options = overlay.new Options();
				options.items = null;
				options.title = getString(R.string.menu_help);
				options.selectedModule = chapter;
				options.selectedStep = step;
				options.itemsResource = R.raw.tutorial_modules;
				overlay.setup(this, options, null);
				overlay.setOnCancelListener(cancelListener);
				overlay.setOnDismissListener(dismissListener);
				dismissedByCancel = false;
				overlay.show();
				break;

			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}

	@Override
	protected void onPause() {
		// Pause webview
		if (webView != null) {
			// Loading a blank page stops playback in the web view before the fragment goes away.
			webView.loadUrl("about:blank");
		}

		if (contentFragment != null) {
			FragmentManager fmgr = getSupportFragmentManager();
			FragmentTransaction transact = fmgr.beginTransaction();
			transact.remove(contentFragment);
			transact.commit();
			// Nulled so loadContent does not try to remove it a second time.
			contentFragment = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reloadPending) {
			reloadPending = false;
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Rebuilds the player from the cached contentUrl when fragments resume, so returning to
		// the screen shows the same video.
		loadContent();
	}

	protected WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (webView != null) {
				webView.setVisibility(View.VISIBLE);
			}
			ProgressDialogHelper.dismiss();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(HelpActivity.this, description, Toast.LENGTH_SHORT).show();
			ProgressDialogHelper.dismiss();
			if (webView != null) {
				webView.setVisibility(View.INVISIBLE);
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onWebViewReady(WebView contentView) {
		webView = contentView;
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			// Lets the video start without a tap inside the web view.
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(new WebChromeClient());
		}
	}

	@Override
	public void onReloadRequested() {
		reloadPending = true;
	}
}
