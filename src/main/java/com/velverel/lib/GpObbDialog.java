/*
 * Shows a full-screen dialog that checks the game's expansion files and, when needed, drives the
 * Play expansion downloader, then hands control back through the callbacks passed to the
 * constructor. onCreate builds the views and the downloader stub, and it starts the spinning check
 * animation. onStart and onStop connect and disconnect the stub. realStartDownload asks the
 * service to start; it must run after onCreate, since it touches the views. Service callbacks
 * either update the progress bar, start a background validation once the download completes, or
 * take the failure path. Both outcomes end in validationFinish, which runs one callback and
 * dismisses the dialog.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velverel.gpobb.GpDownloaderService;
import com.velverel.plugin.PluginApkObb;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Implementing IDownloaderClient lets the downloader service report state changes and progress to
 * this dialog through the stub's messenger.
 */
public class GpObbDialog extends Dialog implements IDownloaderClient {
	private static final float SMOOTHING_FACTOR = 0.005f;
	private static final String LOG_TAG = "LVLDownloader";
	private ProgressBar mPB;
	private TextView mLD;
	private TextView mProgressFraction;
	private Activity mContext;
	private ImageView imgRotation;
	private ImageView img_back;

	private IStub mDownloaderClientStub;

	private boolean mCancelValidation;

