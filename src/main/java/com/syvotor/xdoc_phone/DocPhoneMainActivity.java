/*
 * Hosts the phone app's bottom-navigation shell and holds startup behind a privacy-policy
 * agreement and a storage-permission request. Agreement is stored as the "AGREE" boolean in the
 * private "file" preferences. onCreate shows the policy dialog while that flag is missing and only
 * asks for storage once it is set, and onClickAgree records the flag and then starts the same
 * storage request. The first storage request shows an explanation dialog, and later ones call
 * StoragePermissionHelper directly. Successful activity results are passed on to the fragment the
 * navigation host is currently showing.
 */
package com.syvotor.xdoc_phone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvotor.xdoc_phone.utils.DeviceManager;
import com.syvotor.xdoc_phone.utils.StoragePermissionHelper;
import com.syvotor.xdoc_phone.utils.ToastUtils;
import com.syvotor.xdoc_phone.utils.Utils;

import java.io.IOException;
import java.io.InputStream;


public class DocPhoneMainActivity extends AppCompatActivity {
    /**
     * Request codes meant for file pickers; onActivityResult forwards every successful result
     * whatever its code, so the receiving fragment must tell them apart.
     */
    public static final int SELECT_FILE_STORE = 1;      // 选择文件用于存储
    public static final int SELECT_FILE_SEND = 2;       // 选择文件用于发送
    
    // 存储权限请求码
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private static final String TAG = "DocPhoneMainActivity";

