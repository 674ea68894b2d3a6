/*
 * Displays a text file in character chunks read on a single background thread, adding more text as
 * the reader scrolls near the bottom, and lets the user switch to an editor whose text replaces a
 * recorded range of the file. onCreate wires the views and listeners and calls loadInitialContent,
 * which detects the charset, reads the first chunk and sets currentPosition and the edit range.
 * loadMoreContent and loadPreviousContent extend the shown text from those positions. Leaving edit
 * mode in toggleEditMode writes prefix, edited bytes and suffix to a .tmp file that replaces the
 * original. The isLoading flag stops a second chunk load from starting while one is pending, and
 * results reach the views through mainHandler.
 */
package com.syvotor.xdoc_phone;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvotor.xdoc_phone.utils.SharedPreferencesUtil;
import com.syvotor.xdoc_phone.utils.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.universalchardet.UniversalDetector;

public class EditFileActivity extends AppCompatActivity {
    /**
     * Buffer length for both the charset detection byte reads and the character reads in
     * readFileContent.
     */
    private static final int CHUNK_SIZE = 8192;
    private static final int INITIAL_BUFFER_SIZE = 1024 * 1024; // 1MB
    /**
     * Pixel distance compared against the space left below the viewport, and in the editor also
     * against scrollY near the top.
     */
    private static final int LOAD_MORE_THRESHOLD = 1000; // 距离底部1000个像素时加载更多内容
    /**
     * Step used by loadPreviousContent: with editStartPosition 60000 the next block starts at
     * 60000 - 51200 = 8800 and spans 51200 positions.
     */
    private static final int EDIT_CHUNK_SIZE = 50 * 1024; // 50KB
    private static final int PROGRESS_UPDATE_INTERVAL = 100;
    private static final String TAG = "EditFileActivity";

    private Toolbar toolbar;
    private ImageButton btnEdit, btnPrevPage, btnNextPage;
    private TextView textContent, textFileName, progressText;
    /**
     * Flipped only by toggleEditMode; it decides whether back and home show the save dialog.
     */
    private boolean isEditMode = false;
    private EditText editText;
    private ScrollView scrollViewRead, scrollViewEdit;
    private ProgressBar progressBar;
    private View progressContainer, pageButtonsContainer;
    private ExecutorService executorService;
    private Handler mainHandler;
    private String filePath;
    /**
     * Set by detectFileEncoding before any read, so readFileContent, loadMoreContent and the save
     * path all decode or encode with the same charset.
     */
    private String encoding;
    private String previewContent;
    private int textBgColor;
    private long lastProgressUpdateTime = 0;
    /**
     * Character offset passed as the start of the next loadMoreContent read, that is the number of
     * characters loaded so far.
     */
    private long currentPosition = 0;
    private boolean isLoading = false;
    /**
     * Once true, neither scroll listener asks for more content.
     */
    private boolean isEndOfFile = false;
    private int textFontSize; // 字体大小

    private long totalFileSize = 0;
    /**
     * Built during activity construction on the main thread, so its posts run on the main looper.
     */
    private Handler progressHandler = new Handler();
    /**
     * The pending hide task, kept so that each new progress update can cancel the previous one.
     */
    private Runnable hideProgressRunnable;

    private long editStartPosition = 0; // 当前编辑内容在文件中的起始位置
    /**
     * Together with editStartPosition this bounds the span that a save replaces, in bytes of the
     * file: the loaded text encoded in the file's charset, also the loaded share of the file in
     * updateReadingProgress. Each load extends it, as its text goes to the shown view.
     */
    private long editEndPosition = 0;   // 当前编辑内容在文件中的结束位置
    private String originalContent = ""; // 进入编辑模式时的原始内容

    /**
     * Stays 0 until setupPageButtons measures the read view after layout.
     */
    private int pageHeight = 0; // 每页的高度
    private int currentPage = 0; // 当前页码
    private int totalPages = 0; // 总页数

