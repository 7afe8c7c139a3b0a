/*
 * Hosts a WebView that loads the server address kept in preferences and exposes this activity to
 * the page's JavaScript under the name "Android". Through that bridge the page can start and stop
 * the GPS, ping and overlay services, open the camera, barcode and NFC scanners, download files
 * and fetch a new APK. Activities launched for the page report back through onActivityResult,
 * which routes by request code and passes data into the page with javascript: URLs,
 * evaluateJavascript or the pending file-chooser callback. onCreate must run before any bridge
 * call, because it sets url, the service intents, parameters, requestQueue and the map chooser
 * dialog that those calls read. The location broadcast receiver is registered in onResume and
 * unregistered in onPause, and onDestroy stops the services and empties the cache directory.
 */
package pl.raltanix.slanga.DriveLogic;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import pl.raltanix.slanga.DriveLogic.Services.LocalizationHead;
import pl.raltanix.slanga.DriveLogic.Services.PingHead;
import pl.raltanix.slanga.DriveLogic.android.settings.SettingsActivity;
import pl.raltanix.slanga.DriveLogic.tools.ImageProcessing;

public class  MainActivity extends AppCompatActivity{

    public static int count;
    /**
     * Filled from the GPSTracker local binder when mConnection connects; mBound tells whether the
     * value is current.
     */
    private  GPSTracker mService;
    boolean mBound = false;

    /**
     * isNet starts false, so the first onResume after onCreate loads url again if the device is
     * online. The net-error dialog's Settings button resets it to false, which makes the next
     * onResume retry the load.
     */
    public boolean viewLogin = false;
    private Handler mHandler = new Handler();
    public String DeviceNR = "";
    /**
     * Set to 1 or 0 by scanNfcAddTag. onActivityResult reads it to choose between the one-argument
     * and two-argument AddNfcTag calls.
     */
    public int AddTagsFlag = 0;
    /**
     * Set by scanSSCCAddTag. It only matters when SSCCflag selects the AddSSCCTag branch, where 1
     * adds the extra ",1" argument.
     */
    public int AddTagsSSCC = 0;
    /**
     * Chooses which page function receives a zxing result: 1 sends it to androidBarCodeScanned, 12
     * to AddTagInv, and any other value to AddSSCCTag. Nothing resets it after a scan, so it keeps
     * the value set by the last scanSSCCInv or scanSSCCAddTag call.
     */
    public int SSCCflag = 1;

    private boolean isGPSEnable = false;
    /**
     * Built once by CreateMapAlertDialog during onCreate. MapNavigationWebViewClient shows it
     * whenever _mapList does not hold exactly one entry.
     */
    private AlertDialog _mapDialog;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult compare with to send each
     * result to its handler.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int REQUEST_CODE = 1;

    private static final int REQUEST_ACCESS_FINE_LOCATION = 123;
    private static final int REQUEST_ACCESS_BACKGROUND_LOCATION = 124;

    /**
     * Shared by StartGPSTracker, StartPing and RunLocalizationHead, each of which overwrites it.
     * StopGPSTracker sends the current value in its end-of-transit intent, and StartPing compares
     * with it to decide whether to restart the ping service.
     */
    private String userID;
    /**
     * Transit IDs started through StartGPSTracker and not yet stopped. StopGPSTracker stops the
     * GPSTracker service only when this list is empty.
     */
    private ArrayList<String> activeTransits = new ArrayList();

    /**
     * Must equal the authority of a FileProvider declared in the manifest, or getUriForFile throws
     * IllegalArgumentException. It is used both for camera images and for downloaded APKs.
     */
    private String FILE_PROVIDER_AUTHORITY = "pl.raltanix.slanga.DriveLogic.fileprovider";
    /**
     * Content Uri of the temporary image that onShowFileChooser creates. The REQUEST_CODE branch
     * of onActivityResult reads the photo back from it.
     */
    private  Uri imageUri;
    private ValueCallback<Uri> mUM;
    /**
     * Pending file-chooser callback. It must receive exactly one onReceiveValue call and is then
     * set to null, so that each chooser request is answered once.
     */
    private ValueCallback<Uri[]> mUMA;
    private static final int FCR=1;
    private static final int CAMERA_REQUEST = 1888;
    private String mCM;
    private ImageProcessing imageProcessing = new ImageProcessing("MainActivity");
    Tag myTag;
    /**
     * Points to the most recently created instance; onCreate assigns it.
     */
    public static MainActivity mainActivity;
    private GoogleApiClient client;

    public ImageButton myFab;
    public WebView przegladarka;
    public boolean isNet;
    /**
     * One Intent object is reused for every StartGPSTracker call, so each call overwrites the
     * previous call's extras.
     */
    Intent service;
    /**
     * Null while no ping service is running. StartPing and StopPing use that null to tell whether
     * a service was started.
     */
    Intent pingHeadService;
    Intent localizationHeadService;
    /**
     * Request codes for NcfScanActivity. onActivityResult matches them before it checks for a
     * zxing result.
     */
    static final int ScanNFC = 0;
    static final int ScanNFCAddTag= 12;
    static final int ScanNFCInv= 21;
    static final int ScanSSCCInv= 22;
    static final int HeadLocalization= 22;

