/*
 * Splash screen that waits three seconds and then routes by the stored session. A saved user id
 * leads to the patient, doctor or medical home, chosen by the usertype value. With no saved id, it
 * goes to login with an isFromSplash extra. The delayed route is posted on a handler: onStop
 * cancels it and onRestart posts a new one.
 */
package com.dr102.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dr102.R;
import com.dr102.ui.doctor.DoctorHomeActivity;
import com.dr102.ui.medical.MedicalHomeActivity;
import com.dr102.ui.patient.PatientHomeActivity;

public class SplashActivity extends BaseActivity
{
	Handler splashHandler;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets the layout here because getLayoutId keeps the base default of -1.
		setContentView(R.layout.activity_splash);
		scheduleNavigation();
	}

	/** Leaving the splash cancels its route; coming back schedules it anew. */
	@Override
	protected void onStop()
	{
		super.onStop();
		splashHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		scheduleNavigation();
	}

	public void scheduleNavigation()
	{
		splashHandler=new Handler();
		splashHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(session.hasUserId())
				{
					if(session.getString("usertype").equals("Patient"))
					{
						Intent intent=new Intent(SplashActivity.this,PatientHomeActivity.class);
						startActivity(intent);
						finish();
					}else if(session.getString("usertype").equals("Doctor"))
					{
						Intent intent=new Intent(SplashActivity.this,DoctorHomeActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(SplashActivity.this, MedicalHomeActivity.class);
						startActivity(intent);
						finish();
					}
				}else
				{
					Intent intent=new Intent(SplashActivity.this,LoginActivity.class);
					intent.putExtra("isFromSplash",true);
					startActivity(intent);
					finish();
				}
			}
		}, 3000);
	}
	
}
