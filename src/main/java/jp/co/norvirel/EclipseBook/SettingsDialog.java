/*
 * Shows the app's settings screen and returns the chosen values to the activity that started it.
 * onCreate reads night vision, line mode, language, tablet and a launch orientation from intent
 * extras. It builds header and background bitmaps sized to the display and wires radio buttons
 * whose listeners change nightVision and raDecLine directly. Nothing is sent back until the header
 * is tapped or the back key is released; both call setResultSettings, which packs the fields into
 * a RESULT_OK intent, and then finish. onWindowFocusChanged replaces the background once the real
 * layout size is known.
 */
package jp.co.norvirel.EclipseBook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 設定ダイアログ
 */
public class SettingsDialog extends Activity {
	
    /**
     * ナイトビジョン
     */
    public boolean nightVision = false;
    
    /**
     * 赤経赤緯線表示
     */
    public int raDecLine = 1;
	
	/**
	 * The line-mode group holds three buttons that set raDecLine to 0 (no lines), 1 (alt/az) and 2
	 * (RA/Dec).
	 */
	public RadioGroup raDecGroup;
    public RadioGroup nightVisionGroup;

	public RadioButton lineRaDecButton;
	public RadioButton lineAltAzButton;
	public RadioButton lineOffButton;

	public RadioButton nightOnButton;
	public RadioButton nightOffButton;

	public boolean portrait = false;
	public boolean tablet = false;
	public boolean stateFlag = false;
	public int langIndex = 0;
	public float density = (float)1.0;
	
	/**
	 * The orientation the caller recorded at launch, taken from "TmpPortrait". It is compared with
	 * the current orientation to report a rotation.
	 */
	public Boolean tmpPortrait = false;

	/**
	 * Row 0 is Japanese and row 1 is English. Column 0 is the title, 1 the back label, 2 and 3 the
	 * section captions, 4 to 6 the line-mode options and 7 to 9 the help, support and privacy
	 * entries.
	 */
	public String[][] strings = {
			{ "設定", "戻る", "ナイトビジョン表示", "星図座標線表示", "線表示なし", "方位高度線表示", "赤経赤緯線表示", "ヘルプ", "サポートページ", "プライバシーポリシー"},
			{ "Settings", "Go back", "Night Vision", "Star chart coordinate lines", "Non Line", "AltAz Line", "RaDec Line", "Help", "Support", "Privacy Policy"},
	};

	public Bitmap labelBitmap;

	/**
	 * A solid dark blue fill, opaque and the same colour as the header, used as the screen
	 * background.
	 */
	public final Bitmap createBackgroundBitmap(int b_width, int b_height)
	{
		Bitmap bitmap = Bitmap.createBitmap(b_width, b_height, Bitmap.Config.ARGB_8888); 
        bitmap.eraseColor(Color.argb(255, 25, 77, 122));
        return(bitmap);
	}

	/**
	 * A solid fill as wide as the menu area; onCreate creates it but leaves it hidden.
	 */
	public final Bitmap createImageLayerBitmap(float img_width, int b_height)
	{
		Bitmap bitmap = Bitmap.createBitmap((int)img_width, b_height, Bitmap.Config.ARGB_8888); 
        bitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return(bitmap);
	}

	/**
     * メニューストリップのビットマップを生成する
     */
    public final Bitmap createTitleBitmap(int width)
    {
    	// The previous header bitmap is recycled before a new one replaces it.
    	if (labelBitmap != null) {
    		labelBitmap.recycle();
    	}
		float fontSize = 16;		// day Font size
		if (tablet)
			fontSize = 20;
		
		// 16 on phones or 20 on tablets, scaled by density; 16 × 2.0 gives 32 px.
		float textSize = fontSize * density;
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);

        // ascent is negative, so this is the full text height, and the header is twice that tall.
        int fontH = (int)(Math.abs(textPaint.getFontMetrics().ascent) + textPaint.getFontMetrics().descent);
        
        int fontSpase = fontH * 2;

        // The title starts a quarter of its own width from the left.
        float x = textPaint.measureText(strings[langIndex][0]) / 4;
        float y;
        String s;
    	Bitmap bitmap = Bitmap.createBitmap(width, fontSpase, Bitmap.Config.ARGB_8888); 
    	Canvas canvas = new Canvas(bitmap); 

        bitmap.eraseColor(Color.argb(255, 25, 77, 122));

        s = strings[langIndex][0];
        textPaint.setColor(Color.CYAN);// 文字色設定
        textPaint.setAntiAlias(true);// アンチエイリアス設定
        // Half the spare height, plus the ascent, gives a vertically centred baseline.
        y = (fontSpase - fontH) / 2.0F + Math.abs(textPaint.getFontMetrics().ascent);

