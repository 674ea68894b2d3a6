/*
 * Shows a contact screen with two actions: copying a fixed group number to the clipboard as plain
 * text, and closing the screen. Both actions are wired as click listeners once the layout is set
 * in onCreate.
 */
package com.syvotor.xdoc_phone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        
        // 复制QQ群号按钮
        TextView btnCopyQq = findViewById(R.id.btn_copy_qq);
        btnCopyQq.setOnClickListener(v -> copyQqGroupNumber());
        
        // 返回按钮
        LinearLayout backBtn = findViewById(R.id.back_contact);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 复制QQ群号到剪贴板
     */
    private void copyQqGroupNumber() {
        try {
            // Any exception from getting the clipboard service or setting the clip is caught, so a
            // failed copy shows an error toast instead of ending the activity.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The first argument is only the clip's visible label; the second is the text that
            // gets pasted.
            ClipData clip = ClipData.newPlainText("QQ群号", "123456789");
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "已复制QQ群号", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }
}
