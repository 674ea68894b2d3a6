/*
 * Builds the settings screen: a grid of twenty colour swatches that act as a single-choice picker,
 * a font-size stepper, links to contact and policy pages, a version label, and watch selection
 * through the HiWear device client. Each swatch View is a key in mColorViewCheckMap, which points
 * to its check icon. mSelectedColorView and mSelectedCheckIv track the one check that is visible.
 * The chosen swatch's tag and the font size are saved through SharedPreferencesUtil and read back
 * on the next onCreateView. The chosen watch goes into the static DeviceManager.selectedDevice,
 * whether it comes from the automatic lookup, the picker dialog or the context menu.
 */
package com.syvotor.xdoc_phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;
import com.syvotor.xdoc_phone.utils.DeviceManager;
import com.syvotor.xdoc_phone.utils.SharedPreferencesUtil;
import com.syvotor.xdoc_phone.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends Fragment {
    private static final String ContractUs = "https://www.vendor.example/contract.html";
    /**
     * Both policy addresses are opened with openUrl, which hands them to whatever app handles an
     * ACTION_VIEW intent.
     */
    private static final String PrivacyPolicy = "https://www.vendor.example/privacypolicy.html";
    private static final String Agreement = "https://www.vendor.example/useragreement.html";

    private TextView tvDeviceName;
    private TextView tvConnectState;
    private TextView tvFontSize;
    private TextView tvContactUs;
    private TextView tvUserAgreement;
    private TextView tvPrivacyPolicy;
    private LinearLayout llFontPlus;    // 字号+
    private LinearLayout llFontMinus;   // 字号-
    private LinearLayout llCancelDevice; // 取消设备
    private LinearLayout llDevicePopupMask; // 选择设备弹窗
    private ListView lvDevices;
    private LinearLayout llConnectState; // 连接状态容器
    private LinearLayout llNoDevice; // 无设备容器

    private TextView deviceName; // 显示设备名称
    /**
     * Starts at 16 and is replaced by the saved size in onCreateView when the size label exists.
     * After that the plus and minus listeners keep it between 12 and 30.
     */
    private int fontSize = 16; // 默认字号
    private boolean isConnected = false; // 设备连接状态

    // 颜色选择相关 - 存储颜色原点View与对应check的映射
    private View mSelectedColorView = null; // 当前选中的颜色原点View
    private ImageView mSelectedCheckIv = null; // 当前选中的check图标
    /**
     * View does not override equals or hashCode, so each swatch is matched by identity. Lookups
     * only work on the exact View instances put in during onCreateView.
     */
    private HashMap<View, ImageView> mColorViewCheckMap = new HashMap<>(); // 原点View -> check图标

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // 1. 颜色原点View初始化
        View viewWhiteCircle = view.findViewById(R.id.view_white_circle);
        View viewGreenCircle = view.findViewById(R.id.view_green_circle);
        View viewColor3 = view.findViewById(R.id.view_color3_circle);
        View viewColor4 = view.findViewById(R.id.view_color4_circle);
        View viewColor5 = view.findViewById(R.id.view_color5_circle);
        View viewColor6 = view.findViewById(R.id.view_color6_circle);
        View viewColor7 = view.findViewById(R.id.view_color7_circle);
        View viewColor8 = view.findViewById(R.id.view_color8_circle);
        View viewColor9 = view.findViewById(R.id.view_colo9_circle);
        View viewColo10 = view.findViewById(R.id.view_colo10_circle);
        View viewColo11 = view.findViewById(R.id.view_colo11_circle);
        View viewColo12 = view.findViewById(R.id.view_colo12_circle);
        View viewColo13 = view.findViewById(R.id.view_colo13_circle);
        View viewColo14 = view.findViewById(R.id.view_colo14_circle);
        View viewColo15 = view.findViewById(R.id.view_colo15_circle);
        View viewColo16 = view.findViewById(R.id.view_colo16_circle);
        View viewColo17 = view.findViewById(R.id.view_colo17_circle);
        View viewColo18 = view.findViewById(R.id.view_colo18_circle);
        View viewColo19 = view.findViewById(R.id.view_colo19_circle);
        View viewColo20 = view.findViewById(R.id.view_colo20_circle);
        // 2. check图标初始化（与原点View的索引/位置对应）
        ImageView ivCheckWhite = view.findViewById(R.id.iv_check_white);
        ImageView ivCheckGreen = view.findViewById(R.id.iv_check_green);
        ImageView ivCheckColor3 = view.findViewById(R.id.iv_check_color3);
        ImageView ivCheckColor4 = view.findViewById(R.id.iv_check_color4);
        ImageView ivCheckColor5 = view.findViewById(R.id.iv_check_color5);
        ImageView ivCheckColor6 = view.findViewById(R.id.iv_check_color6);
        ImageView ivCheckColor7 = view.findViewById(R.id.iv_check_color7);
        ImageView ivCheckColor8 = view.findViewById(R.id.iv_check_color8);
        ImageView ivCheckColor9 = view.findViewById(R.id.iv_check_color9);
        ImageView ivCheckColor10 = view.findViewById(R.id.iv_check_color10);
        ImageView ivCheckColor11 = view.findViewById(R.id.iv_check_color11);
        ImageView ivCheckColor12 = view.findViewById(R.id.iv_check_color12);
        ImageView ivCheckColor13 = view.findViewById(R.id.iv_check_color13);
        ImageView ivCheckColor14 = view.findViewById(R.id.iv_check_color14);
        ImageView ivCheckColor15 = view.findViewById(R.id.iv_check_color15);
        ImageView ivCheckColor16 = view.findViewById(R.id.iv_check_color16);
        ImageView ivCheckColor17 = view.findViewById(R.id.iv_check_color17);
        ImageView ivCheckColor18 = view.findViewById(R.id.iv_check_color18);
        ImageView ivCheckColor19 = view.findViewById(R.id.iv_check_color19);
        ImageView ivCheckColor20 = view.findViewById(R.id.iv_check_color20);



        // 3. 初始化映射关系（先清掉上一个视图的原点View）
        mColorViewCheckMap.clear();
        mColorViewCheckMap.put(viewWhiteCircle, ivCheckWhite);
        mColorViewCheckMap.put(viewGreenCircle, ivCheckGreen);
        mColorViewCheckMap.put(viewColor3, ivCheckColor3);
        mColorViewCheckMap.put(viewColor4, ivCheckColor4);
        mColorViewCheckMap.put(viewColor5, ivCheckColor5);
        mColorViewCheckMap.put(viewColor6, ivCheckColor6);
        mColorViewCheckMap.put(viewColor7, ivCheckColor7);
        mColorViewCheckMap.put(viewColor8, ivCheckColor8);
        mColorViewCheckMap.put(viewColor9, ivCheckColor9);
        mColorViewCheckMap.put(viewColo10, ivCheckColor10);
        mColorViewCheckMap.put(viewColo11, ivCheckColor11);
        mColorViewCheckMap.put(viewColo12, ivCheckColor12);
        mColorViewCheckMap.put(viewColo13, ivCheckColor13);
        mColorViewCheckMap.put(viewColo14, ivCheckColor14);
        mColorViewCheckMap.put(viewColo15, ivCheckColor15);
        mColorViewCheckMap.put(viewColo16, ivCheckColor16);
        mColorViewCheckMap.put(viewColo17, ivCheckColor17);
        mColorViewCheckMap.put(viewColo18, ivCheckColor18);
        mColorViewCheckMap.put(viewColo19, ivCheckColor19);
        mColorViewCheckMap.put(viewColo20, ivCheckColor20);

        // 4. 初始化圆形颜色View
        setCircleViewStyle(viewWhiteCircle, R.color.color_white);
        setCircleViewStyle(viewGreenCircle, R.color.color_eye_green);
        setCircleViewStyle(viewColor3, R.color.color_parchment);
        setCircleViewStyle(viewColor4, R.color.color_light_yellow);
        setCircleViewStyle(viewColor5, R.color.color_light_gray);
        setCircleViewStyle(viewColor6, R.color.color_light_blue);
        setCircleViewStyle(viewColor7, R.color.color_light_pink);
        setCircleViewStyle(viewColor8, R.color.color_beige);
        setCircleViewStyle(viewColor9, R.color.color_apricot);
        setCircleViewStyle(viewColo10, R.color.color_mint);
        setCircleViewStyle(viewColo11, R.color.color_black);
        setCircleViewStyle(viewColo12, R.color.color_dark_gray);
        setCircleViewStyle(viewColo13, R.color.color_warm_black);
        setCircleViewStyle(viewColo14, R.color.color_charcoal);
        setCircleViewStyle(viewColo15, R.color.color_graphite);
        setCircleViewStyle(viewColo16, R.color.color_coffee);
        setCircleViewStyle(viewColo17, R.color.color_dark_green);
        setCircleViewStyle(viewColo18, R.color.color_dark_brown);
        setCircleViewStyle(viewColo19, R.color.color_navy);
        setCircleViewStyle(viewColo20, R.color.color_dark_cyan);

        // 5. 点击事件
        setColorViewClickListener(viewWhiteCircle);
        setColorViewClickListener(viewGreenCircle);
        setColorViewClickListener(viewColor3);
        setColorViewClickListener(viewColor4);
        setColorViewClickListener(viewColor5);
        setColorViewClickListener(viewColor6);
        setColorViewClickListener(viewColor7);
        setColorViewClickListener(viewColor8);
        setColorViewClickListener(viewColor9);
        setColorViewClickListener(viewColo10);
        setColorViewClickListener(viewColo11);
        setColorViewClickListener(viewColo12);
        setColorViewClickListener(viewColo13);
        setColorViewClickListener(viewColo14);
        setColorViewClickListener(viewColo15);
        setColorViewClickListener(viewColo16);
        setColorViewClickListener(viewColo17);
        setColorViewClickListener(viewColo18);
        setColorViewClickListener(viewColo19);
        setColorViewClickListener(viewColo20);

        // 菜单/其他初始化
        deviceName = view.findViewById(R.id.tv_device_name);
        TextView deviceRefresh = view.findViewById(R.id.device_reflesh);
        deviceRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceList();
            }
        });
        TextView tvContactUs = view.findViewById(R.id.contectUS);
        tvContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tapped view's context to start ContactUsActivity as a separate screen.
                Intent intent = new Intent(v.getContext(), ContactUsActivity.class);
                v.getContext().startActivity(intent);

            }
        });
        TextView tvPrivacyPolicy = view.findViewById(R.id.privacyPolicy);
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(PrivacyPolicy);
            }
        });
        TextView tvAgreement = view.findViewById(R.id.agreement);
        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(Agreement);
            }
        });
        TextView tvFontSize  = view.findViewById(R.id.tv_font_size);
        // 加载上次选中的颜色
        String savedTag = SharedPreferencesUtil.getSelectedColorTag(getContext(), "#ffffff");
        // 遍历映射，找到匹配的View并显示check
        for (Map.Entry<View, ImageView> entry : mColorViewCheckMap.entrySet()) {
            View colorView = entry.getKey();
            ImageView checkIv = entry.getValue();
            if (savedTag.equals(colorView.getTag())) {
                checkIv.setVisibility(View.VISIBLE);
                mSelectedColorView = colorView;
                mSelectedCheckIv = checkIv;
                break;
            }
        }

        // 16 is returned when no size has been stored yet.
        int savedFontSize = SharedPreferencesUtil.getFontSize(getContext(), 16);
        Log.e("上次保存的字体大小是","字体大小是"+fontSize);
        // fontSize only takes the saved value when the size label exists. Otherwise it keeps its
        // field default of 16.
        if (tvFontSize != null) {
            tvFontSize.setText(String.valueOf(savedFontSize));
            // 如果当前显示的字号解析失败，用保存的字号
            try {
                fontSize = Integer.parseInt(tvFontSize.getText().toString().trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                fontSize = savedFontSize;
            }
            // Whatever the parse above produced, fontSize ends this block equal to savedFontSize.
            fontSize = savedFontSize;
        }
        // 字号 +：字号+1，最大limit 30
        view.findViewById(R.id.ll_font_plus).setOnClickListener(v -> {
            fontSize++;
            // 最大值限制
            if (fontSize >= 30) {
                fontSize = 30;
            }
            if (tvFontSize != null) {
                tvFontSize.setText(String.valueOf(fontSize));
            }

            SharedPreferencesUtil.saveFontSize(getContext(), fontSize);

        });

        // 字号 -：字号-1，最小limit 12
        view.findViewById(R.id.ll_font_minus).setOnClickListener(v -> {
            fontSize--;
            // 最小值限制
            if (fontSize <= 12) {
                fontSize = 12;
            }
            if (tvFontSize != null) {
                tvFontSize.setText(String.valueOf(fontSize));
            }

            SharedPreferencesUtil.saveFontSize(getContext(), fontSize);
        });


        // Pairs each swatch with its colour resource and restyles it in a loop. Each View ends
        // with a new drawable in the same colour it got in step 4.
        List<Pair<View, Integer>> colorList = new ArrayList<>();
        colorList.add(new Pair<>(viewWhiteCircle, R.color.color_white));
        colorList.add(new Pair<>(viewGreenCircle, R.color.color_eye_green));
        colorList.add(new Pair<>(viewColor3, R.color.color_parchment));
        colorList.add(new Pair<>(viewColor4, R.color.color_light_yellow));
        colorList.add(new Pair<>(viewColor5, R.color.color_light_gray));
        colorList.add(new Pair<>(viewColor6, R.color.color_light_blue));
        colorList.add(new Pair<>(viewColor7, R.color.color_light_pink));
        colorList.add(new Pair<>(viewColor8, R.color.color_beige));
        colorList.add(new Pair<>(viewColor9, R.color.color_apricot));
        colorList.add(new Pair<>(viewColo10, R.color.color_mint));
        colorList.add(new Pair<>(viewColo11, R.color.color_black));
        colorList.add(new Pair<>(viewColo12, R.color.color_dark_gray));
        colorList.add(new Pair<>(viewColo13, R.color.color_warm_black));
        colorList.add(new Pair<>(viewColo14, R.color.color_charcoal));
        colorList.add(new Pair<>(viewColo15, R.color.color_graphite));
        colorList.add(new Pair<>(viewColo16, R.color.color_coffee));
        colorList.add(new Pair<>(viewColo17, R.color.color_dark_green));
        colorList.add(new Pair<>(viewColo18, R.color.color_dark_brown));
        colorList.add(new Pair<>(viewColo19, R.color.color_navy));
        colorList.add(new Pair<>(viewColo20, R.color.color_dark_cyan));
        for (Pair<View, Integer> pair :colorList) {
            setCircleViewStyle(pair.first, pair.second);
        }

        // 获取版本号并展示
        TextView tvVersion = view.findViewById(R.id.tv_version);
        if (tvVersion != null) {
            try {
                // 获取PackageManager
                PackageManager packageManager = getContext().getPackageManager();
                // 获取PackageInfo（传入包名，flag为0表示基本信息）
                PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
                // 获取版本名（对应build.gradle中的versionName）
                String versionName = packageInfo.versionName;
                // 展示到TextView中
                tvVersion.setText("xdoc v" + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // 异常处理（比如找不到包时显示默认值）
                Log.e("SettingsFragment", "获取版本号失败", e);
                tvVersion.setText("xdoc v1.3");
            }
        }
// The device lookup runs asynchronously, so the view is returned before any device name is known.
// The name label is filled in later from the callback.
autoLoadDeviceList();
        return view;
    }


    /**
     * Asks HiWear for bonded devices and takes the first one that reports isConnected. That device
     * is stored in DeviceManager.selectedDevice and its name goes into the name label. Example:
     * for [A disconnected, B connected, C connected], B is chosen. If no device is connected, the
     * selection and the label are left unchanged. A failure is only logged; no dialog is shown,
     * unlike showDeviceList.
     */
    private void autoLoadDeviceList() {
        Log.e("页面初始化","自动获取设备列表");
        HiWear.getDeviceClient(getContext()).getBondedDevices()
                .addOnSuccessListener(devices -> {
                    // 筛选第一个已连接的设备
                    Device connectedDevice = null;
                    if (devices != null && !devices.isEmpty()) {
                        for (Device device : devices) {
                            if (device.isConnected()) {
                                connectedDevice = device;
                                Log.e("自动加载", "已连接设备：" + device.getName());
                                break;
                            }
                        }
                    }
                    if (connectedDevice != null) {
                        DeviceManager.selectedDevice = connectedDevice;
                        View v = getView();
                        // 回调到达时页面可能已销毁
                        if (v != null) {
                            TextView tvDeviceName = v.findViewById(R.id.tv_device_name);
                            if (tvDeviceName != null) {
                                tvDeviceName.setText(connectedDevice.getName());
                            }
                        }
                    }
                })
                .addOnFailureListener(e ->
                        Log.e("自动加载设备失败", e.getMessage())
                );
    }
    // 颜色点击监听（直接控制check显示）
    private void setColorViewClickListener(View colorView) {
        // The listener returns early in two cases: the swatch has no check icon in the map, or it
        // is already selected. Either way nothing is hidden and nothing is saved.
        colorView.setOnClickListener(v -> {
            // 获取当前点击的颜色View对应的check图标
            ImageView clickedCheckIv = mColorViewCheckMap.get(colorView);
            if (clickedCheckIv == null) return;
            if (colorView == mSelectedColorView) return;

            // Hiding the previous check before showing the new one keeps exactly one check
            // visible. On the first tap after a start with no match, there is no previous check to
            // hide.
            if(mSelectedCheckIv != null){
                mSelectedCheckIv.setVisibility(View.GONE);
            }
            clickedCheckIv.setVisibility(View.VISIBLE);

            // 4. 更新选中状态
            mSelectedColorView = colorView;
            mSelectedCheckIv = clickedCheckIv;
            // Saving the tag here is what lets the scan in onCreateView restore this selection the
            // next time the screen is built.
            String selectedTag = (String) colorView.getTag();
            SharedPreferencesUtil.saveSelectedColorTag(getContext(), selectedTag);
        });
    }

    // 工具方法：设置颜色View为正圆形
    private void setCircleViewStyle(View colorView, int colorResId) {
        // 注意：colorView 可能为 null，需做空判断
        if (colorView == null) {
            return; // 空指针保护
        }

        int sizePx = getResources().getDimensionPixelSize(R.dimen.dp_32);
        int radius = sizePx / 2;
        int color = getResources().getColor(colorResId);

        int[] colors = new int[]{color, color};
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);


        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.dp_1), getResources().getColor(R.color.black));
        ViewCompat.setBackground(colorView, gradientDrawable);
        colorView.setClipToOutline(true);
    }

    // 工具方法：打开外部浏览器
    private void openUrl(String url) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * Runs the same bonded-device query as autoLoadDeviceList, but keeps every connected device,
     * not just the first. There are three outcomes: no connected device shows a prompt that can
     * launch the health app, one or more devices show a pick list, and a failed query shows an
     * informational dialog.
     */
    private void showDeviceList() {
        Log.e("点击了设备列表","888996");
        HiWear.getDeviceClient(getContext()).getBondedDevices()
        .addOnSuccessListener(new OnSuccessListener<List<Device>>() {
            @Override
            public void onSuccess(List<Device> devices) {
                // The two lists are filled in the same loop, so position i in the name list always
                // refers to position i in the device list. The dialog relies on this to turn a
                // tapped row back into a Device.
                List<Device> connectedDeviceList = new ArrayList<>();
                List<String> connectedDeviceNameList = new ArrayList<>();
                if(devices != null && !devices.isEmpty()){
                    for(Device device : devices){
                        if(device.isConnected()){
                            connectedDeviceList.add(device);
                            connectedDeviceNameList.add(device.getName());
                            Log.e("已连接设备信息", "设备名称：" + device.getName());

                        }
                    }
                }
                // This branch also covers a null or empty list as well as a list where every
                // device is disconnected.
                if(connectedDeviceList.isEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("选择设备")
                            .setMessage("请前往【华为运动健康】App连接手表")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The dialog is dismissed first, then control passes to
                                    // startHuaweiHealthApp, which handles the case where the app
                                    // is missing.
                                    startHuaweiHealthApp(); // 跳转到华为运动健康APP
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else{
                    Log.e("设备列表==已连接设备数量", String.valueOf(connectedDeviceList.size()));
                    // Copies the names into an array of the exact size, which is the form setItems
                    // takes.
                    String[] deviceNames = new String[connectedDeviceNameList.size()];
                    connectedDeviceNameList.toArray(deviceNames);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("选择已连接设备");
                    builder.setItems(deviceNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 1. 更新选中设备
                            Device selectedDevice = connectedDeviceList.get(which);
                            // Other code reads the current watch from this static field, so the
                            // choice takes effect beyond this screen.
                            DeviceManager.selectedDevice = selectedDevice;

                            // 2. 更新界面显示
                            String deviceName = selectedDevice.getName();
                            View parentView = getView(); // Fragment 内可以直接调用 getView() 获取根View
                            TextView tvDeviceName = parentView.findViewById(R.id.tv_device_name);
                            if (tvDeviceName != null) {
                                tvDeviceName.setText(deviceName); // 直接更新文字
                                Log.e("选中设备", "已更新界面显示：" + deviceName);
                            }

                            dialog.dismiss(); // 关闭弹窗
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure path offers no way into the health app, only a dismiss button.
                Log.e("获取设备列表失败", e.getMessage());
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("暂时没有找到手表设备～")
                        .setMessage("请先打开手机【华为运动健康】App，连接手表后再试试吧")
                        .setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry, and then a toast is shown. Any exception thrown while starting the activity is
     * caught, logged and reported with a different toast.
     */
    private void startHuaweiHealthApp() {
        try {
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.huawei.health");
            if (intent != null) {
                getContext().startActivity(intent);
            } else {
                ToastUtils.showToast(getContext(), "未安装华为运动健康APP");
            }
        } catch (Exception e) {
            Log.e("跳转运动健康失败", e.getMessage());
            ToastUtils.showToast(getContext(), "跳转华为运动健康失败");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        for(int i = 0; i < DeviceManager.deviceList.size(); i++){
            menu.add(0, i, 0, DeviceManager.deviceList.get(i).getName());
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is used as an index into DeviceManager.deviceList. The list must keep its
        // order and size between building the menu and making the selection, or the index points
        // at a different device or falls out of range.
        int index = item.getItemId();
        Device device = DeviceManager.deviceList.get(index);
        // Stores the pick in the same static field that the dialog and the automatic lookup write
        // to.
        DeviceManager.selectedDevice = device;
        deviceName.setText(device.getName());
        return super.onContextItemSelected(item);
    }
}
