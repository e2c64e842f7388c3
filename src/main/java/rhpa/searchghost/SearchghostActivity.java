/*
 * Runs a full-screen activity that puts a SurfView and an ad banner into the layout and picks
 * Korean or English text from the device locale. It feeds the view from two sources: AudioReader
 * sample blocks go to setfrequency, and orientation azimuth readings go to setrotate. The audio
 * reader starts in onCreate and stops in onDestroy. The sensor listener is registered in onResume
 * and removed in onPause, and the ad view is resumed and paused at the same points.
 */
package rhpa.searchghost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class SearchghostActivity extends Activity {
	SurfView	m_myview;
	public RelativeLayout layout;
	public RelativeLayout main;
	boolean fboot = true;
	private AudioReader audioReader;
	private SensorManager mSensorManager;              
	private float[] mValues;                                                                
	private AdView adView;
	
	
	/**
	 * doStart asks for blocks of inputBlockSize times sampleDecimate samples, so 256 samples per
	 * read at 8000 Hz.
	 */
	private int sampleRate = 8000;              
	private int inputBlockSize = 256;
	private int sampleDecimate = 1;
	Handler mHandler;
	int language = 1;
	
	private static final String MY_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView, which comes
		// later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		m_myview = new SurfView(this);
		m_myview.m_SearchghostActivity = this;

	    Locale lang = getResources().getConfiguration().locale;
	    String lancode = lang.getLanguage();
	    setContentView(R.layout.main);
	    // language is 1 for a Korean locale and 2 for any other; the view, toasts, menu and info
	    // dialog all branch on it.
	    if(lancode.equals("ko"))
	    	language =1;
	    else
	    	language =2;
	    m_myview.language = language;
	    
	    
		audioReader = new AudioReader();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// audioReader must be created first, because doStart calls startReader on it.
		doStart(m_myview);
		// The sensor manager is set here, before onResume uses it to register the listener.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  	
		if(language ==1)	
			Toast.makeText(this, "검색이 시작됩니다.", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, "Start Detector.", Toast.LENGTH_SHORT).show();
    
		main=(RelativeLayout)findViewById(R.id.main);
		// findViewById works only after setContentView has inflated R.layout.main.
		main.addView(m_myview);

		  // Create the adView
	    adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(MY_AD_UNIT_ID);
	    // Add the AdView to the view hierarchy.
	    layout = (RelativeLayout)findViewById(R.id.benner);
	    layout.addView(adView);
	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	
	}
	
	 @Override
	public boolean onCreateOptionsMenu(Menu menu){
		if(language ==1)	
			menu.add(Menu.NONE, 1, Menu.NONE, "정보").setIcon(android.R.drawable.ic_menu_help);
		else
			menu.add(Menu.NONE, 1, Menu.NONE, "Infomation").setIcon(android.R.drawable.ic_menu_help);
		super.onCreateOptionsMenu(menu);
		return true;
	 }

	 public boolean onOptionsItemSelected(MenuItem item) {
		  boolean bReturn = true;
		  // Item 1 is the only item added in onCreateOptionsMenu; any other id returns false so
		  // the framework handles it.
		  switch (item.getItemId()) {
		  case 1:
			    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				if(language ==1)	
				{
				    dialog.setTitle("사용정보");
				    dialog.setMessage(
				    	"유령이 붉은 점으로 표시됩니다.\n거리는 마이크  감도에 따라 천차만별입니다.\n오랜시간 아무것도 나타나지 않으면  감도를 높이세요(정확도는 떨어짐).\n\n" +
				    	"* 오작동 요소\n(시끄러운 장소, 빠른 움직임, 전자기기)\n" +
				    	"* 진지하게 만들었으나 너무 심각하게 생각하지 마세요."
				    	);
				}
				else
				{
				    dialog.setTitle("Use Infomation");
				    dialog.setMessage(
					    	"Ghost is red circle.\nDistance depends on the microphone sensitivity.\n" +
					    	"If a long time nothing happens Please raise sensitivity(Accuracy is derated).\n\n" +
					    	"* Malfunction factors\n(noisy place, fast-moving, electronic equipment)\n" +
					    	"* Made seriously, but do not think too seriously."
					    	);
				}
			    dialog.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			      dialog.dismiss();
			     }
			    });
				dialog.show();
			    break;
		  default:
			   bReturn = false;
		  }
		  return bReturn;
	 }
	 
	 
	 
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Stops the reader that doStart started in onCreate, so reads end with the activity.
		audioReader.stopReader();
		super.onDestroy();
	}

	
	 public void doStart(View v) {
	        audioReader.startReader(sampleRate, inputBlockSize * sampleDecimate, new AudioReader.Listener() {
	        	@Override
	            public final void onReadComplete(short[] sdata) {
	        				// Each completed block of raw samples goes straight to the view.
	        				m_myview.setfrequency(sdata);
	            }

				@Override
				public void onReadError(int error) {
				}
	        });
	 }
	 
	 
	 @Override
		protected void onResume() {
			super.onResume();
			// SENSOR_ORIENTATION reports azimuth, pitch and roll in degrees; SENSOR_DELAY_GAME
			// requests a fast update rate.
			mSensorManager.registerListener(mListener, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME);
			 if (adView != null) {
			      adView.resume();
			 }
		}      
				
				
				
		private final SensorListener mListener = new SensorListener () { 
		
			@Override
		        public void onSensorChanged(int sensor, float[] values) {
		             mValues = values;   
		             // Only the azimuth value is forwarded as the view's heading.
		             m_myview.setrotate(mValues[0]);
		        }    
		       
		        @Override
		        public void onAccuracyChanged(int sensor, int accuracy){}          
		};
		 
		 
	public void doStop(View v) {
		audioReader.stopReader();
        super.onStop();
	}
	 
	@Override
	public void onPause() {
	  if (adView != null) {
	    adView.pause();
	  }
	  // This matches the registration in onResume, so no orientation updates arrive while the
	  // activity is paused.
	  mSensorManager.unregisterListener(mListener);
	  super.onPause();
	}

}