    static final int SCANNER_REQUEST_CODE = 150;// The request code
    /**
     * Fully qualified class name that isServiceRunning compares with each running service's
     * component class.
     */
    public static String service_GPS_Tracker = "pl.raltanix.slanga.DriveLogic.GPSTracker";
    public String url;
    /**
     * addressesKeys and addressesValues are parallel arrays: the key at index i labels the address
     * at the same index in addressesValues. They start with one default entry holding url and are
     * replaced only when DownloadFilesTask parses at least one pair.
     */
    public static CharSequence[] addressesKeys;
    public static CharSequence[] addressesValues;
    /**
     * Tracking interval in milliseconds, as returned by GetInterval.
     */
    public long interval;
    /**
     * Loaded in the background from the server. onActivityResult reads its targetPhotoSizeKB and
     * isInitialized, and Reload reloads it.
     */
    private Parameters parameters;
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 1234;
    private RequestQueue requestQueue;

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Prefix of page links that are handed to a navigation app. The Map subclasses remove it to
     * get the location text.
     */
    private final String NAVIGATION_INTENT = "navigation:";
    /**
     * Entry i here must be the app shown as item i in _mapDialog. AddMapApp keeps the two in step
     * by adding to both lists at the same time.
     */
    private ArrayList<Map> _mapList = new ArrayList<>();
    private LocalizationHead lService;
    private Runnable reLocker;

