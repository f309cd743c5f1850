package com.velverel.initerzhan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velverel.initerzhan.bean.VelverelGameversion;
import com.velverel.initerzhan.jiaoming.DiffTool;
import com.velverel.initerzhan.jiaoming.SystemHelper;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import name.wwd.update.ClientIndex;
import name.wwd.update.CommonUtil;
import name.wwd.update.DoGetTask;
import name.wwd.update.HTTP;
import name.wwd.update.MyApplication;
import name.wwd.update.UpdaterContext;
import name.wwd.update.UpdaterService;
import name.wwd.util.LhzUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterActivity extends Activity{
    public static final int CHECKUPDATE = 0;
    public static final int CHECKDATEING = 1;
    public static final int CHECKPEIZHI = 2;
    public static final int CHECKPEIZHIED = 3;
    public static final int CHECKEND = 4;
    public static final int LOADEND = 5;
    public static final int END = 6;
    public static final int HEBINGBAO = 7;
    
    boolean isrungame=true;
    public static final String apkFileName = "erzhanqianxian.apk";
    public static final String patchFileName = "erzhanqianxian.patch";
    public static final String UPDATER_SERVICE = "WWD_UPDATER_SERVICE";
    public static final String DEL_SERVICE = "LHZ_DEL_SERVICE";
    File ExternalStorageDir;
    protected RelativeLayout rlUpdater;
    protected RelativeLayout rlDownloading;
    protected TextView tvTitle;
    protected ProgressBar pbDownloading;
    Button btn_start;
    String velverelChannel = "local";
    String percentStr = "";
    String tStr = "";
    int index = 0;
    int num = 0;
    boolean isdelete=true;
    // 设置标识位
    private AtomicBoolean noload = new AtomicBoolean(true);
    private AtomicBoolean checkWeb = new AtomicBoolean(true);
    private AtomicBoolean checkUpdate = new AtomicBoolean(true);
    public AtomicInteger check_nub = new AtomicInteger(0);
    UpdaterReceiver mUpdaterReceiver = null;
    AlertDialog.Builder updateDialog = null;
    DelReceiver delReceiver=null;
    AsyncTask<?, ?, ?> waiguaTask = null;
    AsyncTask<?, ?, ?> clientIndexTask = null;
    Handler deleHandler=new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
            case 0:
                AlertDialog.Builder dialog = new AlertDialog.Builder(UpdaterActivity.this);
                dialog.setIcon(android.R.drawable.btn_star) ;
                TextView mtv=new TextView(UpdaterActivity.this);
                mtv.setText(getString(R.string.change));
                mtv.setTextColor(Color.RED);
                mtv.setTextSize(20);
                dialog.setView(mtv);
                dialog.setTitle(getString(R.string.warnning));
                android.content.DialogInterface.OnClickListener cancelListener = new android.content.DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        dialog.dismiss();
                        CommonUtil.deleteApk(UpdaterActivity.this,CommonUtil.gameversion);
                    }
                };
                dialog.setPositiveButton(getString(R.string.uninstall), cancelListener);
                // This dialog cannot be dismissed. Its only button removes the installed game
                // through CommonUtil.deleteApk.
                dialog.setCancelable(false);
                dialog.show();
                break;
            case 1:
                // Setting check_nub keeps every later tick in the merge state, not only this one
                // message.
                check_nub.set(HEBINGBAO);
                Message m = new Message();
                m.what = HEBINGBAO;
                mHandler.sendMessage(m);
                break;
            default:
                LhzUtil.closeDialog();
                break;
            }

            
        };
    };
    /**
     * Runs on the main thread, fed by the 500 ms ticker. Each message bumps index, which drives
     * the dot animation in showText. A state without a case here, such as CHECKDATEING during a
     * download, only bumps index and changes nothing on screen.
     */
    Handler mHandler = new Handler() {   
        public void handleMessage(android.os.Message msg) {
            tStr = "";
            index++;
            switch(msg.what) {   
                case CHECKUPDATE:  
                    Log.e("CHECKUPDATE","CHECKUPDATE"+num);
                    tStr = getString(R.string.check);  
                    showText();
                    break;  
                case CHECKPEIZHI:
                    Log.e("CHECKPEIZHI","CHECKPEIZHI"+num);
                    tStr = getString(R.string.check);  
                    showText();
                    break;
                case CHECKPEIZHIED:
                    Log.e("CHECKPEIZHIED","CHECKPEIZHIED"+num);
                    // This state only passes the baton: the next tick runs CHECKEND.
                    check_nub.set(CHECKEND);
                    break;
                case CHECKEND: 
                    Log.e("CHECKEND","CHECKEND"+num);
                    if(checkUpdate.get()==false){
                        if(noload.get()==true){
                            tStr = getString(R.string.load);  
                            showText();
                        }
                    }


                    // The start button appears once, and only after the update check has finished.
                    // It also waits until the web page has loaded or more than 13 ticks have
                    // passed. 14 ticks at 500 ms is about 7 seconds.
                    if(checkUpdate.get()==false&&(num>13||noload.get()==false)&&isrungame){
                            Log.e("btn_start", "btn_startbtn_startbtn_startbtn_startbtn_start");
                            isrungame = false;
                            btn_start.setVisibility(View.VISIBLE);
                            Animation myAnimation_Alpha = new AlphaAnimation(0.0f, 1.0f);
                            myAnimation_Alpha.setDuration(200);
                            btn_start.startAnimation(myAnimation_Alpha);
                            myAnimation_Alpha.setAnimationListener(new Animation.AnimationListener() {

                                public void onAnimationStart(Animation arg0) {

                                }

                                public void onAnimationRepeat(Animation animation) {

                                }

                                public void onAnimationEnd(Animation animation) {

                                    btn_start.setVisibility(View.VISIBLE);
                                }
                            });
                    }

                    
                    break;
                case LOADEND:
                    Log.e("LOADEND","LOADEND"+num);
                    webviewt.setVisibility(View.VISIBLE);
                    // The page stays hidden when the server's load URL contains the text "null".
                    if(ClientIndex.getInstance().loadUrl.contains("null")){
                        Log.e("deviceId", "deviceId:" + ClientIndex.getInstance().loadUrl);
                        webviewt.setVisibility(View.GONE);
                    }
                    tStr = "";  
                    index = 0;  
                    showText();  
                    break;  
                case END:
                    Log.e("END","END"+num);
                    tStr = getString(R.string.check);  
                    index = 0;  
                    showText();  
                    // The game launches here only after both the web check and the update check
                    // have cleared their flags. isrungame is cleared first so a later END or a
                    // button tap cannot launch a second time.
                    if((checkWeb.get()==false)&&(checkUpdate.get()==false)&&isrungame){
                        isrungame = false;
                        starterzhan(CommonUtil.gameversion.getPackageName());
                    }
                    break;  
                case HEBINGBAO:
                    tStr = getString(R.string.checked);  
                    pbDownloading.setVisibility(View.INVISIBLE);
                    index = 0;
                    showText();  
                    break;
            }   
        }   
    };   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_updater);
        super.onCreate(savedInstanceState);
        rlUpdater = (RelativeLayout) findViewById(R.id.rlUpdater);
        rlUpdater.setBackgroundResource(R.drawable.wer);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {

            @Override
            public void onClick(int status) {
                switch (status) {
                case 6:
                    finish();
                    break;
                case 7:
                    finish();
                    break;
                default:
                    break;
                }
            }
        });

        initView();
        
        getInfo();
        
        MyApplication.getInstance().addActivity(this);
        
        mUpdaterReceiver=new UpdaterReceiver();
        IntentFilter mFilter = new IntentFilter(UPDATER_SERVICE);  
        // Each receiver registered here is unregistered in onDestroy. The two lists must stay
        // paired.
        registerReceiver(mUpdaterReceiver,mFilter);
        
        delReceiver=new DelReceiver();
        IntentFilter mFilter1=new IntentFilter(DEL_SERVICE);
        registerReceiver(delReceiver,mFilter1);
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"); 
        registerReceiver(connectivityChange,filter);
    }
   
    
    protected void onPause() {
            
        super.onPause();
        // Leaving the screen stops the ticker and ends this instance. The restart path in
        // openDialog relies on starting a fresh activity.
        isrungame = false;
        this.finish();
    }
    protected void onResume() {
        super.onResume();
        String uString=LhzUtil.readTxt();
        CommonUtil.gameversion = new VelverelGameversion();
        // The stored text must have the form "versionCode:packageName", for example "12:pkg". A
        // non-numeric code throws NumberFormatException. Text without a colon throws
        // ArrayIndexOutOfBoundsException.
        CommonUtil.gameversion.setVersionCode(Integer.parseInt(uString.split("\\:")[0]));  
        CommonUtil.gameversion.setPackageName(uString.split("\\:")[1]);
        waiguaTask = new WaiguaTask().execute(new HashMap<String, String>());
    }
    
    
    public static String formatFileSize(long size,float max) {
        DecimalFormat df = new DecimalFormat("###.##");
        // max is added in megabytes before the unit is chosen. With max 0, 512000 bytes gives
        // 0.49, which is below 1, so the result is "500KB". With max 3.0f the value is always at
        // least 3 and always in M: 10485760 bytes gives "13M". The pattern drops trailing zeros,
        // so 1.50 prints as "1.5".
        float f = (float) size / (1024 * 1024) + max;
        if (f < 1.0) {
           float f2 = (float) size / 1024;
           return df.format(f2) + "KB";
        
        } else {
            return df.format(f) + "M";
        }
    }
    private void onClientIndex () {
       Map<String,String> httpParams = new HashMap<String,String>();
       httpParams.put("source", "android");
       httpParams.put("channlePackageName", CommonUtil.gameversion.getPackageName());
       httpParams.put("versionCode", Integer.toString(CommonUtil.gameversion.getVersionCode()));
       Log.e("channlePackageName","CommonUtil.gameversion:"+CommonUtil.gameversion.toString());
       TelephonyManager tm = (TelephonyManager) getSystemService(UpdaterActivity.TELEPHONY_SERVICE);  
       Log.e("deviceId", ""+tm.getDeviceId());
       // A null device ID is sent as the text "null".
       httpParams.put("deviceToken", "" + tm.getDeviceId());
       clientIndexTask = new ClientIndexTask("http://203.0.113.1:81/Master/client/index", httpParams).execute();
    }
    private final class ClientIndexTask extends DoGetTask {
        public ClientIndexTask (String uri, Map<String,String> httpParams) {
            super(uri, httpParams);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            check_nub.set(CHECKUPDATE);
            tvTitle.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void onPostExecute(Object[] objs) {
            super.onPostExecute(objs);
            LhzUtil.closeDialog();
            // objs[0] holds the HTTP status and objs[1] holds either the body or an error text.
            // Anything else counts as a failure and offers a retry.
            if (objs == null || objs.length != 2 || objs[1] == null) {
                showErrorDialog(getString(R.string.error));
                return;
            }
            Integer statusCode = (Integer) objs[0];
            if (statusCode != 200) {
                String msg = (String) objs[1];
                showErrorDialog( msg);
                return;
            }
            String json = (String) objs[1];
            try {
                ClientIndex.initInstance(json);
            } catch (JSONException e) {
                showErrorDialog(getString(R.string.error));
                e.printStackTrace();
                return;
            }
             Log.e("1111111","json"+json);
             // The web page load starts before the update decision, so it runs alongside whichever
             // dialog follows.
             getMMcheckvalue();
            if (ClientIndex.getInstance().updateContent.needUpdate) {
                System.out.println("---has network latest---");
                if (hasLocalLatest()) {
                    System.out.println("---has local latest---");
                    showInstallDialog();
                } else {
                    LinearLayout layout = (LinearLayout) ( (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE) ).inflate(R.layout.dialog, null);
                    // 未安装游戏或本地安装包MD5与服务器记录不一致时，标记为不能使用差分包
                    if(CommonUtil.hasInitApk(UpdaterActivity.this, CommonUtil.gameversion)){
                        String oldAPKPath = SystemHelper.getApkFilePath(UpdaterActivity.this, CommonUtil.gameversion);
                        if (oldAPKPath != null) {
                            File mFile = new File(oldAPKPath);

                            String nowApkmd5 = DiffTool.getMD5(mFile);
                            String oldApkmd5 = ClientIndex.getInstance().updateContent.oldApkMd5;
                            // The MD5 compared here is that of the installed apk file.
                            if (!oldApkmd5.equals(nowApkmd5)) {
                                CommonUtil.noDiffPatch=true;
                            }
                        }
                    } else {
                        CommonUtil.noDiffPatch=true;
                    }

                    TextView msg = (TextView) layout.findViewById(R.id.msg);
                    if(ClientIndex.getInstance().updateContent.apkSize>0){
                        // The struck-through old size is formatted with 3.0f added, so it reads 3M
                        // above the full apk size.
                        msg.setText(getString(R.string.oldsize)+UpdaterActivity.formatFileSize(ClientIndex.getInstance().updateContent.apkSize, 3.0f));
                    }
                    TextView msg1 = (TextView) layout.findViewById(R.id.msg1);
                    // The patch size is offered only if all of these hold: the server sent one,
                    // diff patching is on, the local apk matched the server MD5, and the patch was
                    // built against the installed version code. Otherwise the full apk size is
                    // shown.
                    if (ClientIndex.getInstance().updateContent.patchSize>0&&
                            ClientIndex.getInstance().updateContent.usingDiffPatch
                            &&!CommonUtil.noDiffPatch
                            &&ClientIndex.getInstance().updateContent.patchedApkVersionCode == CommonUtil.gameversion.getVersionCode()){
                        msg1.setText(getString(R.string.newsize)+UpdaterActivity.formatFileSize(ClientIndex.getInstance().updateContent.patchSize, 0.0f)+"\n");
                    }else if(ClientIndex.getInstance().updateContent.apkSize>0){
                        msg1.setText(getString(R.string.newsize)+UpdaterActivity.formatFileSize(ClientIndex.getInstance().updateContent.apkSize, 0.0f)+"\n");
                    }
                    msg.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG);
                    // The positive slot carries the cancel label and closes the screen. The
                    // negative slot starts the download.
                    Dialog dialog =new AlertDialog.Builder(UpdaterActivity.this).setIcon(android.R.drawable.btn_star) 
                    .setTitle(getString(R.string.mustupdate)) 
                    .setView(layout) 
                    .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {   
                           
                        @Override 
                        public void onClick(DialogInterface dialog, int which) {   
                            finish();   
                        }   
                    })   
                    .setNegativeButton(getString(R.string.download), new DialogInterface.OnClickListener() {   
                        
                        @Override 
                        public void onClick(DialogInterface dialog, int which) {   
                            startUpdate(ClientIndex.getInstance().updateContent.mustUpdate);   
                        }   
                    }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                
            } else {
                System.out.println("---has no network latest---");
                checkApp();
            }
        }
    }
   
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isrungame = false;
        LhzUtil.closeDialog();
        this.unregisterReceiver(delReceiver);
        this.unregisterReceiver(mUpdaterReceiver);
        unregisterReceiver(connectivityChange);
        if (waiguaTask != null) {
            // Cancelling keeps a late onPostExecute from opening dialogs on a destroyed activity.
            waiguaTask.cancel(true);
        }
        if (clientIndexTask != null) {
            clientIndexTask.cancel(true);
        }
        
    }
   


    private void initView () {
        rlUpdater = (RelativeLayout) findViewById(R.id.rlUpdater);
        webviewt = (WebView) findViewById(R.id.webViewtest);
        webviewt.setVisibility(View.INVISIBLE);
        btn_start=(Button) findViewById(R.id.btnstart);
        btn_start.setVisibility(View.INVISIBLE);
        rlDownloading = (RelativeLayout) findViewById(R.id.rlDownloading);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        pbDownloading = (ProgressBar) findViewById(R.id.pbDownloading);
        btn_start.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                // Clearing isrungame first stops the ticker and keeps END from launching a second
                // time.
                isrungame = false;
                starterzhan(CommonUtil.gameversion.getPackageName());
                
            }
            
        });
    }
    
    
    private void getInfo() {
        ExternalStorageDir = Environment.getExternalStorageDirectory();
    }
    
    private void startUpdate(boolean isNecessary) {
        if (isNecessary) {
            // A required update starts at once on Wi-Fi and asks first on other networks. An
            // optional update always asks.
            if (UpdaterContext.isWIFIAvailable(this)) {
                Intent intentService = new Intent(UpdaterActivity.this, UpdaterService.class);

                startService(intentService);
            } else {
                showUpdateDialog(isNecessary,ClientIndex.getInstance().updateContent.instrunciton );
            }
        } else {
            showUpdateDialog(isNecessary, ClientIndex.getInstance().updateContent.instrunciton);
        }
    }
    
    private void showErrorDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.warnning));
        dialog.setIcon(android.R.drawable.btn_star) ;
        TextView mtv=new TextView(this);
        mtv.setTextColor(Color.RED);
        mtv.setTextSize(20);
        mtv.setText((message)+"");
        dialog.setView(mtv);
        dialog.setMessage(message);
        android.content.DialogInterface.OnClickListener cancelListener = new android.content.DialogInterface.OnClickListener() 
        {
            
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                UpdaterActivity.this.finish();
            }
        };
        dialog.setNegativeButton(getString(R.string.exit), cancelListener);
        android.content.DialogInterface.OnClickListener confirmListener = new android.content.DialogInterface.OnClickListener() 
        {
            
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                // Retrying repeats the whole index request with freshly built parameters.
                onClientIndex();
            }
        };
        dialog.setPositiveButton(getString(R.string.again), confirmListener);
        dialog.setCancelable(false);
        dialog.show();

    }
    
    private void showUpdateDialog (final boolean isNecessary, String instrunciton) {
        // The builder is reused, so each call replaces the view and listeners before show.
        if( updateDialog == null){
            updateDialog = new AlertDialog.Builder(this);
        }
        updateDialog.setTitle(getString(R.string.warnning));
        updateDialog.setIcon(android.R.drawable.btn_star) ;
        TextView mtv=new TextView(this);
        mtv.setTextColor(Color.RED);
        mtv.setTextSize(20);
        if (isNecessary){
            mtv.setText((instrunciton)+"\n"+getString(R.string.canntpass)+"\n");
        }else{
            mtv.setText((instrunciton)+"\n"+getString(R.string.canpass)+"\n");
        }
        updateDialog.setView(mtv);
        android.content.DialogInterface.OnClickListener cancelListener = new android.content.DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                // Cancelling a required update closes the screen. Cancelling an optional one
                // continues to the app scan and game start.
                if(isNecessary){
                    dialog.dismiss();
                    finish();
                }else{
                    checkApp();
                }
            }
        };
        updateDialog.setNegativeButton(getString(R.string.cancel), cancelListener);
        android.content.DialogInterface.OnClickListener confirmListener = new android.content.DialogInterface.OnClickListener() 
        {
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                Intent intentService = new Intent (UpdaterActivity.this, UpdaterService.class);
                startService(intentService);
            }
        };
        updateDialog.setPositiveButton(getString(R.string.download), confirmListener);
        updateDialog.setCancelable(false);
        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UpdaterActivity.this.finish();
            }
        });
        updateDialog.show();
    }
   
    
    private void showInstallDialog () {
        // If the installed game's signing differs from the new apk, installing over it would be
        // rejected. So the user is asked to uninstall first instead of installing.
        if(CommonUtil.hasInitApk(UpdaterActivity.this, CommonUtil.gameversion) ){
            if(ClientIndex.getInstance().updateContent.apkSignatureSame){
                openDialog();
            }else{
                isdelete =false;
                deleHandler.sendEmptyMessage(0);

            }
        }else{
            openDialog();
        }
        

    }
    private void startGame () {
        if (UpdaterContext.isExternalStorageAvailable()) {
            ExternalStorageDir = Environment.getExternalStorageDirectory();
            // Downloaded apk and patch files are removed before the game starts, so hasLocalLatest
            // will not find them again.
            String archiveFilePath = ExternalStorageDir + File.separator + apkFileName;
            File archiveFile = new File(archiveFilePath);
            if (archiveFile.exists()) {
                archiveFile.delete();
            }
            archiveFilePath = ExternalStorageDir + File.separator + patchFileName;
            archiveFile = new File(archiveFilePath);
            if (archiveFile.exists()) {
                archiveFile.delete();
            }
        }
        // Marks the update check as done. The ticker moves to CHECKEND, and END here lets the
        // handler launch at once if the web check is also done.
        check_nub.set(CHECKPEIZHIED);
        checkUpdate.set(false);
        Message msg = mHandler.obtainMessage();
        msg.what = END;
        mHandler.sendMessage(msg);
    }

    
    public void openDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(UpdaterActivity.this); 
        dialog.setIcon(android.R.drawable.btn_star) ;
        dialog.setTitle("本地存在二战前线安装包");
        dialog.setPositiveButton("重新下载", new DialogInterface.OnClickListener() {   
            
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (UpdaterContext.isExternalStorageAvailable()) {
                    ExternalStorageDir = Environment.getExternalStorageDirectory();
                    String archiveFilePath = ExternalStorageDir + File.separator + apkFileName;
                    File archiveFile = new File(archiveFilePath);
                    if (archiveFile.exists()) {
                        archiveFile.delete();
                    }
                    archiveFilePath = ExternalStorageDir + File.separator + patchFileName;
                    archiveFile = new File(archiveFilePath);
                    if (archiveFile.exists()) {
                        archiveFile.delete();
                    }
                }
                // Re-download deletes the cached files and restarts this activity from scratch.
                finish();
                Intent intent = new Intent(UpdaterActivity.this, UpdaterActivity.class);
                startActivity(intent);
            }   
        })   
        .setNegativeButton("立即安装",  new DialogInterface.OnClickListener() {   
            
            public void onClick(DialogInterface dialog, int which) {   
                  dialog.dismiss();
                  
                  UpdaterContext.openAPKFileIntent(UpdaterActivity.this);
                
            }   
        }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showText(){
        // Appends index % 4 dots, giving the cycle "", ".", "..", "...". Cases that reset index to
        // 0 restart the cycle.
        for (int i=0;i<index%4;i++){
            tStr+=".";
        }
        tvTitle.setText(tStr);
        tStr = "";
    }

    private boolean hasLocalLatest () {
        System.out.println("check has local latest APK");
        boolean hasLocalLatest = false;
        String archiveFilePath = ExternalStorageDir + File.separator + apkFileName;
        File archiveFile = new File(archiveFilePath);
        if (!archiveFile.exists()) {
            return hasLocalLatest;
        }
        long fileLength = archiveFile.length();
        // Any cached apk over 20 MiB (20971520 bytes) counts as the latest without parsing it.
        // Smaller files must parse as an archive. Their package name must match, and their version
        // code must be strictly higher than the installed one.
        if (fileLength > 20 * 1024 * 1024) {
            hasLocalLatest = true;
            return hasLocalLatest;
        }
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageArchiveInfo(archiveFilePath, PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            return hasLocalLatest;
        }
        if (pInfo == null) 
            return hasLocalLatest;
        String aFilePName = pInfo.packageName;
        System.out.println("aFilePName：" + aFilePName);
        int aFileVCode = pInfo.versionCode;
        System.out.println("aFileVCode：" + aFileVCode);
        
        if (aFilePName != null && aFilePName.equals(CommonUtil.gameversion.getPackageName()) &&
                aFileVCode > CommonUtil.gameversion.getVersionCode()) {
            System.out.println("has local APK");
            hasLocalLatest = true;
        }
        return hasLocalLatest;
    }
   //检测安全
    private void checkApp () {
        // END is posted before the scan so the handler can launch as soon as both flags clear. A
        // slow scan does not block that message.
        Message m = new Message();
        m.what = END;
        mHandler.sendMessage(m);
        String appName=null;
        List<ClientIndex.AndroidCrackers> crackers = ClientIndex.getInstance().crackers;
        List<ApplicationInfo> applicationInfos = getPackageManager().getInstalledApplications(0);
        
        String appinfos="";
        for (ApplicationInfo applicationInfo : applicationInfos) {
            if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0) {
                String _packageName = applicationInfo.packageName;
                String _appName = applicationInfo.loadLabel(getPackageManager()) + "";
                appinfos += "<" + _appName + "-" + _packageName + ">";
                // Every cracker match overwrites appName, so the last matching app is the one
                // named in the dialog.
                for (ClientIndex.AndroidCrackers crackers1 : crackers) {
                    if (_packageName.equals(crackers1.packageName)) {
                        appName = _appName;
                    }
                }
            }
        }
        
        
        String packageNames = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageNames = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("package", packageNames);   //送包名   packageNames应用包名
        httpParams.put("apps", appinfos);  //送应用列表
        SharedPreferences appInfo = getSharedPreferences("erzhanzhihuiguan", Context.MODE_PRIVATE);
        // The app list is sent once per data store. The flag is written right after the task
        // starts, whatever the upload's result.
        if (!appInfo.getBoolean("iswrite", false)) {
            new MOCommitTask().execute(new HashMap[] {
                    (HashMap<String, String>)httpParams
            });
            appInfo.edit().putBoolean("iswrite", true).commit();
        }

        if(appName!=null){
            showBlackAppDialog(appName);
        }else {
            startGame();
        }
    }
    
    private final class MOCommitTask extends AsyncTask<HashMap<String, String>, Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            // Removing "index" from the client index URL gives the sibling "apkList" endpoint.
            // replace drops every "index" in the string, not just the last one.
            String apksUrl = ("http://203.0.113.1:81/Master/client/index".replace("index", "")) + "apkList";
            return HTTP.POST(apksUrl, params[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //返回结果不需要处理
        }
    }
    
    private class DelReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The "name" extra selects the action: 0 for the uninstall dialog, 1 for the merge
            // step, anything else to close the dialog. A missing extra defaults to 0.
            deleHandler.sendEmptyMessage(intent.getIntExtra("name", 0));
            
        }
        
    }

    
    private void showUpdateProgress (int hasReadedSize, int fileSize) {
        // Stopping the ticker during a download keeps the tick messages from overwriting the
        // progress text. When read equals size the text stays as it was, and only the bars are set
        // to full. Example: 5242880 of 10485760 shows "50.00%".
        if(fileSize!=hasReadedSize){
            isrungame=false;
            float percent = (float)hasReadedSize/fileSize;
            percentStr = (new DecimalFormat("0.00%")).format(percent);
            check_nub.set(CHECKDATEING);
            tvTitle.setText(getString(R.string.downloading)+"("+percentStr+")");
        }
        rlDownloading.setVisibility(View.VISIBLE);
        pbDownloading.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        pbDownloading.setMax(fileSize);
        pbDownloading.setProgress(hasReadedSize);
    }
   
    
    private class UpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing size defaults to Integer.MAX_VALUE, so the shown percent stays near zero.
            long fileSize = intent.getLongExtra("fileSize", Integer.MAX_VALUE);
            long hasReadedSize = intent.getLongExtra("hasReadedSize", 0);
            
            // Sizes above Integer.MAX_VALUE do not survive this int cast.
            showUpdateProgress((int)hasReadedSize, (int)fileSize);
        }
        
    }
    private WebView webviewt;
    @SuppressLint("SetJavaScriptEnabled")
    public void getMMcheckvalue() {
        // An empty or null URL skips the web step, clears checkWeb, and lets END proceed.
        if (!"".equals(ClientIndex.getInstance().loadUrl)&&ClientIndex.getInstance().loadUrl !=null) {

            WebSettings webseting = webviewt.getSettings();
            webseting.setJavaScriptCanOpenWindowsAutomatically(true);   // 支持多窗口
            webseting.setJavaScriptEnabled(true); // 支持JS
            webseting.setAllowFileAccess(true);  // 允许访问文件
            webseting.setPluginsEnabled(true); // 支持插件
            webseting.setSaveFormData(true);   // 保存表单数据
            webseting.setLoadsImagesAutomatically(true);
            this.webviewt.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webseting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            this.webviewt.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 如果希望用当前WebView打开链接，则WebView强烈要求返回true
                    // 否则将打开手机浏览器
                    view.loadUrl(url);
                    return true;
                }
                
                public void onPageFinished(WebView view, String url) {
                    // Clearing noload lets CHECKEND show the start button without waiting for the
                    // tick limit.
                    noload.set(false);
                    Message m = new Message();
                    m.what = LOADEND;
                    mHandler.sendMessage(m);

                }
            });
            TelephonyManager tm = (TelephonyManager) getSystemService(UpdaterActivity.TELEPHONY_SERVICE);
            String url = ClientIndex.getInstance().loadUrl
                    + "?deviceId=" + tm.getDeviceId();
            this.webviewt.loadUrl(url);
        } else {
            checkWeb.set(false);
            Message m = new Message();
            m.what = END;
            mHandler.sendMessage(m);
        }
    }
    /** 启动二战前线游戏 */
    void starterzhan(String pagename) {
        // The server list is saved before launching so the game can read it after this activity is
        // gone.
        LhzUtil.saveserverTxt(ClientIndex.getServerItems());
        try {

            //启动二战前线游戏
            ComponentName componentName = new ComponentName(pagename,"name.wwd.update.Prologue");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            startActivity(intent);
            MyApplication.getInstance().finishAllActivity();
            overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
        } catch (Exception e) {
            HashMap<String,String> mHashMap=CommonUtil.hasInitApkHashMap(this);
            // If hasInitApkHashMap returns entries, a failed launch just closes the screen.
            // Otherwise the user may uninstall this app or retry.
            if (mHashMap.size()>0) {
                this.finish();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(UpdaterActivity.this);
                dialog.setTitle(getString(R.string.warnning));
                dialog.setIcon(android.R.drawable.btn_star) ;
                TextView mtv=new TextView(UpdaterActivity.this);
                mtv.setText(getString(R.string.nextstep));
                mtv.setTextColor(Color.RED);
                mtv.setTextSize(20);
                dialog.setView(mtv);
                android.content.DialogInterface.OnClickListener cancelListener = new android.content.DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Uri packageUri = Uri.parse("package:"+getPackageName());
                        Intent intent = new Intent(Intent.ACTION_DELETE,packageUri);
                        startActivity(intent);
                    }
                };
                dialog.setPositiveButton(getString(R.string.uninstall), cancelListener);
                android.content.DialogInterface.OnClickListener confirmListener = new android.content.DialogInterface.OnClickListener() 
                {
                    @Override 
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dialog.dismiss();//再来一次
                        String erzhanTxt = LhzUtil.readTxt();
                        // Retry stores the version code one lower, so "12:pkg" becomes "11:pkg",
                        // then restarts from InitActivity.
                        LhzUtil.saveTxt((Integer.parseInt(erzhanTxt
                                .split("\\:")[0]) - 1)
                                + ":"
                                + erzhanTxt.split("\\:")[1]);
                        Intent intent = new Intent(UpdaterActivity.this, InitActivity.class);
                        startActivity(intent);
                        finish();
                    }
                };
                dialog.setNegativeButton(getString(R.string.again), confirmListener);
                dialog.show();
            }
        
        }
    }
    
    
    
    private final class WaiguaTask extends AsyncTask<HashMap<String, String>, Void ,String> {
        

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        
        protected String doInBackground(HashMap<String, String>... params) {
            String apksUrl = "http://203.0.113.1/ww/waigua.json";
            Object[] result = HTTP.GET(apksUrl, params[0]);
            String reStr =(String)result[1];
            // A failed fetch or bad JSON returns null, which the caller treats the same as finding
            // no flagged app.
            if(reStr==null){
                return null;
            }
            String blackList = null;
            String whiteList = null;
            try{
            JSONObject serverStatusJon = new JSONObject(reStr);
                blackList = serverStatusJon.getString("blackList");
                whiteList = serverStatusJon.getString("whiteList");
                Log.e("blackList", blackList);
                Log.e("whiteList",whiteList);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // Lists arrive as JSON array text and are split by hand, so '["a","b"]' becomes {a,
            // b}. An empty "[]" yields one empty entry, which the empty checks skip. A space after
            // a comma stays in the entry.
            String[] blackStrs = blackList.replace("[", "").replace("]", "").replace("\"", "").split(",");
            String[] whiteStrs = whiteList.replace("[", "").replace("]", "").replace("\"", "").split(",");
            List<ApplicationInfo> applicationInfos = getPackageManager().getInstalledApplications(0);
            
            String appinfos="";
            apps:
            for (ApplicationInfo applicationInfo : applicationInfos) {
            if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0) {
                String _packageName = applicationInfo.packageName;
                String _appName = applicationInfo.loadLabel(getPackageManager()) + "";
                appinfos += "<" + _appName + "-" + _packageName + ">";
                for (int i=0;i<blackStrs.length;i++) {
                    // Blacklist entries match inside the app label. Whitelist entries match inside
                    // the package name. A whitelisted app is skipped entirely, and the first
                    // remaining blacklist hit is returned.
                    if(!"".equals(blackStrs[i])&&_appName.contains(blackStrs[i])){
                        for (int j=0;j<whiteStrs.length;j++) {
                            if(!"".equals(whiteStrs[j])&&_packageName.contains(whiteStrs[j])){
                                continue apps;
                            }
                        }
                        return _appName;
                    }
                }
            }
            }
            
                return null;
            }
        
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Every check flag is reset here. Without a network, the update check is skipped and
            // startGame runs directly.
            if(result!=null){
                showBlackAppDialog(result);
            }else{
                try {
                    noload.set(true);
                    checkWeb.set(true);
                    checkUpdate.set(true);
                    check_nub.set(CHECKUPDATE);
                    num=0;
                    if (UpdaterContext.isNetworkAvailable(UpdaterActivity.this)) {
                        System.out.println("---network is available---");
                        // An update left unfinished earlier resumes as a required update.
                        if(ClientIndex.isUpdating){
                            System.out.println("---continue to the last update---");
                            startUpdate(true);
                        }else{
                            onClientIndex();
                        }
                    } else {
                        startGame();
                    }


                    // One ticker thread starts each time this task finishes clean. onPause
                    // finishes the activity, so in practice there is one per instance.
                    new Thread(new Runnable() {  
                        @Override 
                        public void run() {
                           // This loop is the screen's clock. Every 500 ms it posts the current
                           // check_nub value to mHandler, so check_nub alone decides which step
                           // the handler runs. It stops once isrungame is false, which launching,
                           // downloading, onPause and onDestroy all set.
                           while(isrungame){
                               try {
                                   num++;
                                   Thread.sleep(500);
                               } catch (InterruptedException e) {
                                   e.printStackTrace();
                               }
                               Message m = new Message();
                               m.what = check_nub.get();
                               mHandler.sendMessage(m);
                                
                            } 
                        }
                    }).start();

                } catch (Exception e) {
                    showErrorDialog(getString(R.string.error));
                }
            
            }
        }
    }

                
            /**
             * The only way out of this dialog closes the screen, so the game never starts while a
             * flagged app is installed.
             */
            private void showBlackAppDialog(String appName){
                AlertDialog.Builder dialog = new AlertDialog.Builder(UpdaterActivity.this);
                dialog.setTitle(getString(R.string.warnning));
                TextView mtv=new TextView(UpdaterActivity.this);
                mtv.setText((getString(R.string.hasplus)+appName+"\n"+getString(R.string.mustins)));
                mtv.setTextColor(Color.RED);
                mtv.setTextSize(20);
                dialog.setView(mtv);
                android.content.DialogInterface.OnClickListener confirmListener = new android.content.DialogInterface.OnClickListener() 
                {
                    @Override 
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        UpdaterActivity.this.finish();
                    }
                };
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.sure), confirmListener);
                dialog.show();
            }

            private BroadcastReceiver connectivityChange = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                        intent.getBooleanExtra(
                                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    }
                }
            };

}