    private static final int PREVIEW_SIZE = 10240; // 预览文件大小，10KB

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全屏和接口样式
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Below R the light status bar flag is also set, which requests dark status bar icons.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later this lets the content draw under the system bars.
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_edit_file);

        // 初始化布局
        toolbar = findViewById(R.id.toolbar);
        btnEdit = findViewById(R.id.btnEdit);
        textContent = findViewById(R.id.text_content);
        editText = findViewById(R.id.edit_text);
        scrollViewRead = findViewById(R.id.scroll_view_read);
        scrollViewEdit = findViewById(R.id.scroll_view_edit);
        textFileName = findViewById(R.id.textFileName);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progress_text);
        progressContainer = findViewById(R.id.progress_container);
        pageButtonsContainer = findViewById(R.id.page_buttons_container);
        btnPrevPage = findViewById(R.id.btn_prev_page);
        btnNextPage = findViewById(R.id.btn_next_page);

        // 初始化线程池
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        // 设置 toolbar 左侧返回按钮
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // 获取传递的文件路径
        filePath = getIntent().getStringExtra("file_path");
        // Returning right after finish stops the rest of onCreate from building a File from a null
        // path.
        if (filePath == null) {
            ToastUtils.showToast(this, "文件路径错误");
            finish();
            return;
        }

        // 获取文件信息
        File file = new File(filePath);
        textFileName.setText(file.getName());
        // Read once here and used as the denominator of the reading progress.
        totalFileSize = file.length();

        // 设置 EditText 属性
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // 设置 ScrollView 属性
        scrollViewEdit.setFillViewport(true);

        // 设置软键盘行为
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // 设置滚动监听器
        setupScrollListener();

        // 设置页面按钮点击事件
        setupPageButtons();

        // 加载初始内容
        loadInitialContent();

        // 设置编辑按钮点击事件
        btnEdit.setOnClickListener(v -> toggleEditMode());

        // 获取记录的字体大小
        textFontSize = SharedPreferencesUtil.getFontSize(this, 16); // 默认使用常规字体大小

        // 设置文本内容的字体大小
        textContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize);

        // 获取并设置背景颜色
        // 1. 获取存储的Tag（颜色值）
        String tag = SharedPreferencesUtil.getSelectedColorTag(this, "#ffffff");
        // 2. 转换为Color.parseColor()可识别的格式（补全#前缀）
        String colorStr = tag.startsWith("#") ? tag : "#" + tag;
        // 3. 解析为Color整数并设置背景
        try {
            textBgColor = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            // 异常处理（如tag格式错误，默认白色）
            Log.e("EditFileActivity", "颜色Tag解析失败，使用默认白色：" + tag, e);
            textBgColor = Color.parseColor("#ffffff");
        }
        // 判断是否为深色背景
        boolean isDarkBg = calculateColorBrightness(textBgColor) < 128;
        textContent.setBackgroundColor(textBgColor);
        textContent.setTextColor(Color.parseColor(isDarkBg ? "#FFFFFF" : "#000000"));
        editText.setBackgroundColor(textBgColor);
        editText.setTextColor(Color.parseColor(isDarkBg ? "#FFFFFF" : "#000000"));
    }

    /**
     * Weighted sum of the channels on a 0 to 255 scale: pure white gives 0.299*255 + 0.587*255 +
     * 0.114*255 = 255, and pure blue gives 29.
     */
    private int calculateColorBrightness(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // 使用加权平均值计算亮度
        return (int) (0.299 * red + 0.587 * green + 0.114 * blue);
    }

    private void setupScrollListener() {
        // All work is skipped while a load is running or after end of file, including the progress
        // and page updates.
        scrollViewRead.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (!isLoading && !isEndOfFile) {
                View view = scrollViewRead.getChildAt(0);
                if (view == null) return;

                // Space left below the viewport: with a child bottom of 5000, a viewport height of
                // 2000 and scrollY 2500, diff is 500, which is below 1000, so more text is
                // requested.
                int diff = (view.getBottom() - (scrollViewRead.getHeight() + scrollY));
                if (diff < LOAD_MORE_THRESHOLD) {
                    loadMoreContent();
                }

                // 更新阅读进度
                updateReadingProgress(scrollY, view.getHeight());

                // 更新当前页码
                currentPage = scrollY / pageHeight;
                updatePageButtonsVisibility();
            }
        });
    }

    /**
     * Scales the scrolled fraction of the loaded text by the loaded fraction of the file, both in
     * bytes. With scrollY 500 over a height of 1000 (0.5) and 10240 loaded bytes of 102400 (0.1),
     * it shows 5.00%.
     */
    private void updateReadingProgress(int scrollY, int contentHeight) {
        // Guards both divisions; an empty file or a view not yet laid out shows nothing.
        if (contentHeight <= 0 || totalFileSize <= 0) return;

        // 计算当前已加载内容的阅读进度
        float loadedProgress = (float) scrollY / contentHeight;

        // 计算已加载内容占总文件的比例
        float loadedPercentage = (float) editEndPosition / totalFileSize;

        // 计算整个文件的阅读进度
        float totalProgress = loadedProgress * loadedPercentage * 100;

        String progressStr = String.format("%.2f", totalProgress);
        progressText.setText(progressStr + "%");

        // 显示进度容器
        progressContainer.setVisibility(View.VISIBLE);

        // 取消之前的隐藏任务
        if (hideProgressRunnable != null) {
            progressHandler.removeCallbacks(hideProgressRunnable);
        }

        // 创建新的隐藏任务
        hideProgressRunnable = () -> {
            progressContainer.setVisibility(View.GONE);
        };

        // 延迟隐藏
        progressHandler.postDelayed(hideProgressRunnable, 2000);
    }

    private void loadInitialContent() {
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtils.showToast(this, "文件不存在");
            finish();
            return;
        }

        // 显示加载动画
        progressBar.setVisibility(View.VISIBLE);
        textContent.setText("正在加载文件...");

        // Charset detection and the first read happen off the main thread, and only the final
        // views are touched through mainHandler.
        executorService.execute(() -> {
            try {
                // 1. 检测编码
                detectFileEncoding(file);

                // 2. 只读取文件的前 PREVIEW_SIZE 个字符作为预览
                String previewContent = readFileContent(file, 0, PREVIEW_SIZE);
                // The next read starts after the characters actually returned.
                currentPosition = previewContent.length(); // 更新当前位置

                // 3. 更新编辑内容的起始和结束位置（字节）
                editStartPosition = 0;
                editEndPosition = previewContent.getBytes(encoding).length;

                // 4. 在主线程中更新UI
                mainHandler.post(() -> {
                    // 设置预览内容
                    textContent.setText(previewContent);
                    progressBar.setVisibility(View.GONE);
                });

            } catch (IOException e) {
                Log.e(TAG, "Error reading file", e);
                // A read failure closes the activity instead of leaving the loading text in place.
                mainHandler.post(() -> {
                    ToastUtils.showToast(this, "读取文件失败");
                    progressBar.setVisibility(View.GONE);
                    finish();
                });
            }
        });
    }

    /**
     * Each call flips isEditMode, so the same button enters the editor or leaves it and saves.
     */
    private void toggleEditMode() {
        isEditMode = !isEditMode;
        if (isEditMode) {
            // 切换到编辑模式
            getSupportActionBar().setTitle("编辑文件");
            btnEdit.setImageResource(R.drawable.ic_save);
            pageButtonsContainer.setVisibility(View.GONE);
            editText.setBackgroundColor(textBgColor);
            // 保存当前滚动位置
            int scrollY = scrollViewRead.getScrollY();
            // 获取要编辑的文本
            String existingText = textContent.getText().toString();
            // The loading placeholder or empty text becomes "暂无内容", and originalContent gets the
            // same value, so leaving without typing writes nothing. Any other text stays exactly as
            // loaded, since a save replaces the whole loaded span.
            if (existingText.trim().isEmpty() || existingText.trim().equals("正在加载文件...")) {
                existingText = "暂无内容";
            }
            editText.setText(existingText);
            originalContent = existingText; // 保存原始内容
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize);
            // 设置视图状态
            scrollViewRead.setVisibility(View.GONE);
            scrollViewEdit.setVisibility(View.VISIBLE);
            // 在下一帧设置滚动位置和焦点
            scrollViewEdit.post(() -> {
                scrollViewEdit.scrollTo(0, scrollY);
                editText.requestFocus();
            });
            // 设置编辑模式的滚动监听
            setupEditScrollListener();
        } else {
            String edittedText = editText.getText().toString();
            // Unchanged text skips all file I/O and only switches the views back.
            if (!edittedText.equals(originalContent)){
                RandomAccessFile tempRaf = null, originalRaf = null;
                try {
                    // 获取文件对象
                    File file = new File(filePath);
                    // 获取修改后的文本内容
                    String modifiedContent = edittedText;
                    // 将修改后的内容转换为字节数组
                    byte[] newContentBytes = modifiedContent.getBytes(encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8);
                    // 创建临时文件
                    File tempFile = new File(file.getParent(), file.getName() + ".tmp");
                    // 打开文件进行随机访问
                    tempRaf = new RandomAccessFile(tempFile, "rw");
                    // "rw" keeps an existing file's bytes: a temp file left by a save cut short
                    // is emptied, so none of its bytes end up after the new content.
                    tempRaf.setLength(0);
                    originalRaf = new RandomAccessFile(file, "r");
                    // 复制编辑部分之前的内容
                    long copyStart = 0;
                    // Copies the bytes before editStartPosition in steps of up to 8192: for a
                    // start of 20000 the steps are 8192, 8192 and 3616. It stops early if the
                    // source ends.
                    if (editStartPosition > 0) {
                        byte[] buffer = new byte[8192];
                        while (copyStart < editStartPosition) {
                            int bytesToRead = (int) Math.min(buffer.length, editStartPosition - copyStart);
                            originalRaf.seek(copyStart);
                            int bytesRead = originalRaf.read(buffer, 0, bytesToRead);
                            if (bytesRead == -1) break;
                            tempRaf.write(buffer, 0, bytesRead);
                            copyStart += bytesRead;
                        }
                    }
                    // 写入修改后的内容
                    tempRaf.write(newContentBytes);
                    // 复制编辑部分之后的内容
                    originalRaf.seek(editEndPosition);
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = originalRaf.read(buffer)) != -1) {
                        tempRaf.write(buffer, 0, bytesRead);
                    }
                    // 关闭文件
                    originalRaf.close();
                    tempRaf.close();
                    // 替换原始文件
                    if (file.delete()) {
                        if (!tempFile.renameTo(file)) {
                            throw new IOException("无法重命名临时文件");
                        }
                    } else {
                        throw new IOException("无法删除原文件");
                    }
                    // 保存当前滚动位置
                    int scrollY = scrollViewEdit.getScrollY();
                    // 更新 textContent 的内容
                    textContent.setText(modifiedContent);
                    // 更新编辑位置
                    editEndPosition = editStartPosition + newContentBytes.length;
                    currentPosition = modifiedContent.length();
                    // 切换视图状态
                    getSupportActionBar().setTitle("");
                    btnEdit.setImageResource(R.drawable.ic_edit);
                    scrollViewRead.setVisibility(View.VISIBLE);
                    scrollViewEdit.setVisibility(View.GONE);
                    // 在下一帧恢复滚动位置
                    scrollViewRead.post(() -> scrollViewRead.scrollTo(0, scrollY));
                    ToastUtils.showToast(this, "保存成功！");

                } catch (IOException e) {
                    Log.e(TAG, "Error saving file", e);
                    ToastUtils.showToast(this, "保存失败！");
                    // Closing twice is harmless, so this also covers a failure after the closes.
                    try {
                        if (originalRaf != null) originalRaf.close();
                        if (tempRaf != null) tempRaf.close();
                    } catch (IOException ignored) {
                    }
                    // Stays in edit mode and returns before the views switch back, so the editor
                    // stays visible with the user's text and back still asks about saving.
                    isEditMode = true;
                    return;
                }
                updatePageButtonsVisibility();
            }else {
                // 如果没有修改，直接切换视图状态而不保存
                getSupportActionBar().setTitle("");
                btnEdit.setImageResource(R.drawable.ic_edit);
                scrollViewRead.setVisibility(View.VISIBLE);
                scrollViewEdit.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued read finish but accepts no new tasks.
        if (executorService != null) {
            executorService.shutdown();
        }
        // Drops a pending hide so it does not run after the activity is gone.
        if (hideProgressRunnable != null) {
            progressHandler.removeCallbacks(hideProgressRunnable);
        }
    }

    private void setupEditScrollListener() {
        scrollViewEdit.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (isLoading) return;

            View view = scrollViewEdit.getChildAt(0);
            if (view == null) return;

            int viewHeight = scrollViewEdit.getHeight();
            int contentHeight = view.getBottom();

            // 检查是否需要加载前面的内容
            if (scrollY < LOAD_MORE_THRESHOLD && editStartPosition > 0) {
                loadPreviousContent();
            }

            // 检查是否需要加载更多内容
            int diff = contentHeight - (viewHeight + scrollY);
            if (diff < LOAD_MORE_THRESHOLD && !isEndOfFile) {
                loadMoreContent();
            }
        });

        // 确保EditText获得焦点时能够滚动到可视区域
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                int cursorPosition = editText.getSelectionStart();
                if (cursorPosition >= 0) {
                    Layout layout = editText.getLayout();
                    if (layout != null) {
                        int line = layout.getLineForOffset(cursorPosition);
                        final int y = layout.getLineTop(line);
                        scrollViewEdit.post(() -> scrollViewEdit.smoothScrollTo(0, y));
                    }
                }
            }
        });
    }

    /**
     * Reads the block that ends at editStartPosition, moves the start back to where that block
     * begins, and puts the text in front of the editor's contents.
     */
    private void loadPreviousContent() {
        if (isLoading || editStartPosition <= 0) return;

        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        executorService.execute(() -> {
            try {
                File file = new File(filePath);
                // 计算前一个块的起始位置
                long prevBlockStart = Math.max(0, editStartPosition - EDIT_CHUNK_SIZE);
                // Near the start of the file the block is shorter: an editStartPosition of 3000
                // gives a block of 0 to 3000.
                long prevBlockSize = editStartPosition - prevBlockStart;

                // 读取前一个块的内容
                String prevContent = readFileContent(file, prevBlockStart, prevBlockSize);
                // An empty read leaves editStartPosition and the editor unchanged.
                if (!prevContent.isEmpty()) {
                    // 获取当前编辑器中的内容
                    final String currentContent = editText.getText().toString();

                    // 更新编辑开始位置
                    editStartPosition = prevBlockStart;

                    mainHandler.post(() -> {
                        // 将新内容添加到当前编辑器内容的前面
                        editText.setText(prevContent + currentContent);

                        progressBar.setVisibility(View.GONE);
                    });
                }
            } catch (IOException e) {
                Log.e(TAG, "Error loading previous content", e);
                mainHandler.post(() -> {
                    ToastUtils.showToast(this, "加载前面内容失败");
                    progressBar.setVisibility(View.GONE);
                });
            } finally {
                // Cleared on the background thread whether the read succeeds or fails, so later
                // scrolls can load again.
                isLoading = false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In edit mode the up arrow asks about saving instead of closing straight away.
        if (item.getItemId() == android.R.id.home) {
            if (isEditMode) {
                // 显示保存确认对话框
                showSaveDialog();
                return true;
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * "保存" runs toggleEditMode, which here takes the leaving branch and writes only if the text
     * changed, and then finishes unless the save failed. "不保存" finishes without writing. "取消"
     * has no listener, so it only closes the dialog.
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setTitle("保存更改")
                .setMessage("是否保存更改？")
                .setPositiveButton("保存", (dialog, which) -> {
                    // 保存更改
                    toggleEditMode();
                    // 返回列表页面
                    if (!isEditMode) finish();
                })
                .setNegativeButton("不保存", (dialog, which) -> {
                    // 直接返回列表页面
                    finish();
                })
                .setNeutralButton("取消", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Same rule as the home button: leaving edit mode through back always goes through the
        // save dialog.
        if (isEditMode) {
            // 如果在编辑模式，显示保存确认对话框
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void setupPageButtons() {
        btnPrevPage.setOnClickListener(v -> {
            if (currentPage > 0) {
                currentPage--;
                scrollToPage(currentPage);
            }
        });

        btnNextPage.setOnClickListener(v -> {
            if (currentPage < totalPages - 1) {
                currentPage++;
                scrollToPage(currentPage);
            }
        });

        // 每次布局后（加载更多内容后文本高度变化）重新计算页面高度和总页数
        textContent.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            pageHeight = scrollViewRead.getHeight();
            int contentHeight = textContent.getHeight();
            totalPages = (int) Math.ceil((double) contentHeight / pageHeight);
            updatePageButtonsVisibility();
        });
    }

    private void scrollToPage(int page) {
        // Page 2 with a page height of 2000 scrolls to 4000.
        int scrollY = page * pageHeight;
        scrollViewRead.smoothScrollTo(0, scrollY);
        updatePageButtonsVisibility();
    }

    private void updatePageButtonsVisibility() {
        // The buttons are hidden in edit mode or when there is at most one page; otherwise each
        // button is disabled at its end of the range.
        if (isEditMode) {
            pageButtonsContainer.setVisibility(View.GONE);
        } else {
            if (totalPages <= 1) {
                pageButtonsContainer.setVisibility(View.GONE);
            } else {
                pageButtonsContainer.setVisibility(View.VISIBLE);
                btnPrevPage.setEnabled(currentPage > 0);
                btnNextPage.setEnabled(currentPage < totalPages - 1);
            }
        }
    }

    // 加载更多内容
    private void loadMoreContent() {
        // Reads up to PREVIEW_SIZE more characters from currentPosition and appends them to the
        // shown view.
        if (isLoading || isEndOfFile) return;

        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        executorService.execute(() -> {
            try {
                File file = new File(filePath);
                String newContent = readFileContent(file, currentPosition, PREVIEW_SIZE);

                if (newContent.isEmpty()) {
                    // An empty read marks end of file, which stops both scroll listeners from
                    // asking again.
                    isEndOfFile = true;
                } else {
                    // The read position advances by the characters read, the saved span by their
                    // bytes in the detected charset.
                    currentPosition += newContent.length();
                    editEndPosition += newContent.getBytes(encoding).length;
                    // Appended on the main thread to the view shown then, the editor in edit mode.
                    mainHandler.post(() -> {
                        (isEditMode ? editText : textContent).append(newContent);
                        progressBar.setVisibility(View.GONE);
                    });
                }
            } catch (IOException e) {
                Log.e(TAG, "Error loading more content", e);
                mainHandler.post(() -> {
                    ToastUtils.showToast(this, "加载更多内容失败");
                    progressBar.setVisibility(View.GONE);
                });
            } finally {
                isLoading = false;
            }
        });
    }

    /**
     * Feeds the file in CHUNK_SIZE pieces until the detector is done or the file ends. A charset
     * that is not recognised, or not one that isChineseEncoding accepts, becomes GB18030: for
     * example "WINDOWS-1252" is replaced, while "UTF-8" is kept.
     */
    private void detectFileEncoding(File file) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), CHUNK_SIZE)) {
            UniversalDetector detector = new UniversalDetector(null);
            byte[] buffer = new byte[CHUNK_SIZE];
            int bytesRead;

            while ((bytesRead = bis.read(buffer)) > 0 && !detector.isDone()) {
                detector.handleData(buffer, 0, bytesRead);
            }
            detector.dataEnd();
            encoding = detector.getDetectedCharset();
            // Resets the detector after its result has been read.
            detector.reset();

            // 如果检测不到编码或不是中文编码，使用GB18030
            if (encoding == null || !isChineseEncoding(encoding)) {
                encoding = "GB18030";
            }
            Log.d(TAG, "Detected encoding: " + encoding);
        }
    }

    /**
     * Positions are counted in decoded characters. skip(start) drops start characters, and the
     * loop appends at most size characters. A start beyond the end of the file returns an empty
     * string, which loadMoreContent takes as end of file.
     */
    private String readFileContent(File file, long start, long size) throws IOException {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), encoding))) {

            // Skip to start position
            reader.skip(start);

            // Read specified size
            char[] buffer = new char[CHUNK_SIZE];
            int charsRead;
            long totalChars = 0;

            while ((charsRead = reader.read(buffer)) != -1 && totalChars < size) {
                // 如果读取的字符数超过了size，只取需要的部分
                int remainingChars = (int) Math.min(charsRead, size - totalChars);
                result.append(buffer, 0, remainingChars);
                totalChars += remainingChars;
            }
        }
        return result.toString();
    }

    // 判断是否是中文编码
    private boolean isChineseEncoding(String encoding) {
        if (encoding == null) return false;
        encoding = encoding.toUpperCase();
        return encoding.contains("GB") ||
                encoding.contains("BIG5") ||
                encoding.contains("UTF") ||
                encoding.contains("GBK") ||
                encoding.contains("GB18030");
    }
}