    /**
     * Sends a HEAD request and returns true only for HTTP 200. setFollowRedirects is static, so
     * turning redirects off affects every HttpURLConnection in the process, and a 3xx reply yields
     * false. Any exception also yields false, including the one Android throws when network I/O
     * runs on the main thread, so this method has to be called from a worker thread.
     */
    private boolean urlExists(URL url) {
        try {
            // Disable auto-redirects
            HttpURLConnection.setFollowRedirects(false);

            // Open the connection and send a HEAD request
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");

            // Get the response code from the server
            int responseCode = connection.getResponseCode();

            // Check if the response code indicates success (e.g., HTTP_OK)
            return (responseCode == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            // Handle exceptions as needed (e.g., network issues)
            return false;
        }
    }
    /**
     * Downloads the connections file off the main thread and fills the static address arrays from
     * it. It does not override onPostExecute, so the returned string goes nowhere.
     */
    private class DownloadFilesTask extends AsyncTask<URL, Void, String>  {


        protected String doInBackground(URL... urls) {

            // Only the first URL passed to execute is read.
            URL url = urls[0];

            ArrayList<String> keys = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            try {

                URLConnection connection = url.openConnection();

                // ustawienie końcówek
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] data = line.split("\\|");
                    if (data.length == 2) {
                        String key = data[0];
                        String value = data[1];
                        keys.add(key);
                        values.add(value);
                    }
                }
                reader.close();

            } catch (IOException ignored) {}


            // An empty or unreadable file leaves the default single entry from addDefaultKeyValue
            // in place.
            if (!keys.isEmpty()) {
                addressesKeys = keys.toArray(new CharSequence[keys.size()]);
                addressesValues = values.toArray(new CharSequence[values.size()]);
            }

            return "";
        }
    }

    /**
     * Must run after url has been read from preferences. Otherwise the default entry would hold a
     * null address.
     */
    private void addDefaultKeyValue() {
        addressesKeys = new CharSequence[]{"Domyślny"};
        addressesValues = new CharSequence[]{url};
    }

    /**
     * The preference stores whole seconds as a string. For example "30" becomes 30 * 1000 = 30000
     * ms. A value that is not numeric throws NumberFormatException.
     */
    private Long GetInterval(){

        String sInterval = PreferenceManager.getDefaultSharedPreferences(this).getString("interval", getString(R.string.pref_default_display_interval));

        return Long.parseLong(sInterval) * 1000;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MainActivity.mainActivity = this;
        LocalizationHead.IntentMainActivity = getIntent();
        // url must be set before addDefaultKeyValue, the connections download, Parameters and the
        // first page load, because all of them read it.
        url = PreferenceManager.getDefaultSharedPreferences(this).getString("url", getString(R.string.pref_default_display_name));

        addDefaultKeyValue();
        interval = GetInterval();

        DownloadFilesTask task = new DownloadFilesTask();
        // Start a background task to fetch addresses



        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // The connections file path resource is appended to the server address. A malformed
            // result is only logged, and the default address entry remains.
            task.execute(new URL(url + getString(R.string.pref_default_connections_file_path)));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        }

        statusCheckPermition();
        statusCheckGPS();
        // When offline, the page is not loaded here. The dialog lets the user open settings, and
        // onResume loads the page once a connection exists.
        if(!isOnline()){
            this.createNetErrorDialog();
        }
        
        this.przegladarka = (WebView) findViewById(R.id.webView);
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        /*
                TUTAJ CZĘŚĆ PRZYCISKÓW
         */
        final Intent settingsIntent = new Intent(this, SettingsActivity.class);
        myFab = (ImageButton) findViewById(R.id.myFAB);
        myFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(settingsIntent);
            }
       });

        // An HTTPS page in this view cannot load any HTTP subresource.
        przegladarka.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        przegladarka.getSettings().setDomStorageEnabled(true);

        //WebView ustawienia z dostępem do plików z apki-Android 4.4> (api>=19)
        String path=getCacheDir().getAbsolutePath();
        przegladarka.getSettings().setAllowFileAccess(true);
        // Pages loaded from file: URLs may read other file: URLs, while universal access from them
        // to other origins stays off.
        przegladarka.getSettings().setAllowFileAccessFromFileURLs(true);
        przegladarka.getSettings().setAllowUniversalAccessFromFileURLs(false);
        przegladarka.getSettings().setAllowContentAccess(true);
        // Cached responses are used even when expired, and the network is used only on a cache
        // miss. Reload clears this cache.
        przegladarka.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        przegladarka.getSettings().setJavaScriptEnabled(true);
        przegladarka.getSettings().setGeolocationEnabled(true);
        przegladarka.getSettings().setMediaPlaybackRequiresUserGesture(false);
        przegladarka.getSettings().setUserAgentString(przegladarka.getSettings().getUserAgentString() + " AppName/1.0");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the WebView is enabled only in builds with the debuggable flag
            // set.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        przegladarka.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every resource the page asks for, such as camera or microphone, is granted
                // without asking the user.
                request.grant(request.getResources());
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
                // A callback left open by an earlier chooser request is answered with null first,
                // so that request ends before a new one is stored.
                if (mUMA != null) {
                    mUMA.onReceiveValue(null);
                }
                File imagePath = null;
                try {
                    imagePath = createImageFile();
                } catch (IOException e) {
                    Log.e(e.getMessage(), e.toString());
                    mUMA = null;
                    filePath.onReceiveValue(null);
                    return true;
                }
                imageUri = FileProvider.getUriForFile(MainActivity.this, FILE_PROVIDER_AUTHORITY, imagePath);
                mUMA = filePath;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The ClipData and both grant flags let the camera app write to the content Uri
                // that is also passed as EXTRA_OUTPUT.
                takePictureIntent.setClipData(ClipData.newUri(getContentResolver(), "url", imageUri));
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Without camera permission, permissions are requested and no camera is started,
                // but mUMA stays pending. When the page opens the chooser again, the check at the
                // top answers that old callback with null before a new one is stored.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                            Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{
                                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                CAMERA_REQUEST);
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{
                                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                CAMERA_REQUEST);
                    }
                } else {
                    // The photo comes back in onActivityResult under REQUEST_CODE, where it is
                    // rotated, resized and handed to mUMA.
                    startActivityForResult(takePictureIntent, REQUEST_CODE);
                }

                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows geolocation for the origin without retaining the decision, so the page is
                // allowed again on each prompt.
                callback.invoke(origin, true, false);
            }
        });

        // The same object is both the WebView client and the click listener of the map dialog.
        // That is why the dialog is built from it before it is set on the view.
        final MapNavigationWebViewClient _mapNavigationWebViewClient = new MapNavigationWebViewClient();
        CreateMapAlertDialog(_mapNavigationWebViewClient);
        przegladarka.setWebViewClient(_mapNavigationWebViewClient);

        // Only methods marked @JavascriptInterface are callable from the page. The WebView calls
        // them on its own background thread, not the UI thread, which is why the view-changing
        // methods below use runOnUiThread.
        przegladarka.addJavascriptInterface(this, "Android");
        przegladarka.setVerticalScrollBarEnabled(false);
        przegladarka.setHorizontalScrollBarEnabled(false);

        if(isOnline()) przegladarka.loadUrl(url);

        // The service intents are created here. The bridge methods and onDestroy expect them to
        // exist.
        service = new Intent(this, GPSTracker.class);
        localizationHeadService = new Intent(this, LocalizationHead.class);

        // Odinstalowanie starej aplikacji testowej, jeśli jest zainstalowana
        if(isPackageInstalled("pl.raltanix.slanga.test1app", getApplicationContext().getPackageManager())){

            RemoveOldApk();
        }

        requestQueue = Volley.newRequestQueue(this);
        requestQueue.start();

        parameters = new Parameters(this);
        // Starts the background load of the server parameters. Reload and the camera result branch
        // start it again.
        parameters.initBackground(url, requestQueue);

        checkInstallPermission();

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (this.checkSelfPermission(perms[0]) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(perms, REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Play Store installs return early. On Android O and newer, if the app may not install
     * packages, the unknown-sources settings page opens, and its result comes back under
     * INSTALL_PERMISSION_REQUEST_CODE. Below O nothing happens.
     */
    private void checkInstallPermission() {
        if (isFromPlayStore()) {
            // Applikacja została zainstalowana z Google Play, nie potrzebuje uprawnienia
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android Oreo lub nowszy
            if (!getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse(String.format("package:%s", getPackageName())));
                startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Compares the installer package name with the Play Store package. Android R and newer use
     * InstallSourceInfo, older versions use getInstallerPackageName. A null installer gives false,
     * because equals is called on the constant.
     */
    private boolean isFromPlayStore(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            try {
                PackageManager mgr = getPackageManager();
                InstallSourceInfo installSource = mgr.getInstallSourceInfo(getPackageName());
                return "com.android.vending".equals(installSource.getInstallingPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }else{
            return "com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()));
        }
    }

    /**
     * Starts LocalizationHead with a plain startService and without the UserID extra that
     * startLocalizationHeadService adds.
     */
    private void initializeView() {
        Intent overlayPermissionIntent = new Intent(getApplicationContext(), LocalizationHead.class);
        startService(overlayPermissionIntent);
    }

    /**
     * Package presence is read from whether getPackageInfo throws NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Both branches make the same request. Request code 300 has no case of its own in
     * onRequestPermissionsResult, so the result reaches the default branch.
     */
    public void WritePerm(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        300);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        300);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Settings sets isNet to false
     * so that onResume reloads the page afterwards, and Close finishes the activity.
     */
    protected void createNetErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                        "Brak połączenia z Internetem, włącz połączenie internetowe")
                .setTitle("Brak połączenia")
                .setCancelable(false)
                .setPositiveButton("Ustawienia",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                isNet=false;
                                final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton("Zamknij",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                finish();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The first switch only warns about storage. The second switch has no case for this
            // code, so the storage result then also reaches its default branch and super.
            case REQUEST_WRITE_STORAGE: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this,"Uprawnienie do zapisu jest wymagane.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        switch (requestCode){
            case CAMERA_REQUEST:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, "Dostęp do aparatu zablokowany ", Toast.LENGTH_LONG).show();
                }
                break;
            // statusCheckPermition asks for camera, storage and fine location together under this
            // code, so the camera state is checked again here. Background location is requested
            // only in a separate, later call once fine location is granted, because recent Android
            // versions ignore a request that asks for both at once.
            case REQUEST_ACCESS_FINE_LOCATION:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, "Dostęp do aparatu zablokowany ", Toast.LENGTH_LONG).show();
                }
                // Zapytaj użytkownika o uprawnienie dostępu do lokalizacji w tle, gdy ma już dokładną
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_ACCESS_BACKGROUND_LOCATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Keeps _url, the last navigation link, between shouldOverrideUrlLoading and the dialog click
     * that picks the app for it.
     */
    class MapNavigationWebViewClient extends  WebViewClient implements DialogInterface.OnClickListener{
        private String _url;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith(NAVIGATION_INTENT)){
                _url = url;
                // With exactly one map app, item 0 is launched directly and no dialog appears.
                // With zero apps, the dialog is shown with no items.
                if(_mapList.size() == 1){
                    onClick(null, 0);
                }else{
                    _mapDialog.show();
                }

            }else {

                // A link with the same host as the configured server address stays in the WebView.
                // Links to other hosts go to whichever app handles ACTION_VIEW, and they are
                // dropped when no app resolves.
                Uri contextUri = Uri.parse(MainActivity.this.url);
                Uri loadUri = Uri.parse(url);
                if (contextUri.getHost().equals(loadUri.getHost())) {
                    view.loadUrl(url);
                    return true;
                }
                else
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    }
                }
            }
            // Returning true means the WebView never loads a link by itself. Every navigation goes
            // through the branches above.
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the position of the tapped dialog item, and it indexes _mapList because
            // both were filled in the same order.
            Map mapApp = _mapList.get(which);

            startActivity(mapApp.GetMapIntent(_url));
        }
    }

    /**
     * Scans running services for GPSTracker by its class name string. On Android O and newer,
     * getRunningServices reports only this app's own services, which is enough for this check.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service_GPS_Tracker.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name is a timestamp prefix followed by "_". createTempFile appends a unique number and
     * ".jpg", so two photos taken in the same second still get different files in the app's
     * external pictures directory.
     */
    private File createImageFile() throws IOException{
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imagePath = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imagePath;
    }

    /**
     * Turns a FileProvider Uri back into a File by taking the Uri's last path segment as the file
     * name inside the pictures directory. This works only while the provider maps that directory
     * without renaming files.
     */
    private File getImageFile(Uri uri){
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = new File(storageDir, new File(uri.getPath()).getName());
        return imageFile;
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so GPSTracker broadcasts are handled only
        // while the activity is in the foreground.
        registerReceiver(broadcastReceiver, new IntentFilter(GPSTracker.str_receiver));
        if(!isNet) {
            if(isOnline()) przegladarka.loadUrl(url);
            isNet=true;
        }
    }
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            GPSTracker.LocalBinder binder = (GPSTracker.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    //Zmienne globalne
    LocationManager locationManager;
    IntentFilter[] intentFiltersArray;
    //NFC obsługa
    PendingIntent nfcPendingIntent;
    NfcAdapter nfcAdpt;
    NfcAdapter nfcAdapter;

    // Gdy GPSTracker zgłosi brak lokalizacji, zaproponuj włączenie lokalizacji
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getStringExtra("gpsDisabled").equals("1"))
            {
                Toast.makeText(getApplicationContext(), "Nie pobrano lokalizacji", Toast.LENGTH_SHORT).show();
                locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                isGPSEnable= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // The enable-location prompt appears only when the GPS provider is off. If it is
                // on, the failed fix produces just the toast.
                if(!isGPSEnable)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Lokalizacja jest wyłączona, czy chcesz ją włączyć? ")
                            .setCancelable(false)
                            .setPositiveButton("Tak",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                            final int id) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    })
                            .setNegativeButton("Nie",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                            final int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    };




    /*
        TUTAJ CZĘŚĆ JAVASCRIPTINTERFACE
     */
    @JavascriptInterface
    public void showToast(String message) {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
    }

    @JavascriptInterface
    public void playBeep() {
        // The tone plays for 300 ms, and the generator is released 500 ms after the start, so
        // release happens after playback ends. mHandler was created with the activity on the main
        // thread, so release runs there even though this bridge call arrives on a WebView thread.
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneGen.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 300);
        // Zwolnij generator po sygnale (300 ms)
        mHandler.postDelayed(toneGen::release, 500);

    }

    @JavascriptInterface
    public void saveFile(String PDFUrl, String PDFName) {
        // DownloadManager saves the file under PDFName in the public Downloads folder and keeps a
        // notification after it finishes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(PDFUrl));
        request.setTitle("Pobieranie "+PDFName);
        request.setDescription("Plik PDF jest pobierany...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, PDFName);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

     @JavascriptInterface
    public void StartGPSTracker(final String _userID, final String _vehicleID, final String _transitID, boolean startTransit) {
         // A transit ID is recorded once even if started again. The interval is read again on each
         // call, so a changed setting applies at the next start, and each startService call
         // delivers the new extras to the running service.
         userID=_userID;
         if(!activeTransits.contains(_transitID)) activeTransits.add(_transitID);

        interval = GetInterval();
        service.putExtra("VehicleID", _vehicleID);
        service.putExtra("TransitID", _transitID);
        service.putExtra("UserID", _userID);
        service.putExtra("Interval", interval);

        service.putExtra("StartTransit", startTransit);
        startService(service);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @JavascriptInterface
    public void StartPing(String _userID, String interval) {
        // The ping service restarts only when the user ID changes or no ping service is running.
        // For example, a second call with the same user and a new interval does nothing while the
        // first service is still running.
        if(_userID == null) return;
        if(!_userID.equals(this.userID) || this.pingHeadService == null){
            if(this.pingHeadService!=null){
                stopService(this.pingHeadService);
                this.pingHeadService=null;
            }

            this.userID = _userID;
            this.pingHeadService = new Intent(this, PingHead.class);
            pingHeadService.putExtra("UserID", _userID);
            pingHeadService.putExtra("Interval", interval);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                startForegroundService(pingHeadService);
            }else{
                startService(pingHeadService);
            }
        }
    }

     @JavascriptInterface
    public void StopPing(){
        if(this.pingHeadService!=null) {
            stopService(this.pingHeadService);
            this.pingHeadService=null;
        }
    }

    /**
     * Same scan as isServiceRunning, but the class name comes from GPSTracker.class instead of a
     * string constant.
     */
    public boolean isGPSTrackerRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GPSTracker.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopGPSTrackerService() {
        if (isGPSTrackerRunning()) {
            Intent stopIntent = new Intent(this, GPSTracker.class);
            stopService(stopIntent);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the GPS, overlay and ping services started from this activity, then empties the
        // cache directory used by the WebView settings above.
        super.onDestroy();
        stopGPSTrackerService();
        stopService(localizationHeadService);
        StopPing();
        clearAppCache();
    }

    private void clearAppCache() {
        try {
            File cacheDir = getCacheDir();
            clearDirectory(cacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works depth first: a subdirectory is emptied before it is deleted, because File.delete fails
     * on a non-empty directory. If listFiles returns null on an I/O error, the exception that
     * follows is caught and logged.
     */
    private void clearDirectory(File directory) {
        if (directory != null && directory.isDirectory()) {
            try {
                File[] files = directory.listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        clearDirectory(file);
                    }
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @JavascriptInterface
    public void deletePhotos(String[] fileNames){
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (String fileName : fileNames) {
            File file = new File(storageDir, fileName);
            if (!isInsideDirectory(storageDir, file)) {
                continue;
            }
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before they are compared. The separator is
     * appended so that a sibling directory does not match: with base /a/Pictures, the file
     * /a/Pictures2/f fails against the prefix "/a/Pictures/". A null directory falls back to the
     * canonical path of the working directory.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = (directory != null ? directory : new File("")).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void StopGPSTracker(String transitID) {
        Log.w(MainActivity.TAG, "StopGPSTracker");
        if(transitID == null) activeTransits.clear();
        else activeTransits.remove(transitID);

        if (isServiceRunning() && transitID != null) {
            Intent endIntent = new Intent(MainActivity.this, GPSTracker.class);
            endIntent.putExtra("UserID",userID);
            endIntent.putExtra("TransitID",transitID);
            endIntent.putExtra("EndTransit",true);
            startService(endIntent);
        }

        if(activeTransits.isEmpty()) {
         if (isServiceRunning()) stopService(new Intent(this, GPSTracker.class));
        }
    }

    @JavascriptInterface
    public void Phone(String phoneNumber) {
        Log.w(MainActivity.TAG, "Phone");
        if (phoneNumber != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(phoneNumber));
            startActivity(intent);
        }
    }

    @JavascriptInterface
    public void ShowOptions() {
        try{
            this.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.myFab.setVisibility(View.VISIBLE);
                }
            });
        }catch (Exception ex){
            Log.e(ex.getMessage(),"");
        }
    }

    /**
     * ACTION_DELETE opens the system uninstall confirmation for that package. The package is
     * removed only if the user confirms there.
     */
    public void RemoveOldApk(){
        String packageName = "pl.raltanix.slanga.test1app";
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        startActivity(uninstallIntent);

        Log.d("Delete", "About to delete new .apk");
    }

    @JavascriptInterface
    public void HiddenOptions() {
        try{
            this.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.myFab.setVisibility(View.INVISIBLE);
                }
            });
        }catch (Exception ex){
            Log.e(ex.getMessage(),"");
        }
    }
    /**
     * Add photo
     */
    @JavascriptInterface
    public void AddPhoto(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, CAMERA_REQUEST);
    }
    /**
     * NEW SCAN-ADDTAG SSCC INVENTORY
     */
    @JavascriptInterface
    public void scanSSCCInv(){
        SSCCflag=12;
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }
    @JavascriptInterface
    public void SendDeviceNR(String device)
    {
        DeviceNR = device;
    }
    /**
     * Reloading webview
     */
    @JavascriptInterface
    public void Reload() {
        try{
            this.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.przegladarka.reload();
                    MainActivity.this.przegladarka.clearCache(true);
                   parameters.isInitialized = false;
                   parameters.initBackground(url, requestQueue);
                }
            });
        }catch (Exception ex){
            Log.e(ex.getMessage(),"");
        }
    }

    @JavascriptInterface
    public void checkAPKVersion(String VerCode) {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String packageName = getApplicationContext().getPackageName();
        int versionCode = 0;
        int intVerCode = Integer.parseInt(VerCode);
        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (versionCode != intVerCode) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Nowa wersja programu");
            builder.setMessage(
                            "Czy chcesz pobrać nową wersję aplikacji?")
                    .setCancelable(false)
                    .setPositiveButton("Tak",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    // Downloads the APK from the server path resource in
                                    // AsyncTaskRunner, which opens the installer when the download
                                    // is done.
                                    new AsyncTaskRunner().execute(url+getString(R.string.pref_default_current_version_apk_path));
                                }
                            })
                    .setNegativeButton("Nie",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    dialog.cancel();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();

        }
    }
    @JavascriptInterface
    public void Click(View v) {
        // Writes the text into the page's scanNumber field through a javascript: URL on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                przegladarka.loadUrl("javascript:document.getElementById('scanNumber').value='aaa'}");
            }
        });
    }

    @JavascriptInterface
    public void invokeScan() {
        // Intent for Scanner Activity
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, SCANNER_REQUEST_CODE);
    }

    /**
     * evaluateJavascript must run on the UI thread. This method is called from onActivityResult,
     * which runs there.
     */
    public void sendScanResultToJavascript(String scanResult) {
        String javascript = "androidBarCodeScanned(" + toJsString(scanResult) + ")";
        przegladarka.evaluateJavascript(javascript, null);
    }

    // Zamienia tekst na bezpieczny literał napisu JavaScript
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }


    @JavascriptInterface
    public void  clearHistory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                przegladarka.clearHistory();
            }
        });
    }

    /**
     * NEW SCAN-ADDTAG
     */
    @JavascriptInterface
    public void scanSSCCAddTag(int DeviceBtn) {
        SSCCflag=0;
        if(DeviceBtn ==1) AddTagsSSCC =1;
        else  AddTagsSSCC =0;
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    @JavascriptInterface
    public void scanNfc(){
         Intent intentNFC = new Intent(this, NcfScanActivity.class);
         startActivityForResult(intentNFC, ScanNFC);
    }
    @JavascriptInterface
    public void scanNfcInv(){
        Intent intentNFC = new Intent(this, NcfScanActivity.class);
        startActivityForResult(intentNFC, ScanNFCInv);
    }


    @JavascriptInterface
    public void scanNfcAddTag(int DeviceBtn){
        if(DeviceBtn == 1) AddTagsFlag=1;
        else AddTagsFlag=0;
        Intent intentNFC = new Intent(this, NcfScanActivity.class);
        startActivityForResult(intentNFC, ScanNFCAddTag);
    }

    @JavascriptInterface
    public void hideSettingsButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View settingsButton = findViewById(R.id.myFAB);
                settingsButton.setVisibility(View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void showSettingsButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View settingsButton = findViewById(R.id.myFAB);
                settingsButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * PERMITIONS-GPS-FINELOCATION
     */
    public void statusCheckGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    public void statusCheckPermition() {
        // Jedno zapytanie: kolejne, zadane przed odpowiedzią na poprzednie, system odrzuca
        ArrayList<String> permissions = new ArrayList<>();
        // Only missing permissions are added, but fine location is always added. This makes
        // onRequestPermissionsResult run under REQUEST_ACCESS_FINE_LOCATION on each start. For
        // example, with camera granted and storage not, the request is [WRITE_EXTERNAL_STORAGE,
        // ACCESS_FINE_LOCATION].
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Zapytaj użytkownika o uprawnienie dokładnej lokalizacji
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_ACCESS_FINE_LOCATION);
    }

    /**
     * Same prompt as the broadcast receiver's. Yes opens the system location settings, and No only
     * closes the dialog.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Lokalizacja jest wyłączona, czy chcesz ją włączyć? ")
                .setCancelable(false)
                .setPositiveButton("Tak",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton("Nie",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reports whether an active network is connected. It does not check that the server is
     * reachable.
     */
    protected boolean isOnline() {
        boolean onlineStatus=false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        if (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected()) {
            onlineStatus=true;
        }
        return onlineStatus;
    }

    class YanosikMap extends Map {

        @Override
        public Intent GetMapIntent(String url) {
            // replace removes every occurrence of the prefix. For example, "navigation:Main St 5"
            // becomes "Main St 5", which is put unencoded into the %s of the format resource.
            // setPackage restricts the intent to that one app.
            String location = url.replace(NAVIGATION_INTENT, "");
            String format = String.format(getResources().getString(R.string.yanosik_navigation_format), location);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(format));
            intent.setPackage(getResources().getString(R.string.yanosik_package_name));

            return intent;
        }

        @Override
        public String getName() {
            return "Yanosik";
        }
    }

    class GoogleMap extends Map {

        @Override
        public Intent GetMapIntent(String url) {
            String location = url.replace(NAVIGATION_INTENT, "");
            String format = String.format(getResources().getString(R.string.google_map_navigation_format), location);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(format));
            intent.setPackage(getResources().getString(R.string.google_map_package_name));

            return intent;
        }

        @Override
        public String getName() {
            return "Google Maps";
        }
    }

    class HereMap extends Map {

        @Override
        public Intent GetMapIntent(String url) {
            String location = url.replace(NAVIGATION_INTENT, "");
            String format = String.format(getResources().getString(R.string.here_navigation_format), location);

            // The action given to the constructor is replaced by setAction, so the intent finally
            // carries the directions action from resources, the formatted Uri and the package.
            Intent intent = new Intent(Intent.CATEGORY_DEFAULT, Uri.parse(format));
            intent.setPackage(getResources().getString(R.string.here_package_name));
            intent.setAction(getResources().getString(R.string.here_package_name_directions));

            return intent;
        }

        @Override
        public String getName() {
            return "Here";
        }
    }

    /**
     * A non-static inner class: each subclass constructor takes the enclosing MainActivity, which
     * is why AddMapApp looks up the constructor with getClass() and passes this.
     */
    abstract class Map{
        abstract Intent GetMapIntent(String url);
        abstract String getName();
    }

    /**
     * The order of the AddMapApp calls fixes the order of both the dialog items and _mapList.
     * onClick relies on the two orders being the same.
     */
    private void CreateMapAlertDialog(MapNavigationWebViewClient mapNavigationWebViewClient){
        // STWORZENIE alert dialoga wyboru aplikacji

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wybierz mapę");

        PackageManager packageManager = getPackageManager();

        ArrayList<CharSequence> mapApps = new ArrayList<>();

        AddMapApp(HereMap.class, getResources().getString(R.string.here_package_name), packageManager, mapApps);
        AddMapApp(GoogleMap.class, getResources().getString(R.string.google_map_package_name), packageManager, mapApps);
        AddMapApp(YanosikMap.class, getResources().getString(R.string.yanosik_package_name), packageManager, mapApps);


        // Konwersja listy nazw na tablicę
        builder.setItems(mapApps.toArray(new CharSequence[mapApps.size()]),  mapNavigationWebViewClient);

        // Utworzenie alert dialoga
        _mapDialog = builder.create();
    }

    /**
     * A map is offered only if its package is installed and its getName value appears in the
     * map_navigation_list string array. Any reflection failure is swallowed, and that map is
     * simply left out.
     */
    private <T> void AddMapApp(Class<T> map, String packageName, PackageManager packageManager, ArrayList<CharSequence> list){
        String applicationName = getApplicationNameFromPackageName(packageName, packageManager);
        if (applicationName != null) {
            Map mapApp = null;
            try {
                mapApp = (Map) map.getDeclaredConstructor(getClass()).newInstance(this);
                if(Arrays.asList(getResources().getStringArray(R.array.map_navigation_list)).contains(mapApp.getName())){
                    _mapList.add(mapApp);
                    list.add(mapApp.getName());
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * A null result means the package is not installed. AddMapApp uses the null to skip that map.
     */
    private String getApplicationNameFromPackageName(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null; // Paczka nie jest zainstalowana
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registerReceiver call in onResume, so both calls must stay paired.
        unregisterReceiver(broadcastReceiver);//PAUZA
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {



        if(keyCode == KeyEvent.KEYCODE_BACK) { // przycisk fizyczny "Wstecz" na telefonie
            if (przegladarka != null) {
                // The script clicks the page's back image unless an app-login element exists.
                // evaluateJavascript returns the JSON form of the result, so only the string
                // "false", meaning the login view is shown, finishes the activity. Any other
                // result, including a script error, leaves the activity open. The key is consumed
                // whenever the WebView exists.
                przegladarka.evaluateJavascript("function physicalButtonClick() {if (!$(\"app-login\")[0]) { $(\"img.backward\").click(); return true; } else { return false; }}; physicalButtonClick();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if ("false".equals(value)) {
                            finish();
                        }
                    }
                });

                return true;
            }
        }

        // The Enter key steps back in the WebView history when there is a previous entry.
        // Otherwise it falls through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            if (przegladarka != null && przegladarka.canGoBack()) {
               przegladarka.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Downloads the APK into the app's private files as app-release.apk, replacing any earlier
     * copy. The length from the first connection is only logged and may be -1 when unknown. The
     * bytes come from a second connection opened by url.openStream().
     */
    private class AsyncTaskRunner extends AsyncTask<String, Void, String> {
        private String path;

        @Override
        protected String doInBackground(String... params) {


            String fileName = "app-release.apk";  // Nazwa pliku APK w aplikacji
            String fileUrl = params[0];

            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(fileUrl);
                URLConnection connexion = url.openConnection();
                connexion.connect();

                int fileSize = connexion.getContentLength();
                Log.d(TAG, "Rozmiar pliku: " + fileSize);

                input = new BufferedInputStream(url.openStream(), 8192);
                output = openFileOutput(fileName, Context.MODE_PRIVATE);

                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                long total = 0;

                // Copies in 1024-byte chunks until read returns -1, counting the total for the
                // log.
                while ((bytesRead = input.read(buffer)) != -1) {
                    total += bytesRead;
                    output.write(buffer, 0, bytesRead);
                }

                Log.d(TAG, "Pobrano plik: " + fileName + " (" + total + " bajtów)");

                // The finally block below still runs after this return, and it flushes and closes
                // both streams.
                return fileName;
            } catch (Exception e) {
                Log.e(TAG, "Wystąpił problem podczas pobierania pliku.");
                Log.e(TAG, e.getMessage(), e);
                return null;
            } finally {
                // Each stream is closed only if it was opened, so an early failure leaves nulls
                // that are skipped. The output is flushed before it is closed.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Wystąpił problem podczas zamykania strumieni.", e);
                }
            }
        }

        @Override
        protected void onPostExecute(String fileName) {
            if (fileName != null) {
                File apkFile = new File(getFilesDir(), fileName);
                Log.d(TAG, "Rozpoczęcie instalacji APK z pliku: " + apkFile.getAbsolutePath());
                installAPK(apkFile);
            } else {
                Toast.makeText(MainActivity.this, "Pobieranie pliku nie powiodło się.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The background step only passes the file name through. onPostExecute then installs that file
     * from the app's files directory on the UI thread.
     */
    private class DownloadApkTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String fileName = params[0];
            return fileName;
        }

        @Override
        protected void onPostExecute(String fileName) {
            Log.d(TAG, "Rozpoczęcie instalacji APK z pliku: " + fileName);
            String filePath = getFilesDir() + "/" + fileName;
            Log.d(TAG, "Pełna ścieżka APK: " + filePath);
            File apkFile = new File(filePath);
            installAPK(apkFile);
        }
    }

    /**
     * The APK is shared with the package installer through the FileProvider with a read grant. The
     * provider's paths must cover the files directory, and installs also depend on the
     * unknown-sources permission that checkInstallPermission requests.
     */
    private void installAPK(File apkFile) {
        if (apkFile.exists()) {
            Uri apkUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Plik APK nie istnieje.", Toast.LENGTH_SHORT).show();
        }
    }


    @JavascriptInterface
    public void RunLocalizationHead(String _userID) {
        userID = _userID;

        if(!Settings.canDrawOverlays(this)){
            Intent _intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(_intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
        }else{
            startLocalizationHeadService(userID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Użytkownik udzielił uprawnienia do instalacji z nieznanych źródeł

            } else {
                // Użytkownik nie udzielił uprawnienia
                Toast.makeText(this, "Uprawnienie do instalacji z nieznanych źródeł jest wymagane", Toast.LENGTH_LONG).show();
            }
        }

        if(requestCode == SCANNER_REQUEST_CODE && resultCode == RESULT_OK ) {
            // A RESULT_OK reply from ScannerActivity is assumed to carry data with a SCAN_RESULT
            // extra.
            String scanResult = data.getStringExtra("SCAN_RESULT");
            // Pass result back to JavaScript using evaluateJavascript method
            sendScanResultToJavascript(scanResult);
        }

        // parseActivityResult returns null for request codes other than the one the zxing
        // integrator uses, so the result branch below runs only for barcode scans.
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(requestCode == ScanNFC) {
            if (resultCode == RESULT_OK) {
                String idCard = data.getStringExtra("IdCard");
                Toast.makeText(this, "ScanNFC result OK, IdCard: " + idCard, Toast.LENGTH_SHORT).show();
                // The card ID is placed inside single quotes as the argument of the page function
                // get.
                przegladarka.loadUrl("javascript:get('" + idCard + "');");
            } else {
                Toast.makeText(this, "ScanNFC result NOT OK", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == ScanNFCInv) {
            if (resultCode == RESULT_OK) {
                String idCard = data.getStringExtra("IdCard");
                Toast.makeText(this, "ScanNFCInv result OK, IdCard: " + idCard, Toast.LENGTH_SHORT).show();
                przegladarka.loadUrl("javascript:AddNfcInv('" + idCard + "');");
            } else {
                Toast.makeText(this, "ScanNFCInv result NOT OK", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == ScanNFCAddTag) {
            if (resultCode == RESULT_OK) {
                String idCard = data.getStringExtra("IdCard");
                Toast.makeText(this, "ScanNFCAddTag result OK, IdCard: " + idCard, Toast.LENGTH_SHORT).show();
                if(idCard != null)
                {if(AddTagsFlag == 1)
                {
                    przegladarka.loadUrl("javascript:AddNfcTag('"+idCard+"',1);"); //z palety na endboard dodaj
                }else
                {
                    przegladarka.loadUrl("javascript:AddNfcTag('"+idCard+"');"); //add endboard pozostaw w miejscu
                }
                }else
                {
                    Toast.makeText(this, "IdCard is null", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "ScanNFCAddTag result NOT OK", Toast.LENGTH_SHORT).show();
            }
        }else if (result != null) {
            String scanContent = result.getContents();
            String scanFormat = result.getFormatName();
            Toast.makeText(this, "Scanning result, Content: " + scanContent + ", Format: " + scanFormat, Toast.LENGTH_SHORT).show();
            if (scanContent != null) {
                // For example, after scanSSCCInv, SSCCflag is 12 and content X calls
                // AddTagInv("X"). After scanSSCCAddTag(1), it calls AddSSCCTag("X",1). With the
                // initial flag of 1, it calls androidBarCodeScanned("X").
                if(SSCCflag == 1)
                {
                    przegladarka.loadUrl("javascript:androidBarCodeScanned("+toJsString(scanContent)+");");
                }else if(SSCCflag == 12)
                {
                    przegladarka.loadUrl("javascript:AddTagInv("+toJsString(scanContent)+");");
                }else
                {
                    if(AddTagsSSCC == 1)
                    {
                        przegladarka.loadUrl("javascript:AddSSCCTag("+toJsString(scanContent)+",1);");
                    }else
                    {
                        przegladarka.loadUrl("javascript:AddSSCCTag("+toJsString(scanContent)+");");
                    }
                }
            } else {
                Toast.makeText(this, "Scan content is null", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            if (Settings.canDrawOverlays(this)) {
                // User granted the permission, proceed with starting the service
                startLocalizationHeadService(userID);

            } else {
                // User did not grant the permission, handle accordingly
                Toast.makeText(this, "Draw over other app permission NOT granted", Toast.LENGTH_SHORT).show();
                // Without overlay permission the activity finishes.
                finish();
            }
        }
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Photo processing needs targetPhotoSizeKB, so the parameters are loaded again if
                // the earlier load has not finished.
                if(!parameters.isInitialized)
                    parameters.initBackground(url, requestQueue);

                Uri uri = imageUri;
                getContentResolver().notifyChange(uri, null);

                Bitmap bitmap = null;
                ContentResolver cr = getContentResolver();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    Log.e(TAG,"Failed to load image",e);
                }
                if (bitmap == null) {
                    mUMA.onReceiveValue(null);
                    mUMA = null;
                    return;
                }

                Matrix matrix=new Matrix();
                matrix.postRotate(90f);
                // The photo is always rotated by 90 degrees before it is saved.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                int targetPhotoSizeKB = parameters.targetPhotoSizeKB;
                File imageFile = getImageFile(imageUri);

                try {
                    // The camera file's size is compared with the target in bytes. With a target
                    // of 300 KB the limit is 307200 bytes: a larger file is re-encoded down toward
                    // the target, and a smaller one is just rewritten from the rotated bitmap.
                    if(imageFile.length()> (targetPhotoSizeKB*1024) ) {
                        imageProcessing.ResizeToTargetFileSize(rotatedBitmap, targetPhotoSizeKB, imageFile);
                    }else{
                        imageProcessing.CreteFileByBitmap(rotatedBitmap, imageFile);
                    }

                    Toast.makeText(this, "Image processed successfully", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Log.e(TAG,"Unable to create Image File",e);
                }

                // The page receives a file: Uri of the rewritten image, not the content Uri that
                // was given to the camera.
                Uri uris[] = new Uri[]{ Uri.fromFile(imageFile) };

                mUMA.onReceiveValue(uris);
                mUMA=null;
            } else {
                mUMA.onReceiveValue(null);
                mUMA = null;
                Toast.makeText(this, "FCR result NOT OK", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * localizationHeadService is null only before onCreate has run, and then the call is logged
     * and ignored. On Android O and newer the service is started as a foreground service, which
     * must call startForeground soon after it starts.
     */
    private void startLocalizationHeadService(String userID) {
        if(localizationHeadService == null) {
            Log.e(TAG, "Failed to initialize localizationHeadService");
            return;
        }
        localizationHeadService.putExtra("UserID", userID);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            startForegroundService(localizationHeadService);
        }else{
            startService(localizationHeadService);
        }
    }

    @JavascriptInterface
    public void CloseLocalizationHead() {
        // Stop the service
        stopService(localizationHeadService);
    }
}