	/**
	 * Only records the latest state reported by the service; nothing else here reacts to it.
	 */
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
		}
	}

	private void setButtonPausedState(boolean paused) {
		mStatePaused = paused;
		int stringResourceID = paused ? R.string.text_button_resume
				: R.string.text_button_pause;
	}

	private boolean mStatePaused;
	private int mState;

	private IDownloaderService mRemoteService;
	private PluginApkObb obbManager;

	/**
	 * continueGame runs after a successful validation; showDialog runs after a failed validation
	 * or a failed download.
	 */
	private Runnable continueGame, showDialog, quitGame;
	/**
	 * Once realStartDownload has asked the service to start, further calls do nothing, even when
	 * no download was required.
	 */
	private boolean started;
	
	public GpObbDialog(Activity context, Runnable continueGame, Runnable showDialog, Runnable quitGame) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		obbManager = PluginApkObb.getInstance();
		this.continueGame = continueGame;
		this.showDialog = showDialog;
		this.quitGame = quitGame;
		started = false;
	}

	private void onClose() {
		dismiss();
	}

	private void onBack() {
		onClose();

	}

	public void realStartDownload() {
		if (started)
			return;
		try {
			Intent launchintent = mContext.getIntent();
			Intent intentToLaunchThisActivityFromNotification = new Intent(
					mContext, mContext.getClass());
			// NEW_TASK with CLEAR_TOP makes a tap on the download notification return to the
			// existing host activity instead of stacking a new copy.
			intentToLaunchThisActivityFromNotification
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentToLaunchThisActivityFromNotification.setAction(launchintent
					.getAction());

			// getCategories returns null when the launch intent has no categories, so the loop is
			// guarded.
			if (launchintent.getCategories() != null) {
				for (String category : launchintent.getCategories()) {
					intentToLaunchThisActivityFromNotification
							.addCategory(category);
				}
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, intentToLaunchThisActivityFromNotification,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Request to start the download
			int startResult = DownloaderClientMarshaller
					.startDownloadServiceIfRequired(mContext, pendingIntent,
							GpDownloaderService.class);
			// Set only after the start call returns, so a NameNotFoundException leaves started
			// false and a later call tries again.
			started = true;
			// The DownloaderService has started downloading the files,
			// show progress
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				// When no download is required, the dialog stays in its checking state and this
				// method does nothing more.
				initializeDownloadUI();
				return;
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		xAPKS = PluginApkObb.getXapks();

		// initializeUI must run first because initializeCheckUI dereferences the views it looks
		// up.
		initializeUI();
		initializeCheckUI();

	}

	public IDownloaderService getmRemoteService() {
		return mRemoteService;
	}

	public void setmRemoteService(IDownloaderService mRemoteService) {
		this.mRemoteService = mRemoteService;
	}

	private PluginApkObb.XAPKFile[] xAPKS;

	/**
	 * Runs fileIsOk on an AsyncTask background thread; onPostExecute runs on the UI thread and
	 * maps true to code 1 and false to code 2.
	 */
	void validateXAPKZipFiles() {

		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {

				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				return obbManager.fileIsOk();
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					validationFinish(1);
				} else {
					validationFinish(2);
				}
				super.onPostExecute(result);
			}

		};

		validationTask.execute(new Object());
	}

	/**
	 * Code 1 continues the game and any other code shows the failure dialog; the dialog is
	 * dismissed in both cases, after the callback.
	 */
	private void validationFinish(int code) {

		if (code == 1) {
			continueGame.run();
		} else {
			showDialog.run();
		}

		onClose();
	}

	private void initializeCheckUI() {
		mPB.setVisibility(View.INVISIBLE);
		mProgressFraction.setVisibility(View.INVISIBLE);
		mLD.setVisibility(View.INVISIBLE);
		startRotate();
	}

	private void initializeDownloadUI() {
		mPB.setVisibility(View.VISIBLE);
		mProgressFraction.setVisibility(View.VISIBLE);
		mLD.setVisibility(View.INVISIBLE);
		stopRotate();
	}

	/**
	 * 初始化界面
	 */
	private void initializeUI() {
		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been added.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				GpDownloaderService.class);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mPB = (ProgressBar) findViewById(R.id.progressBar);
		mLD = (TextView) findViewById(R.id.loading);
		mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
		imgRotation = (ImageView) findViewById(R.id.update_image);
		img_back = (ImageView) findViewById(R.id.img_back);

	}

	/**
	 * 开始旋转
	 */
	private void startRotate() {
		if (imgRotation != null) {

			Animation operatingAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.img_animation);
			// A linear interpolator keeps the rotation at constant speed, with no easing where the
			// animation repeats.
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);

			imgRotation.startAnimation(operatingAnim);

		}
	}

	/**
	 * Nulling imgRotation makes later calls to stopRotate and startRotate do nothing, so the
	 * spinner cannot come back after the download view is shown.
	 */
	private void stopRotate() {
		if (imgRotation != null) {
			imgRotation.setVisibility(View.INVISIBLE);
			img_back.setVisibility(View.INVISIBLE);
			imgRotation.clearAnimation();
			imgRotation = null;
		}
	}

	@Override
	protected void onStart() {
		// Binding follows visibility: the stub connects in onStart and disconnects in onStop, and
		// it is null only before onCreate has run.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(mContext);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(mContext);
		}
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Gives the service this dialog's messenger so that state and progress callbacks reach it.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		boolean paused;
		Log.e("down", "wo");
		// Active states clear the paused flag. Completion starts validation, and the failure
		// states go to validationFinish(2); both return before the paused flag is set. Any state
		// not listed counts as paused.
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
		case IDownloaderClient.STATE_FETCHING_URL:
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			break;
		case IDownloaderClient.STATE_COMPLETED:
			Log.w("com", "completed");
			validateXAPKZipFiles();
			return;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			paused = true;
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
			// A failed download takes the failure path, which closes the dialog.
			validationFinish(2);
			return;
		default:
			paused = true;
		}

		setButtonPausedState(paused);
	}

	/**
	 * Sets the state of the various controls based on the progressinfo object
	 * sent from the downloader service.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Shifting right by 8 divides both byte counts by 256, so they fit in the int that
		// ProgressBar takes while their ratio stays the same. For example, 3,000,000,000 bytes
		// becomes 11,718,750, whereas the raw value would overflow an int.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// The text is built from the unshifted byte counts, so it shows the exact figures.
		mProgressFraction
				.setText(Helpers.getDownloadProgressString(
						progress.mOverallProgress, progress.mOverallTotal));

	}
}
