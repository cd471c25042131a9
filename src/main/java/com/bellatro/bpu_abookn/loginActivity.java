package com.bellatro.bpu_abookn;

import android.app.Activity;

/** The app's login screen, opened by the attendance screen when the server answers NoLogin. */
public class loginActivity extends Activity {
}