        canvas.drawText(s, x, y, textPaint);

        // The back label uses 90 percent of the title size and is right-aligned 10 px from the
        // edge; with width 1080 and a 90 px label, x = 980.
        textPaint.setTextSize(textSize * 0.9F);
        s = strings[langIndex][1];
        x = textPaint.measureText(s);
        fontH = (int)(Math.abs(textPaint.getFontMetrics().ascent) + textPaint.getFontMetrics().descent);
        
        x = width - 10 - x;
        y = (fontSpase - fontH) / 2.0F + Math.abs(textPaint.getFontMetrics().ascent);

        textPaint.setColor(Color.WHITE);// 文字色設定
        canvas.drawText(s, x, y, textPaint); 

        textPaint.setColor(Color.CYAN);// 文字色設定
        textPaint.setStrokeWidth(2);
        // A 2 px cyan rule along the bottom row marks the end of the header.
        canvas.drawLine(0, (float)fontSpase-1, (float)width, (float)fontSpase-1, textPaint);
    	
    	labelBitmap = bitmap;

    	return labelBitmap;
    }

	// 設定する
    public final boolean setResultSettings() {
        //引数で渡した値をResultとする
        Intent i = new Intent();
        // These keys carry the settings back to the caller.
        i.putExtra("NightVision", nightVision);
        i.putExtra("RaDecLine", raDecLine);
        
        Configuration config = getResources().getConfiguration();

        boolean msPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Rotate is true when the orientation now differs from the one at launch. Launched with
        // TmpPortrait true and now landscape, msPortrait is false, so Rotate is true.
        i.putExtra("Rotate", msPortrait != tmpPortrait);

        //Resultとして上記のインテント値をセットする
        setResult( RESULT_OK, i );
        return true;
    }

    public final void setSeparatorImage( ImageView separator, float im_width )
    {
        // A white bitmap 1 px tall and as wide as the menu area, drawn as a divider line.
        Bitmap bitmap = Bitmap.createBitmap((int)im_width, 1, Bitmap.Config.ARGB_8888); 
        bitmap.eraseColor(Color.WHITE);
        separator.setImageBitmap(bitmap);
    }

    public final void styleMenuItem( TextView item, float text_size, String text, boolean clickable )
    {
    	// setTextSize with one argument uses scaled-pixel units.
    	item.setTextSize(text_size);
        item.setTextColor(Color.WHITE);
        item.setText(text);
       	item.setBackgroundResource(R.drawable.dialog_stateful);
       	// Clickability is only ever switched on here; passing false leaves the view's existing
       	// setting unchanged.
       	if (clickable) {
       		item.setClickable(true);
       	}
    }

    // Help ページを開く
    public final boolean openHelpPage() {
        // Opens SbglWebView with an address and a title passed as extras.
        Intent intent = new Intent( SettingsDialog.this, SbglWebView.class );
        try {
        	String url = "file:///android_asset/help_jp.html";
        	// langIndex 1 selects the English bundled page, and any other value keeps the Japanese
        	// one.
        	if (langIndex == 1) {
        		url = "file:///android_asset/help_en.html";
        	}
        	intent.putExtra("URL", url);
        	intent.putExtra("Title", getResources().getString(R.string.action_title_help));
        	startActivity(intent);
        }
        catch (Exception ev) {
    		// Any exception while starting the page, such as no activity found, shows a toast
    		// instead; the method returns true in every case.
    		Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        	return true;
        }
        return true;
    }
    
    // privacy ページを開く
    public final boolean openPrivacyPage() {
        Intent intent = new Intent( SettingsDialog.this, SbglWebView.class );
        try {

        	if (langIndex == 1) {
            	intent.putExtra("URL", "https://www.optics.example/privacy_policy_1/");
        	}
        	else {
            	intent.putExtra("URL", "https://www.optics.example/privacy_policy_1/");
        	}
        	// The title comes from a string resource, so it follows the device locale rather than
        	// langIndex.
        	intent.putExtra("Title", getResources().getString(R.string.action_title_privacy));
        	startActivity(intent);
        }
        catch (Exception ev) {
    		Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        	return true;
        }
        return true;
    }

    // support ページを開く
    public final boolean openSupportPage() {
        Intent intent = new Intent( SettingsDialog.this, SbglWebView.class );
        try {
        	// langIndex 1 selects one address, and any other value selects another.
        	if (langIndex == 1) {
            	intent.putExtra("URL", "http://www.optics.example/en/");
        	}
        	else {
            	intent.putExtra("URL", "https://www.optics.example/app/");
        	}
        	intent.putExtra("Title", getResources().getString(R.string.action_title_suppert));
        	startActivity(intent);
        }
        catch (Exception ev) {
    		Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        	return true;
        }
        return true;
    }

    /**
     * Shared by the header: saves the result and closes the screen.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
    		setResultSettings();
        	finish();
        }
    };

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Both requests come before setContentView, since requesting features after content is set
        // throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        Configuration config = getResources().getConfiguration();
        portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        
        Intent param = this.getIntent();
        
        // Each extra falls back to the field's initial value when absent, so a missing "RaDecLine"
        // leaves mode 1.
        nightVision = param.getBooleanExtra("NightVision", nightVision);
        raDecLine = param.getIntExtra("RaDecLine", raDecLine);
        
        // Read as an index: 1 for English, 0 for Japanese. It picks rows of strings throughout, so
        // only those two values work.
        langIndex =param.getIntExtra("IxEnglish", langIndex);
        
        tmpPortrait = param.getBooleanExtra("TmpPortrait", false);
        tablet = param.getBooleanExtra("Tablet", tablet);
        boolean phoneSize = !tablet;

        Display display = getWindowManager().getDefaultDisplay(); 
        Point size = new Point(); 
        // getSize gives the display area's size in pixels; its width sizes the header, and both
        // width and height size the first background.
        display.getSize(size); 
        int b_width = size.x; 
        int b_height = size.y; 

        // Phones and tablets use different layouts with the same view ids.
        if (phoneSize) {
            setContentView(R.layout.settings_dialog);
        }
        else {
            setContentView(R.layout.settings_dialog_tablet);
        }
        
        density = getResources().getDisplayMetrics().density;

        // メニュータイトルの条件指定
        
        float fontScale = (float)1.0;		// menu text size (portrait)

        // Phones use 16 × 1.0 = 16 and tablets use 22.
        float menu_textsize = 16;		// menu text size (portrait)
        if (phoneSize) {
            menu_textsize *= fontScale;
        }
        else {
            menu_textsize = 22.0F;
        }

        // Menu width is 0.95 of the screen on a portrait phone, 0.8 on a landscape phone, 0.9 on a
        // portrait tablet and 0.7 on a landscape tablet. A 1080 px portrait phone gives 1026.
        float img_width = b_width * 0.9F;
        if (phoneSize) {						// telephon
        	if (portrait) {
        		img_width = b_width * 0.95F;
        	}
        	else {
        		img_width = b_width * 0.8F;
        	}
        }
        else {
            // tablet
        	if (!portrait) {
        		img_width = b_width * 0.7F;
        	}
        }

        // ヘッダーを組み立てる
        final ImageView header = (ImageView)findViewById(R.id.imageView1);
        labelBitmap = createTitleBitmap(b_width);
        header.setImageBitmap(labelBitmap);

        header.setOnClickListener(clickListener);
        
        // 背景を作る
        ImageView background = (ImageView)findViewById(R.id.imageView2);
        Bitmap bitmap2 = createBackgroundBitmap(b_width, b_height); 
        background.setImageBitmap(bitmap2);

        // 各種メニューの大きさなどを決める
        // テキストサイズを決める
        float item_text_size = menu_textsize;        // Item text size(二段組のメニュー項目文字の大きさ)
        float item_title_size = menu_textsize;		// Item title text(二段組のメニュー項目のタイトル文字の大きさ)

        if (phoneSize) {
            // Option labels end up at 8 on phones and 22 × 0.7 = 15.4 on tablets, while item
            // titles keep the full menu size.
            item_text_size *= 0.5F;        // Item text size(二段組のメニュー項目文字の大きさ)
        	if (!portrait) {
        		item_title_size *= 1.0F;		// Item title text(二段組のメニュー項目のタイトル文字の大きさ)
        	}
        }
        else {
        	item_text_size *= 0.7F;
        }

        // イメージレイヤーを作る
        ImageView image_layer = (ImageView)findViewById(R.id.imageLayout);
        Bitmap imageBitmap;
        imageBitmap = createImageLayerBitmap(img_width, b_height); 
        image_layer.setImageBitmap(imageBitmap);
        // The layer is sized but hidden straight away.
        image_layer.setVisibility(View.INVISIBLE);
        
        // ナイトビジョンメニュー
        TextView textView1 = (TextView)findViewById(R.id.textView1);
        styleMenuItem(textView1, item_title_size, strings[langIndex][2], false);
        // ナイトビジョンのイベントハンドラーを設定する
        nightVisionGroup = (RadioGroup)findViewById(R.id.segment1);

        nightOffButton = (RadioButton)findViewById(R.id.segment1l);
    	nightOffButton.setTextSize(item_text_size);
        nightOffButton.setText("Off");
        nightOffButton.setClickable(true);

        // The radio listeners only change the field; the value is returned when the screen closes.
        nightOffButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	nightVision = false;
            }
        });
        
        nightOnButton = (RadioButton)findViewById(R.id.segment1r);
        nightOnButton.setTextSize(item_text_size);
        nightOnButton.setText("On");
        nightOnButton.setClickable(true);

        nightOnButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	nightVision = true;
            }
        });

        // check() sets the starting selection from the extras without firing the click listeners,
        // so nightVision keeps its incoming value.
        nightVisionGroup.check(nightVision?R.id.segment1r:R.id.segment1l);

        // 赤経赤緯線
        TextView textView3 = (TextView)findViewById(R.id.textView3);
        styleMenuItem(textView3, item_title_size, strings[langIndex][3], false);
        // 赤経赤緯線のイベントハンドラーを設定する
        raDecGroup = (RadioGroup)findViewById(R.id.segment3);

        lineOffButton = (RadioButton)findViewById(R.id.segment3l);
    	lineOffButton.setTextSize(item_text_size);
        lineOffButton.setText(strings[langIndex][4]);
        lineOffButton.setClickable(true);

        lineOffButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	raDecLine = 0;
            }
        });
        
        lineAltAzButton = (RadioButton)findViewById(R.id.segment3c);
        lineAltAzButton.setTextSize(item_text_size);
        lineAltAzButton.setText(strings[langIndex][5]);
        lineAltAzButton.setClickable(true);

        lineAltAzButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	raDecLine = 1;
            }
        });

        lineRaDecButton = (RadioButton)findViewById(R.id.segment3r);
        lineRaDecButton.setTextSize(item_text_size);
        lineRaDecButton.setText(strings[langIndex][6]);
        lineRaDecButton.setClickable(true);

        lineRaDecButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	raDecLine = 2;
            }
        });

        // The id order matches values 0, 1 and 2, so raDecLine must be within 0 to 2 here or the
        // lookup throws.
        int[] lineButtons = { R.id.segment3l, R.id.segment3c, R.id.segment3r };
        raDecGroup.check(lineButtons[raDecLine]);

        // セパレーターを作る
        ImageView seppaleator3 = (ImageView)findViewById(R.id.imageSepalater3);
        // Divider lines use the same width as the menu area.
        setSeparatorImage( seppaleator3, img_width );

        // ヘルプ
        ImageButton helpButton = (ImageButton)findViewById(R.id.imageButton5);
        // The icon and its text both open the same page.
        helpButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	openHelpPage();
            }
        });

        TextView helpText = (TextView)findViewById(R.id.textView5);
        styleMenuItem(helpText, item_title_size, strings[langIndex][7], true);
        helpText.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	openHelpPage();
            }
        });

        // サポート
        ImageButton supportButton = (ImageButton)findViewById(R.id.imageButton6);
        // Icon and text share the support action.
        supportButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	openSupportPage();
            }
        });

        TextView supportText = (TextView)findViewById(R.id.textView6);
        styleMenuItem(supportText, item_title_size, strings[langIndex][8], true);
        supportText.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	openSupportPage();
            }
        });

        // プライバシーポリシー
        ImageButton policyButton = (ImageButton)findViewById(R.id.imageButton7);
        // Icon and text share the privacy action.
        policyButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	openPrivacyPage();
            }
        });

        TextView policyText = (TextView)findViewById(R.id.textView7);
        styleMenuItem(policyText, item_title_size, strings[langIndex][9], true);
        policyText.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
            	openPrivacyPage();
            }
        });

        // セパレーターを作る
        ImageView seppaleator5 = (ImageView)findViewById(R.id.imageSepalater5);
        setSeparatorImage( seppaleator5, img_width );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Back saves the current settings rather than discarding them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	setResultSettings();
            finish();
            return true;  // メソッドの処理をせずにKeyEvent.KEYCODE_BACKを処理
        }
        return false;     // それ以外のキーは処理しない
    }

    /*
     * ウィンドウのフォーカスが変わると呼び出される
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
    	ViewGroup layout;
        // Runs on both focus gain and loss. By then the layout has been measured, so the
        // background is rebuilt at the layout's width and at its height minus the header's height.
        super.onWindowFocusChanged( hasFocus );
        ImageView header = (ImageView)findViewById(R.id.imageView1);
    	layout = (RelativeLayout)findViewById(R.id.relativeLayout1);
    	float width = layout.getWidth();
    	float height = layout.getHeight() - header.getHeight();
        ImageView background = (ImageView)findViewById(R.id.imageView2);
    	Bitmap bitmap = createBackgroundBitmap((int)width, (int)height);
    	background.setImageBitmap(bitmap);
    }

}
