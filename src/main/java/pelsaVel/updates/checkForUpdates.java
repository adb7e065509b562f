/*
 * Acts as a Cordova plugin that lets JavaScript read the installed app's version and, given the
 * newest version data, offer an update. checkCurrentVersion compares version codes and either
 * shows an "already latest" dialog or an update dialog. Accepting the update starts
 * downloadNewVersion, which writes the APK to external storage on a worker thread while a progress
 * dialog tracks the bytes. That thread then posts to m_mainHandler, which either launches the
 * package installer or, through downloadFailed, shows a failure toast. initialize must run before
 * execute, because it sets me, m_progressDlg and m_mainHandler, and every later step uses them.
 */
package pelsaVel.updates;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.vfly.o2o_wmapp.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class checkForUpdates extends CordovaPlugin {
    //加载原生java的类
    MainActivity me;
    /**
     * Created once in initialize and reused for every download; both the install step and
     * downloadFailed reset progress to 0 so the next download starts from an empty bar.
     */
    ProgressDialog m_progressDlg; // 要用的ProgressDialog对象
    /**
     * Bound to the looper of the thread that runs initialize; the download thread posts its UI
     * work here.
     */
    Handler m_mainHandler; // 主线程Handler
    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova,webView);
        // Every dialog, package lookup and intent below goes through this activity, so it must be
        // non-null before execute is called.
        me = MainActivity.getMainActivity();

        // 重新创建一个 ProgressDialog 进程
        m_progressDlg = new ProgressDialog(me);
        m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 更新步骤
        m_progressDlg.setIndeterminate(false); // 是否使用不明确的进程
        m_progressDlg.setCanceledOnTouchOutside(false); // 是否可以取消

        m_mainHandler = new Handler();
    }

    /**
     * Executes the request.
     *
     * This method is called from the WebView thread. To do a non-trivial amount of work, use:
     *     cordova.getThreadPool().execute(runnable);
     *
     * To run on the UI thread, use:
     *     cordova.getActivity().runOnUiThread(runnable);
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean result = true;
        // An unknown action returns false, which Cordova reports as an invalid action; a
        // JSONException from reading args propagates out of execute.
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
        }else if (action.equals("getCurrentVersion")) {
            this.getCurrentVersion(callbackContext);
        }else if (action.equals("checkCurrentVersion")) {
            // args[0] must be JSON text, for example
            // {"versionCode":7,"showWithoutUpdates":true,"versionName":"1.2","downloadUrl":"...","forcedExit":"YES"}.
            JSONObject options = new JSONObject(args.getString(0));
            this.checkCurrentVersion(options, callbackContext);
        }else{
            result  = false;
        }
        return result;
    }

    //测试插件方法
    private void coolMethod(String message, CallbackContext callbackContext) {
        // A null or empty string takes the error callback; any other string is echoed back
        // unchanged.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    //获得当前APP版本信息
    private void getCurrentVersion( CallbackContext callbackContext){
        // Any failure of the package lookup or of building the JSON is reported through the error
        // callback with a fixed message.
        try {
            // 获取PackageManager的实例
            PackageManager packageManager = me.getPackageManager();
            // 得到PackageInfo对象，封装了一些版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(me.getPackageName(), 0);
            String currentVersionName = packInfo.versionName;
            int currentVersionCode = packInfo.versionCode;

            JSONObject versionInfo = new JSONObject();
            versionInfo.put("versionCode",currentVersionCode);
            versionInfo.put("versionName",currentVersionName);

            callbackContext.success(versionInfo);
        } catch (Exception e) {
            callbackContext.error("检查版本失败。" );
        }
    }

    //检查当前版本信息
    private void checkCurrentVersion( JSONObject versionInfo, CallbackContext callbackContext){
        try {
            // 获取PackageManager的实例
            PackageManager packageManager = me.getPackageManager();
            // 得到PackageInfo对象，封装了一些版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(me.getPackageName(), 0);
            String currentVersionName = packInfo.versionName;
            // Only versionCode decides whether an update exists; versionName is used only for
            // display text.
            int currentVersionCode = packInfo.versionCode;

            //获得最新版本信息
            int newVersionCode = versionInfo.getInt("versionCode");

            //如果当前版本和最新版本一致,我们需要看是否需要显示出来
            if( (currentVersionCode == newVersionCode) && (versionInfo.getBoolean("showWithoutUpdates"))) {
                currentVersionIsLatest(currentVersionName);

            }else if ( newVersionCode > currentVersionCode ) {
                //如果低于最新版本。弹出更新消息框
                updateApp(currentVersionName,versionInfo);
            }

            // Success is sent once the dialog is shown, not after the user answers or the download
            // ends; a missing key in the options throws first and goes to the error callback.
            callbackContext.success("检查版本成功。" );
        } catch (Exception e) {
            callbackContext.error("检查版本失败。" );
        }
    }

    private void currentVersionIsLatest( String currentVersionName ) {
        String updateMsg = "当前版本:" + currentVersionName + "已是最新版,无需更新!";

        AlertDialog dialog = new AlertDialog.Builder(me)
                .setTitle("提示") // 设置对话框标题
                .setMessage(updateMsg)
                .setNegativeButton("确定",
                    new DialogInterface.OnClickListener() {
                        // Empty handler; the button only closes the dialog.
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                }).create();// 创建

        dialog.show();
    }

    //更新APK
    private void updateApp( String currentVersionName , JSONObject versionInfo) throws Exception {
        final String newAppVersionName = versionInfo.getString("versionName");
        final String downloadUrl = versionInfo.getString("downloadUrl");
        // Only the exact string "YES" makes the update mandatory; any other value leaves it
        // optional.
        final String forcedExit = versionInfo.getString("forcedExit");

        String updateMsg = "发现更新版本：" + newAppVersionName + "（当前版本："+ currentVersionName+"），是否更新？";
        if(forcedExit.equals("YES")){
            updateMsg += "本次更新非常重要，不更新应用则将退出。";
        }
        AlertDialog dialog = new AlertDialog.Builder(me)
                .setTitle("提示") // 设置对话框标题
                .setMessage(updateMsg)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //直接下载新版本
                                downloadNewVersion(newAppVersionName, downloadUrl);
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // With a mandatory update, declining ends the whole process;
                                // otherwise the dialog just closes.
                                if(forcedExit.equals("YES")){
                                    System.exit(0);
                                }
                            }
                        }).create();// 创建
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //下载新版本APK
    private void downloadNewVersion( String newAppVersionName, final String downloadUrl) {
        // The versionName from JavaScript becomes part of the file name, which is why the
        // canonical parent check below is needed.
        final String newAppFileName = "o2owm_app_" + newAppVersionName + ".apk";
        // 设置进度条正在下载，立即就会显示出来
        m_progressDlg.setTitle("正在下载");
        m_progressDlg.setMessage("请稍候...");
        // The dialog is shown before the thread starts so that setMax and setProgress act on a
        // visible dialog.
        m_progressDlg.show();

        // 一定要先显示，再开始下载
        new Thread() {
            @Override
            public void run() {
                // Network and file I/O run on this separate thread, off the thread that called
                // execute.
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(downloadUrl);
                HttpResponse response;
                long length = 0;
                File file = null;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // getContentLength returns -1 when the length is unknown; progress updates are
                    // then skipped by the length > 0 test below.
                    length = entity.getContentLength(); // 获得总长度
                    m_progressDlg.setMax((int) length);

                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        File baseDir = Environment.getExternalStorageDirectory();
                        file = new File( baseDir.getAbsolutePath(), newAppFileName );
                        File parentDir = file.getCanonicalFile().getParentFile();
                        // Canonicalizing resolves segments such as "..", so a name that escapes
                        // the storage root gets a different parent. In that case the stream is
                        // closed and an IOException sends the flow to downloadFailed.
                        if (parentDir == null || !parentDir.equals(baseDir.getCanonicalFile())) {
                            is.close();
                            throw new IOException("Invalid file name: " + newAppFileName);
                        }

                        try {
                            fileOutputStream = new FileOutputStream( file );
                            byte[] buf = new byte[1024];

                            int ch = -1;

                            int count = 0;

                            // Each read fills up to 1024 bytes and only the ch bytes actually read
                            // are written. For a 2500-byte body the reads are 1024, 1024 and 452,
                            // so progress goes 1024, 2048, 2500.
                            while ((ch = is.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, ch);
                                count += ch;

                                if (length > 0) {
                                    // 如果知道多少进程
                                    m_progressDlg.setProgress(count); // 设置当前进程为已下载的字节数
                                }
                            }
                        } catch (IOException e) {
                            // On a read or write error the output is closed before rethrowing, and
                            // the finally closes the input on both paths; the rethrown exception
                            // reaches the outer catch.
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                            throw e;
                        } finally {
                            is.close();
                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                    // Copied into a final local so the anonymous Runnable can capture it.
                    final File newFile = file;
                    //安装APK
                    m_mainHandler.post(new Runnable() {
                        public void run() {
                            m_progressDlg.cancel(); // 进程完成后隐藏
                            m_progressDlg.setProgress(0); // 设置当前进程

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // API 24 及以上通过 FileProvider 提供文件
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri contentUri = FileProvider.getUriForFile(me, "com.vfly.o2o_wmapp.provider", newFile);
                                intent.setDataAndType(contentUri,"application/vnd.android.package-archive");
                            }else{
                                intent.setDataAndType(Uri.fromFile(newFile),"application/vnd.android.package-archive");
                                // setFlags replaces all flags, so each branch ends with exactly
                                // the one flag it sets.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            me.startActivity(intent);
                        }
                    });

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    downloadFailed();
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadFailed();
                }
            }
        }.start();
    }

    //下载失败：隐藏进度条并提示用户
    private void downloadFailed() {
        // Posted because this runs on the download thread; it hides the dialog, resets progress
        // and shows a long toast.
        m_mainHandler.post(new Runnable() {
            public void run() {
                m_progressDlg.cancel();
                m_progressDlg.setProgress(0);
                Toast.makeText(me, "下载新版本失败。", Toast.LENGTH_LONG).show();
            }
        });
    }
}
