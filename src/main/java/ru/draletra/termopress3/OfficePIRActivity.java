/*
 * Reads and writes two regulator parameters through MainActivity. The Read button copies the first
 * two values of MainActivity.getPIR() into the edit boxes. The Save button parses both boxes back
 * into pirs and passes that array to MainActivity.setPIR.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class OfficePIRActivity extends Activity {
	private EditText et_pir_kp;
	private EditText et_pir_t;
	
	private Button btn;
	private int[] pirs=new int[2];

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		ActionBar ab=getActionBar();
		ab.setTitle(R.string.office_regulation);
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0099cc")));
		setContentView(R.layout.office_regulator);
		et_pir_kp=(EditText)findViewById(R.id.pir_kp);
		et_pir_t=(EditText)findViewById(R.id.pir_t);
		
		btn=(Button)findViewById(R.id.read_pir);
		btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// pirs is replaced by the returned array, so a later Save writes into that same
				// array object before passing it on.
				pirs=MainActivity.getPIR();
				et_pir_kp.setText(String.valueOf(pirs[0]));
				et_pir_t.setText(String.valueOf(pirs[1]));
			}
		});
		btn=(Button)findViewById(R.id.save_pir);
		btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			String str;
			str=et_pir_kp.getText().toString();
				// An empty field is sent as 0. Non-numeric or out-of-range text is not sent.
				try {
					if(str.length()>0)
						pirs[0]=Integer.parseInt(str);
					else pirs[0]=0;
					// If this second field fails to parse, pirs[0] has already been overwritten
					// but setPIR is not called. For example, "15" and an empty field send {15, 0}.
					str=et_pir_t.getText().toString();
					if(str.length()>0)
						pirs[1]=Integer.parseInt(str);
					else pirs[1]=0;
				} catch (NumberFormatException e) {
					return;
				}
				MainActivity.setPIR(pirs);
			}
		});
		}
}
