/*
 * Runs a camera scanner screen with a list of past scans. onActivityCreated wires the header
 * buttons and starts the payoff listener. It then loads the reader configuration and, if that
 * works, opens a detection session whose events go to watermarkListener. Audio, barcode and
 * image-watermark detections are handed to the payoff listener's resolver, and results that reach
 * onStandardPayoffResolved are resolved again by DMSResolver. QR codes go straight to
 * DMSResolver.resolveQRCode. Both resolver callbacks end in postResolve, which vibrates, records
 * history and opens either the AR scanner or the browser.
 */
package com.valrivia.hbconnect.talbemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbemex.DMSUtils.DMSDebugLog;
import com.talbemex.DMSUtils.DMSOrientationChangedListener;
import com.talbemex.DMSUtils.DMSSensorMgr;
import com.talbemex.DMSUtils.DMSSpinnerView;
import com.talbemex.dms.DMSIBase;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSManager;
import com.talbemex.dms.DMSMessage;
import com.talbemex.dms.DMSStatus;
import com.talbemex.dms.resolver.ResolveResult;
import com.talbemex.dmsclient.DMSCameraWrapper;
import com.talbemex.dmsclient.DMSImageSource;
import com.talbemex.dmsclient.DMSPayoffListener;
import com.talbemex.dmsclient.DMSSurfaceView;
import com.talbemex.dmsclient.custom.DMSMessageUtils;
import com.talbemex.dmsclient.custom.DMSResolver;
import com.talbemex.dmsclient.custom.HowItWorksActivity;
import com.talbemex.dmsclient.custom.ICallback;
import com.valrivia.hbconnect.ARScanner;
import com.valrivia.hbconnect.BrowserActivity;
import com.valrivia.hbconnect.HomeViewPager;
import com.valrivia.hbconnect.data.ScanHistoryItem;
import com.valrivia.hbconnect.data.ScanHistoryStorage;
import com.valrivia.hbconnect.networking.URLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the orientation callback so the sensor manager can ask this fragment to refocus the
 * camera after the device turns.
 */
