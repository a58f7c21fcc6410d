/*
 * Shows a prompt screen whose title, optional edit field and two button captions all come from the
 * launching intent's extras, and reports the user's choice through setResult. A non-empty
 * "message_edit" extra shows the field prefilled with that text. An empty one hides the field,
 * which makes the screen a plain confirmation.
 */
package ru.draletra.termopress3;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MessagesActivity extends Activity implements View.OnClickListener {

	private TextView tv_message_title;
	private EditText et_message;
	private Button btn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result defaults to cancel, so leaving by back or by any path other than the positive
		// button reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.messages_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		tv_message_title = (TextView)findViewById(R.id.message_text);
		tv_message_title.setText(getIntent().getStringExtra("message_title"));
		
		et_message = (EditText)findViewById(R.id.message_edittext);
		String str = getIntent().getStringExtra("message_edit");
		if (str.length() > 0) {
			et_message.setVisibility(View.VISIBLE);
			et_message.setText(str);
		} else {
			et_message.setVisibility(View.GONE);			
		}
		
		btn = (Button)findViewById(R.id.message_btn_positive);
		btn.setText(getIntent().getStringExtra("message_button_positive"));
		btn.setOnClickListener(this);
		// The btn field is reused here; both buttons share this activity as their listener, and
		// onClick tells them apart by view id.
		btn = (Button)findViewById(R.id.message_btn_negative);
		btn.setText(getIntent().getStringExtra("message_button_negative"));
		btn.setOnClickListener(this);

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		// There are three outcomes. Typed text returns RESULT_OK with the text in "message_edit".
		// An empty hidden field returns RESULT_OK with no data. An empty visible field counts as
		// cancel.
		if (v.getId() == R.id.message_btn_positive) {
			String str = et_message.getText().toString();
			if (str.length() > 0) {
				Intent intent = new Intent();
				intent.putExtra("message_edit", str);
				setResult(RESULT_OK, intent);
			} else {
				if (et_message.getVisibility() == View.GONE) {
					setResult(RESULT_OK);
				}
				else {
					setResult(RESULT_CANCELED);
				}
			}
	   		finish();
		} else if (v.getId() == R.id.message_btn_negative){
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The key is still passed to super, so the default back handling runs after the result
			// is set.
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}

}
