/*
 * Lets the user pick a date and returns it to the activity that started this one. onCreate reads
 * the "ShootingTime" extra and seeds the DatePicker from its date part, or from today if parsing
 * throws. It also shows a header bitmap with a title and a back label in Japanese or English.
 * Tapping the header and releasing the back key both call setResultDate and then finish, so the
 * picked date is always returned with RESULT_OK and there is no cancel path.
 */
package jp.co.norvirel.EclipseBook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;

import java.util.Calendar;

public class SetDateTimeDialog extends Activity {
	
	public boolean portrait = true;
	public boolean tablet = false;
	/**
	 * Filled from the "EnglishMode" extra, which defaults to true when absent; its only use is to
	 * set langIndex.
	 */
	public Boolean englishMode = false;
	public int langIndex = 0;
	
	public float density = (float)1.0;
	
	/**
	 * Row 0 is Japanese and row 1 is English. Column 0 is the header title and column 1 the back
	 * label.
	 */
	public String[][] strings = {
			{ "日付設定", "戻る"},
			{ "Set the Date", "Go back"},
	};
	
	public DatePicker datePicker;
	/**
	 * These fields are 1-based (January = 1); the month is shifted to 0-based only when passed to
	 * the DatePicker.
	 */
	public int pickedYear;
	public int pickedMonth;
	public int pickedDay;

	/**
	 * Builds "YYYY/MM/DD" from the picker, padding single-digit fields with a leading zero, so 5
	 * March 2024 becomes "2024/03/05". It stores the text under "ShootingTime", the same key
	 * onCreate reads, and always returns true.
	 */
	public final boolean setResultDate()
	{
    	int value[] = new int[5];
    	value[0] = datePicker.getYear();
    	// DatePicker months are 0-based, so adding 1 gives the calendar month.
    	value[1] = datePicker.getMonth() + 1;
    	value[2] = datePicker.getDayOfMonth();

    	StringBuilder newTime = new StringBuilder();
    	for (int i = 0; i < 3; i++) {
    		String s = value[i] + "";
    		if (s.length() == 1) {
    			newTime.append("0");
    		}
    		newTime.append(s);
    		// A slash goes only between fields, never after the day.
    		if (i < 2)
    			newTime.append("/");
    	}
    	
	    Intent intent = new Intent();
	    intent.putExtra("ShootingTime", newTime.toString());
	    setResult(RESULT_OK, intent);
		return true;
	}

	public Bitmap labelBitmap;
	public ImageView labelView;
	
	/**
	 * タイトルラベルを生成する
	 */
	public Bitmap createLabelBitmap()
	{
		// The previous header bitmap is recycled before a new one is drawn, so no view may still
		// be showing it.
		if (labelBitmap != null) {
			labelBitmap.recycle();
		}
		float fontSize = 24;		// day Font size
		if (tablet)
			fontSize = 27;
		
		float textSize = fontSize * density;
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        // The width always comes from the Japanese title, whatever langIndex is. It is doubled,
        // then scaled by 1.2 on phones or by max(density, 1.5) on tablets, and by a further 1.5 in
        // landscape. A 100 px title on a portrait phone gives 200 × 1.2 = 240 px.
        float width = textPaint.measureText(strings[0][0]) * 2;
        width = (int)(width * (tablet?(density<1.5F?1.5F:density):1.2F));
    	if (!portrait) {
    		width = (int)(width * 1.5F);
    	}

        // ascent is negative, so its absolute value plus descent gives the full text height; the
        // bitmap is made twice that tall.
        int fontH = (int)(Math.abs(textPaint.getFontMetrics().ascent) + textPaint.getFontMetrics().descent);
        
        int fontSpase = fontH * 2;

        String s = strings[langIndex][0];
        float w = textPaint.measureText(s);
        // The title starts a quarter of its own width from the left edge.
        float x = w / 4;
    	float y;
    	Bitmap bitmap = Bitmap.createBitmap((int)width, fontSpase, Bitmap.Config.ARGB_8888); 
    	Canvas canvas = new Canvas(bitmap); 

        bitmap.eraseColor(Color.argb(0, 50, 50, 50));

        textPaint.setColor(Color.CYAN);// 文字色設定
        textPaint.setAntiAlias(true);// アンチエイリアス設定
        // Centres the text vertically: half the spare height, plus the ascent, gives the baseline.
        y = (fontSpase - fontH) / 2.0F + Math.abs(textPaint.getFontMetrics().ascent);
        canvas.drawText(s, x, y, textPaint);
        
        textPaint.setTextSize(textSize);// 文字サイズ設定
        s = strings[langIndex][1];
        w = textPaint.measureText(s);
        fontH = (int)(Math.abs(textPaint.getFontMetrics().ascent) + textPaint.getFontMetrics().descent);
        
        // The back label is right-aligned with a 20 px margin.
        x = width - 20 - w;
        y = (fontSpase - fontH) / 2.0F + Math.abs(textPaint.getFontMetrics().ascent);

        textPaint.setColor(Color.WHITE);// 文字色設定
        canvas.drawText(s, x, y, textPaint); 

        textPaint.setColor(Color.CYAN);// 文字色設定
        textPaint.setStrokeWidth(2);
        // A 2 px cyan rule along the bottom row separates the header from the picker.
        canvas.drawLine(0, (float)fontSpase-1, width, (float)fontSpase-1, textPaint);

        labelBitmap = bitmap;
        return labelBitmap;
    }
    
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
    		setResultDate();
    		finish();
        }
    };
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Window features must be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // ソフトウエアーキーボードを抑止する
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        density = getResources().getDisplayMetrics().density;

        Intent intent = this.getIntent();
   	    String dateTime = intent.getStringExtra("ShootingTime");
   	    
        englishMode = intent.getBooleanExtra("EnglishMode", true);
        tablet = intent.getBooleanExtra("Tablet", false);

        langIndex = (englishMode)? 1: 0;

        Configuration config = getResources().getConfiguration();
        portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT? true : false;
        

        setContentView(R.layout.set_datetime_dialog);

        // Expects "YYYY/MM/DD", alone or plus one space-separated part. Only an exception, such as a
        // null extra or a non-numeric field, falls back to today.
        try {
        	String[] s = dateTime.split(" ");
        	if (s.length <= 2) {
        		String[] ymd = s[0].split("/");
        		if (ymd.length == 3) {
        			pickedYear = Integer.parseInt(ymd[0]);
        			pickedMonth = Integer.parseInt(ymd[1]);
        			pickedDay = Integer.parseInt(ymd[2]);
        		}
        	}
        }
        catch (Exception e)
        {
            Calendar c = Calendar.getInstance();
            pickedYear = c.get(Calendar.YEAR);
            // 月は１が１月として持つので今の月にプラス１する
            pickedMonth = c.get(Calendar.MONTH) + 1;
            pickedDay = c.get(Calendar.DAY_OF_MONTH);
        }
        		
        datePicker = (DatePicker)findViewById(R.id.datePicker1);
        // Converted back to the picker's 0-based month.
        datePicker.updateDate(pickedYear, pickedMonth-1, pickedDay);
        
		labelBitmap = createLabelBitmap();
		labelView = (ImageView)findViewById(R.id.imageView1);
		labelView.setImageBitmap(labelBitmap);
		// The header image is the tap target that saves the date and closes the screen.
		labelView.setOnClickListener(clickListener);
  }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back saves the picked date instead of discarding it.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            
        	setResultDate();
            finish();
        	
            return true;  // メソッドの処理をせずにKeyEvent.KEYCODE_BACKを処理
        }
        return false;     // それ以外のキーは処理しない
    }
}