    // 存储权限
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private BottomNavigationView nav_view;
    /**
     * Holds the privacy dialog created by showPrivacy so onClickAgree can dismiss it; it stays
     * null when the policy was already agreed.
     */
    Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_phone);
        initView();
        // AlertDialog.show does not block, so execution goes on to authorization and the storage
        // check; that check returns early until "AGREE" is stored.
        PravicyCheck(); // 隐私政策检查，不同意就退出程序
        DeviceManager.authorization(this);

        // 检查文件存取权限（如果隐私政策已同意）
        checkStoragePermissionOnStart();
    }

    /**
     * Must only run after showPrivacy, since it dismisses the dialog field without a null check.
     * It saves the agreement with apply(), which writes asynchronously, and then requests storage
     * right away instead of waiting for the next launch.
     */
    public void  onClickAgree(View view)
    {
        dialog.dismiss();
        SharedPreferences sharedPreferences = getSharedPreferences(
                "file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("AGREE", true);
        editor.apply(); // 提交修改
        
        // 用户同意隐私政策后，请求存储权限
        requestStoragePermissionAfterPrivacyAgreed();
    }

    public void onClickDisagree(View view) {
        // System.exit ends the whole process, not just this activity, so the app cannot be used
        // without agreeing.
        System.exit(0);
    }

    /**
     * 展示隐私政策弹窗
     *
     * @param fileName assets目录下的隐私政策源文件名
     */
    public void showPrivacy(String fileName) {
        // 将txt格式文本解析为字符串
        String data = initAssets(fileName);
        // 弹窗初始化
        View dialog_view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        TextView tv_title = dialog_view.findViewById(R.id.tv_title);
        TextView tv_content = dialog_view.findViewById(R.id.tv_content);
        tv_title.setText("隐私政策授权提示");
        tv_content.setText(data);
        dialog = new AlertDialog.Builder(this).setView(dialog_view).show();
        // 设置弹窗尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Sizes the dialog to four fifths of the screen width and half its height; on a 1080×2400
        // display that is 864×1200 pixels.
        layoutParams.width = dm.widthPixels * 4 / 5;
        layoutParams.height = dm.heightPixels / 2;
        // Not cancelable, so the back key or a touch outside cannot close it.
        dialog.setCancelable(false); // 強制授權
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Reads a whole asset file into a string through Utils.getString and returns null if the asset
     * cannot be opened or read, because the IOException is only logged.
     */
    public String initAssets(String file) {
        String data = null;
        try {
            InputStream is = getAssets().open(file);
            data = Utils.getString(is);

        }catch (IOException e){e.printStackTrace();}
        return data;
    }

    public void PravicyCheck(){
        SharedPreferences sharedPreferences = getSharedPreferences(
            "file", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install or cleared app data always shows the policy.
        Boolean isAgreed = sharedPreferences.getBoolean("AGREE", false);
        if (!isAgreed){
            // 隐私授权提示
            showPrivacy("privacy.txt");
        }
    }

    /**
     * 在应用启动时检查存储权限
     */
    private void checkStoragePermissionOnStart() {
        // 检查是否已同意隐私政策
        SharedPreferences sharedPreferences = getSharedPreferences(
            "file", Context.MODE_PRIVATE);
        Boolean isAgreed = sharedPreferences.getBoolean("AGREE", false);
        
        if (!isAgreed) {
            // 用户尚未同意隐私政策，等待用户同意后再申请权限
            Log.d(TAG, "用户尚未同意隐私政策，等待用户同意后再申请权限");
            return;
        }
        
        // 用户已同意隐私政策，检查存储权限
        requestStoragePermissionAfterPrivacyAgreed();
    }
    
    /**
     * 用户同意隐私政策后，请求存储权限
     */
    private void requestStoragePermissionAfterPrivacyAgreed() {
        // Returns early when access is already granted, so neither the explanation dialog nor the
        // first-launch flag is touched.
        if (StoragePermissionHelper.hasStoragePermission(this)) {
            // 已有权限，无需申请
            Log.d(TAG, "已有存储权限，无需申请");
            return;
        }
        
        // 检查是否是首次启动
        SharedPreferences sharedPreferences = getSharedPreferences("file", Context.MODE_PRIVATE);
        // A missing key counts as a first launch, meaning the explanation dialog has never been
        // shown.
        boolean isFirstLaunch = sharedPreferences.getBoolean("FIRST_LAUNCH_STORAGE_PERMISSION", true);
        
        if (isFirstLaunch) {
            // 首次启动，显示权限说明弹窗
            showStoragePermissionDialog();
            
            // 标记首次启动已完成
            sharedPreferences.edit().putBoolean("FIRST_LAUNCH_STORAGE_PERMISSION", false).apply();
        } else {
            // 非首次启动，已有过权限说明，直接请求权限
            StoragePermissionHelper.checkAndRequestPermission(this);
        }
    }

    /**
     * 显示存储权限说明对话框
     */
    private void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("需要存储权限");
        builder.setMessage("为了正常使用文档管理功能（如创建文件、导入文件、管理文档等），需要您授予存储权限。\n\n请点击\"确定\"授予权限。");
        // The lambda's dialog parameter hides the activity's dialog field, so this dismisses only
        // the permission explanation.
        builder.setPositiveButton("确定", (dialog, which) -> {
            // 检查并请求权限
            StoragePermissionHelper.checkAndRequestPermission(this);
            dialog.dismiss();
        });
        builder.setNegativeButton("稍后", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The helper decides from the request code and grant results whether storage was granted;
        // a false result is only logged and nothing is retried here.
        if (StoragePermissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            // 权限已授予，可以访问存储
            Log.d(TAG, "存储权限已授予");
            ToastUtils.showToast(this,"存储权限已授予");
        } else {
            // 权限被拒绝
            Log.d(TAG, "存储权限被拒绝");
        }
    }

    private void initView() {
        nav_view = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons' own colors instead of the default state tint.
        nav_view.setItemIconTintList(null);
        NavController navController = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        // Links the bottom bar to the nav host's controller, so picking an item navigates and the
        // selected item follows the current destination.
        NavigationUI.setupWithNavController(nav_view, navController);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (data == null) {
                Log.e("DocPhoneMainActivity","Invalid file data");
                return;
            }
            // 将结果转发给当前导航页面
            NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            navHostFragment.getChildFragmentManager().findFragmentById(R.id.document);

            // The primary navigation fragment is the destination the nav host currently shows, so
            // the fragment that opened the picker gets the result only if it is still the one on
            // screen.
            navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment().onActivityResult(requestCode,resultCode,data);
        }
    }
}
