/*
 * Shows an error passed in the extras and beeps until the user acknowledges it. "message_string"
 * fills the text view and "message_type" goes into the title. A Timer fires once a second and
 * posts a message to hndlr, so the tone is started on the main thread. The button reports
 * RESULT_OK, calls MainActivity's static reset methods, stops the tone and timer, and finishes.
 * onDestroy also stops the timer and releases the tone generator.
 */
package ru.draletra.termopress3;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ErrorsActivity extends Activity 
{
	private ToneGenerator tg;
	
	/**
	 * Sole message code handled by hndlr; one is sent per timer tick.
	 */
	public static final int MESSAGE_TIMER_CHANGE = 0; 
	private Timer tmr;
	private TextView tv_message;
	private Button btn;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.errors_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        tv_message = (TextView) findViewById (R.id.message_text);
        tv_message.setText(getIntent().getStringExtra("message_string"));
        this.setTitle(String.format("%s - %s", getString(R.string.app_name), getIntent().getStringExtra("message_type")));
        btn = (Button)findViewById(R.id.message_btn);
        btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick (View v) 
			{
		    	// The three MainActivity calls run only on acknowledgement, not when the activity
		    	// is destroyed in other ways, where only resetErrorMessage is called.
		    	setResult(Activity.RESULT_OK);
		    	MainActivity.setBackToMainMenu();
		    	MainActivity.resetErrorMessage();
		    	MainActivity.setReset();
		    	
		    	tg.stopTone();
		    	if (tmr != null)	
		    		tmr.cancel();
		    	
		    	finish ();
			}
		});
    	// Notification stream at full volume.
    	tg = new ToneGenerator (AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    	tmr = new Timer();
		// First tick at once, then every 1000 ms, until cancelled.
		tmr.scheduleAtFixedRate (new TimerTask()
		{
			@Override
			public void run() 
			{
				hndlr.obtainMessage(MESSAGE_TIMER_CHANGE).sendToTarget();
			}
		}, 0, 1000);	
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
	    	MainActivity.resetErrorMessage();
	    	
	    	tg.stopTone();
	    	if (tmr != null)	
	    		tmr.cancel();
	    	// Released after the timer is cancelled. Nulling tg lets any tick already queued skip
	    	// the tone.
	    	tg.release();
	    	tg = null;
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Created on the main thread, so its messages run there even though the timer posts from its
	 * own thread.
	 */
	private Handler hndlr = new Handler () 
	{
		@Override
		public void handleMessage (Message msg)
		{
			switch (msg.what)
			{
			case MESSAGE_TIMER_CHANGE:
				// a tick posted before the timer was cancelled finds the tone released
				if (tg != null)
					tg.startTone (ToneGenerator.TONE_PROP_ACK);
			}
		}
	};
}
