/*
 * Shows the splash layout and records a startup flag in preferences. It then opens the EclipseBook
 * activity after 10 ms and finishes itself, so the back key on the next screen does not return
 * here.
 */
package jp.co.norvirel.EclipseBook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

//スプラッシュ
public class SplashActivity extends Activity {
	public final void saveStartUpFlag() {
    	// Writes StartUp = true into the private "TimeLapseStartUp" preferences; commit writes
    	// synchronously before the handler is posted.
    	SharedPreferences.Editor editor = getSharedPreferences("TimeLapseStartUp", MODE_PRIVATE).edit();
    	editor.putBoolean("StartUp", true);
    	editor.commit();
    }

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must precede setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// レイアウトのフラグを設定しておく
        this.setContentView(R.layout.splash);
        saveStartUpFlag();
        
        Handler handler = new Handler();
        // The short delay lets onCreate return and the splash layout appear before the next
        // activity starts.
        handler.postDelayed(new LaunchRunnable(), 10 );
    }
    
    public class LaunchRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent( getApplication(), EclipseBook.class );
            startActivity( intent );  
            finish();
        }
    }
}
