/*
 * Opens the intent's "URL" inside a WebView titled by its "Title" extra. The WebViewClient keeps
 * navigation inside the view and shows a loading dialog from page start to finish. On a load error
 * it switches to a bundled error page chosen by locale. The WebChromeClient asks the user before
 * granting geolocation and passes load progress to the window. Without a connected network,
 * loading is skipped with a toast unless the URL starts with "file:", and the close menu item
 * steps back through history before finishing.
 */
package jp.co.norvirel.EclipseBook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public class SbglWebView extends Activity
{
    private WebView webView = null;
    /**
     * At most one dialog is live; it is replaced on each page start and cleared on finish or
     * error.
     */
    private Dialog loadingDialog;
    private boolean englishUi = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String url;

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These progress features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.sbgl_webview);

        loadingDialog = null;

        Intent intent = getIntent();
        String title = null;
        url = intent.getStringExtra("URL");
        title = intent.getStringExtra("Title");

        englishUi = true;
        if (Locale.getDefault().equals(Locale.JAPAN)) englishUi = false;

        // サブ画面のタイトルを変更する
        this.setTitle(title);

        webView = (WebView) findViewById(R.id.webview);

        // WebSettings はWebViewでロードしたコンテンツに適用する各種設定の状態を管理するクラスです。
        WebSettings webSet = webView.getSettings();

        // JavaScriptの実行許可/不許可を設定します。
        // 初期値は、不許可です。
        webSet.setJavaScriptEnabled(true);

        // WebStorgeAPIの利用可(=true)/不可(=false)を設定します。
        // 初期値は、不可です。
        webSet.setDomStorageEnabled(true);
        webSet.setGeolocationEnabled(true);
        webSet.setBuiltInZoomControls(true);
        webSet.setLoadWithOverviewMode(true);
        // Together with overview mode, this lays the page out at its declared width and zooms out
        // to fit the screen.
        webSet.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient()
        {

            // すべてのURLをこのWebView内で読み込む
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the WebView load the link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Dismissing first stops a redirect or a quick new navigation from leaving an
                // earlier dialog on screen.
                dismissLoadingDialog();
                loadingDialog = new Dialog(view.getContext());
                loadingDialog.setTitle("Now Loading...");
                loadingDialog.show();
            }

            // ページをロードし終わったらダイアログを消す
            @Override
            public void onPageFinished(WebView view, String url)
            {
                dismissLoadingDialog();
            }

            // The null check and reset make repeated calls harmless.
            private void dismissLoadingDialog()
            {
                if (loadingDialog != null)
                {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }

            // 読み込みエラー時に内部のHTMLファイルを表示させる
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Loading the asset page starts a new page, so onPageStarted shows the dialog
                // again and onPageFinished closes it.
                if (loadingDialog != null) dismissLoadingDialog();
                // エラーページのロード
                if (englishUi) view.loadUrl("file:///android_asset/internet_connection_error_en.html");
                else view.loadUrl("file:///android_asset/internet_connection_error_jp.html");
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
            {
                // The answer goes back only through callback.invoke; if the dialog is dismissed
                // without pressing a button, no answer is sent.
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // 位置情報はユーザーが許可したときだけ渡す(記憶しない)
                new AlertDialog.Builder(SbglWebView.this)
                        .setMessage(getString(R.string.geolocation_prompt, origin))
                        .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                // Activity の進捗率を設定
                setProgress(newProgress * 100);
            }
        });

        // ネットワーク接続の確認
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean bNetwork = false;
        if (network != null && network.isConnected()) bNetwork = true;
        // indexOf == 0 means the URL starts with "file:".
        if (!bNetwork && url.indexOf("file:") == 0) bNetwork = true; // ローカルファイルを読込む場合は接続確認をスキップする

        if (bNetwork) webView.loadUrl(url);
        else Toast.makeText(this, R.string.network_connect_error, Toast.LENGTH_LONG).show();
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.timelapse_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case R.id.action_close:
            // Steps back through the page history first and finishes only when there is no history
            // left.
            if (webView.canGoBack())
                webView.goBack();
            else
                finish();
            break;
        case android.R.id.home:
            // CLEAR_TOP closes the activities above an existing EclipseBook instance in the task
            // and brings it forward.
            Intent intent = new Intent(this, EclipseBook.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
        // Reached only after the close item has been handled.
        return super.onOptionsItemSelected(item);
    }
}