public class TalbemexFragment extends Fragment implements  
DMSOrientationChangedListener {


	// Data items
	ArrayList<ScanHistoryItem> mScanHistoryItems;

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * These are static so the anonymous listener below can reach the activity through
	 * TalbemexFragment.mActivity. They are set in onActivityCreated and are null before it runs
	 * and after onDestroy.
	 */
	private static Context mContext = null;
	public static Activity mActivity = null;

	/**
	 * Camera preview view; the watermark resolve callback switches it to its reading state before
	 * postResolve runs.
	 */
	private DMSSurfaceView mSurfaceView = null;

	/**
	 * Shared manager from DMSManager.getInstance(), assigned in onActivityCreated and used again
	 * in onDestroy to stop sources and close the session.
	 */
	DMSManager dmsMgr = null;
	/**
	 * Created only when the reader configuration loads, then handed to openSession as the
	 * session's image input.
	 */
	DMSImageSource imageSource = null;

	/**
	 * May be null if the layout lacks the view, so showSpinner and hideSpinner both check it.
	 */
	private DMSSpinnerView mSpinner = null;

	/**
	 * Singleton taken at construction; its activity and orientation listener are set in
	 * onActivityCreated and cleared in onDestroy.
	 */
	private DMSSensorMgr mSensorMgr = DMSSensorMgr._getInstance();

	private Vibrator vib;

	/**
	 * Time in milliseconds of the last accepted resolve; starting at 0 lets the first resolve pass
	 * postResolve's 3000 ms gate.
	 */
	private long last =0;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static TalbemexFragment newInstance(int sectionNumber) {
		TalbemexFragment fragment = new TalbemexFragment();
		// The section number travels in the argument bundle so it survives the fragment being
		// recreated by the system.
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * With repeat -1 the pattern plays once: wait 0 ms, then vibrate for 100 ms.
	 */
	private long[] pattern = {0,100};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This runs after onCreateView, so getView() already returns the inflated layout used by
		// the findViewById calls below.
		super.onActivityCreated(savedInstanceState);

		mScanHistoryItems = ScanHistoryStorage.readScanHistoryItems(getActivity());

		// The log's context and name are set before the first Write so that call and later ones
		// have them.
		DMSDebugLog._appContext = getActivity().getApplicationContext();
		DMSDebugLog._appName = "DMSDemo";
		DMSDebugLog.Write("DMSDemo.onCreate");

		if (getArguments() != null) {
		}

		// The statics must be set before the dialog below and before the listeners, which read
		// them.
		mActivity = getActivity();
		mContext = mActivity.getApplicationContext();

		//make sure we have a camera
		if (!deviceHasCamera())
		{
			// A missing camera only shows this dialog; setup below still runs.
			AlertDialog alert = new AlertDialog.Builder(mActivity)
			.setTitle("Camera Detection")
			.setMessage("No camera detected, aborting...")
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			}).create();
			alert.show();
		}



		ImageView closeBtn = getView().findViewById(com.valrivia.hbconnect.R.id.left_img);
		closeBtn.setImageResource(com.valrivia.hbconnect.R.drawable.close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});


		// The help button is made visible and opens the how-it-works screen.
		final ImageView helpBtn = getView().findViewById(com.valrivia.hbconnect.R.id.right_img);
		helpBtn.setVisibility(View.VISIBLE);
		helpBtn.setImageResource(com.valrivia.hbconnect.R.drawable.help);
		helpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i= new Intent(mActivity, HowItWorksActivity.class);
				startActivity(i);

			}
		});



		//Set up vibrator
		vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

		mSurfaceView = getView().findViewById(R.id.cameraView);

		// NOTE: add spinner for situations where load/lookup takes awhile.
		mSpinner = getView().findViewById(R.id.circleDView);
		// The spinner is raised above the camera view and stays hidden until a detection calls
		// showSpinner.
		if(mSpinner != null )
		{
			mSpinner.bringToFront();
			mSpinner.Hide();
		}

		// On a standard payoff the watermark is resolved again, and the callback receives a String
		// array: index 0 is the action code, reported and passed to postResolve, and index 1 is
		// the URL to open.
		mActionListener = new DMSPayoffListener(mContext)
		{
			@Override
			public void onStandardPayoffResolved(ResolveResult result) {
				new DMSResolver().resolveWatermark(mContext, result, new ICallback() {
					@Override
					public void call(Object o) {
						try{
							// A callback object that is not a String array, or that has fewer than
							// two entries, throws here and is only logged by the catch below.
							String[] args = (String[])o;

							mSurfaceView.setReadingState();

							mActionListener.getResolver().reportAction(args[0]);

							//Show content view.
							postResolve(args[0], args[1],result);

						}catch(Exception e){
							DMSDebugLog.Write("DMSDemo.resolveStandard", e);
						}
					}
				});

				// Runs as soon as resolveWatermark returns, whether or not its callback has fired
				// yet.
				hideSpinner();
			}
		};

		// start it up...
		mActionListener.start(mActivity
				, getString(com.valrivia.hbconnect.R.string.talbemex_name)
				, getString(com.valrivia.hbconnect.R.string.talbemex_key));

		dmsMgr = DMSManager.getInstance();

		String configJson = getResources().getString(R.string.DMSReadersConfig);

		// try and load detector configuration
		boolean bReadersLoaded = dmsMgr.loadReadersConfigFromJSONString(configJson);

		// Without a loaded configuration no image source, session or sensor wiring is set up; only
		// the status description is shown.
		if (bReadersLoaded) {
			imageSource = new DMSImageSource();

			dmsMgr.setImageProfile(getProfile());

			// reportNewDetectionsOnly - set to false to get every detection, even duplicates
			// set to true to filter detections
			dmsMgr.reportNewDetectionsOnly(true);

			// On failure the error is shown and the image source is not started, but sensor wiring
			// below still happens.
			if (!dmsMgr.openSession(mContext, watermarkListener, imageSource, null)) {
				DMSMessageUtils.ShowError(mActivity, "Open Session Error", "Failed to open a DMS session.");
			} else {
				//Start receiving callbacks
				dmsMgr.startImageSource();
			}

			mSensorMgr.SetActivity(mActivity);
			mSensorMgr.SetOrientationListener(this);

		} else {
			DMSMessageUtils.ShowError(mActivity, "Invalid configuration or Missing Library", DMSStatus.getStatusDescription(dmsMgr.getCurrentDMSStatus()));
		}

		populateHistoryView();
	}

	/**
	 * Fills the history list with titles from mScanHistoryItems; with no items the ListView is
	 * left as it was.
	 */
	private void populateHistoryView() {
		ListView listview = getActivity().findViewById(com.valrivia.hbconnect.R.id.listViewHistory);

		if (mScanHistoryItems.size() != 0) {
			String[] values = new String[mScanHistoryItems.size()];
			for (int i = 0; i < values.length; i++) {
				// Titles keep history order, so list position i matches mScanHistoryItems index i,
				// which the click handler relies on.
				values[i] = mScanHistoryItems.get(i).mTitle;
			}

			final ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < values.length; ++i) {
				list.add(values[i]);
			}

			final StableArrayAdapter adapter = new StableArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, list);
			listview.setAdapter(adapter);

			// The handler reads the field at click time; onResume replaces the field and rebuilds
			// the adapter together, so positions still line up.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (URLParser.is_AR_Scanner_URL(mScanHistoryItems.get(position).mURL)) {
						startARScanner(mScanHistoryItems.get(position).mURL);
					} else {
						BrowserActivity.startBrowser(mContext, mScanHistoryItems.get(position).mURL, com.valrivia.hbconnect.R.drawable.close, false);
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		// History is reread on every resume, so entries that postResolve added while another
		// activity was in front show up on return.
		super.onResume();

		//Reload the scan history on resume
		mScanHistoryItems = ScanHistoryStorage.readScanHistoryItems(getActivity());
		populateHistoryView();
		// Sensor updates resume here and pause in onPause, keeping them active only while the
		// fragment is visible.
		mSensorMgr.onResume();
	}

	@Override
	public void onPause() {
		mSensorMgr.onPause();
		super.onPause();
	}

	/**
	 * Gives each title a fixed id taken from its index. put overwrites, so for titles A, B, A the
	 * map is A to 2 and B to 1, and positions 0 and 2 both report id 2.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void showSpinner() {
		if( mSpinner != null )
		{
			mSpinner.Start();
		}
	}

	private void hideSpinner() {
		if( mSpinner != null )
		{
			mSpinner.Stop();
		}
	}

	/**
	 * Acts on at most one resolve per 3000 ms. With last at 10000, a resolve at 12500 gives 2500
	 * and opens nothing; one at 13001 passes and sets last to about 13001.
	 */
	private void postResolve(String actionCode, String url, ResolveResult result) {

		//quick and dirty concurrent resolve protection
		if(System.currentTimeMillis() - last > 3000)
		{
			// 	trigger vibrator
			vib.vibrate(pattern, -1);


			// An AR URL re-enables back press, records history when a payoff result exists, and
			// starts the AR scanner; any other URL opens the browser.
			if (URLParser.is_AR_Scanner_URL(url)) {
				((HomeViewPager)mActivity).mIgnoreBackPress = false;

				// QR code resolves come without a ResolveResult
				if (result != null) {
					// The history title comes from the standard payoff of the resolve result.
					ScanHistoryStorage.addScanHistoryItem(new ScanHistoryItem(result.getStandardPayoff().getTitle(), url), getActivity());
				}
				startARScanner(url);
			} else {
				BrowserActivity.startBrowser(mContext, url, com.valrivia.hbconnect.R.drawable.close, true);
			}

			last = System.currentTimeMillis();
		}
		// Cleared even when the gate skipped the resolve, so the next image watermark detection
		// can be resolved again.
		ignoreNextImageDetection = false;
	}

	private void startARScanner(String url) {

		// release the camera before the AR scanner opens it
		DMSCameraWrapper cw = DMSCameraWrapper.get();
		if (cw != null) {
			cw.close();
			DMSCameraWrapper.nuke();
		}

		// set our new activity
		Intent i = new Intent(getActivity().getApplicationContext(), ARScanner.class);
		// Both extras are derived from the scanned URL by URLParser: the campaign URL and the
		// starting swatch index.
		i.putExtra("CAMPAIGN_URL", URLParser.getARScannerUrl(url));
		i.putExtra("STARTING_SWATCH", URLParser.indexOfStartingSwatch(url));
		getActivity().startActivity(i);
	}

	private void triggerFlash() {
		DMSCameraWrapper.get().turnOnTorch();
	}

	private boolean isFlashOff() {
		return true;
	}

	/**
	 * Only image watermark detections check this flag; audio and barcode detections resolve every
	 * time.
	 */
	private boolean ignoreNextImageDetection = false;

	/**
	 * Assigned in onActivityCreated; the detection callbacks and onDestroy use its resolver and
	 * stop method.
	 */
	private DMSPayoffListener mActionListener = null;

	/**
	 * Built when the fragment is constructed, before onActivityCreated runs; it reaches the
	 * activity through the static mActivity.
	 */
	private DMSIListener watermarkListener = new DMSIListener() {

		@Override
		public void onStatus(int status) {
			DMSMessageUtils.ShowInfo(TalbemexFragment.mActivity, "DMSIListener Status", DMSStatus.getStatusDescription(status));
		}

		@Override
		public void onAudioWatermarkDetected(DMSMessage detection) {
			if (null == detection) {
				return;
			}

			DMSMessageUtils.LogDMSMessage(detection);

			// The spinner stays up until onStandardPayoffResolved hides it.
			showSpinner();

			// trigger the resolve
			mActionListener.getResolver().resolve(detection.getPayload().getPayloadForResolver());
		}

		@Override
		public void onImageWatermarkDetected(DMSMessage detection) {
			if (null == detection) {
				return;
			}

			DMSMessageUtils.LogDMSMessage(detection);

			// Back press is blocked on every image detection, including ignored ones; postResolve
			// unblocks it only for AR URLs.
			showSpinner();

			((HomeViewPager) mActivity).mIgnoreBackPress = true;

			// resolve only the first detection until postResolve clears the flag
			if (!ignoreNextImageDetection) {
				mActionListener.getResolver().resolve(detection.getPayload().getPayloadForResolver());

				ignoreNextImageDetection = true;
			}
		}

		@Override
		public void onImageBarcodeDetected(DMSMessage detection) {
			if (null == detection) {
				return;
			}

			DMSMessageUtils.LogDMSMessage(detection);

			// may not have a Resolver response, a bar reader here
			showSpinner();

			// trigger the resolve
			mActionListener.getResolver().resolve(detection.getPayload().getPayloadForResolver());
		}

		@Override
		public void onImageQRCodeDetected(DMSMessage detection) {
			if (null == detection) {
				return;
			}

			DMSMessageUtils.LogDMSMessage(detection);

			// may not have a Resolver response, a qr code reader here
			showSpinner();

			// QR codes bypass the payoff resolver, and the null result passed on means postResolve
			// records no history for them.
			new DMSResolver().resolveQRCode(mContext, detection, new ICallback() {
				@Override
				public void call(Object o) {
					String[] args = (String[])o;

					postResolve(args[0], args[1], null);
				}
			});

			// Runs as soon as resolveQRCode returns, whether or not its callback has fired yet.
			hideSpinner();
		}

		@Override
		public void onError(int dmsReturnCode) {
			DMSMessageUtils.ShowError(TalbemexFragment.mActivity, "DMSIListener Error", DMSStatus.getStatusDescription(dmsReturnCode));
		}

		@Override
		public void onWarning(int dmsReturnCode) {
			DMSMessageUtils.ShowWarning(TalbemexFragment.mActivity, "DMSIListener Warning", DMSStatus.getStatusDescription(dmsReturnCode));
		}
	};

	/**
	 * Maps the stored image_profile preference to a profile. A missing key reads as Low, giving
	 * LOW; Medium gives MEDIUM; any other string, such as low or Ultra, falls through to IDLE,
	 * because the comparison is case-sensitive.
	 */
	private DMSIBase.DMS_PROFILES getProfile() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String fp = prefs.getString("image_profile", "Low");
		return	fp.equals("Low") ? DMSIBase.DMS_PROFILES.LOW
				: fp.equals("Medium") ? DMSIBase.DMS_PROFILES.MEDIUM
						: fp.equals("High") ? DMSIBase.DMS_PROFILES.HIGH
								: fp.equals("Idle") ? DMSIBase.DMS_PROFILES.IDLE
										: DMSIBase.DMS_PROFILES.IDLE;
	}

	/**
	 * Probes by opening the camera and releasing it at once. Camera.open() returns null without a
	 * back-facing camera, and release then throws; open throws when the camera is busy. Both cases
	 * end in the catch and return false.
	 */
	private boolean deviceHasCamera() 
	{
		boolean result = false;

		try
		{
			Camera camera = Camera.open();
			camera.release();
			result = true;
		}
		catch (RuntimeException e)
		{
			DMSDebugLog.Write("DMSDemo.deviceHasCamera", e);
		}

		return result;
	}

	@Override
	public void OrientationChangedEvent() {
		// Each orientation change restarts the focus cycle.
		ForceFocus();	
	}

	private void ForceFocus()
	{
		// Skipped when get() returns null, so an orientation change with no open camera does
		// nothing.
		DMSCameraWrapper cw = DMSCameraWrapper.get();
		if (cw != null) {
			cw.KillToggleFocusTask();
			cw.StartToggleFocusTask();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(com.valrivia.hbconnect.R.layout.fragment_talbemex, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// The payoff listener is stopped first, then the image and audio sources, then the session
		// is closed, and the sensor manager is let go last.
		mActionListener.stop(mActivity);
		
		// turn everything off
		dmsMgr.stopImageSource();
		dmsMgr.stopAudioSource();
		dmsMgr.closeSession();

		// Clearing these stops the shared sensor manager from calling back into, or holding, this
		// fragment and its activity after destruction.
		mSensorMgr.SetOrientationListener(null);
		mSensorMgr.SetActivity(null);
		mActivity = null;
		mContext = null;

		super.onDestroy();		
	}	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
