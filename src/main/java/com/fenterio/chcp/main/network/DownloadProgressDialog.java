/*
 * Shows a non-cancelable alert dialog, built entirely in code, that reports download progress and,
 * on failure, offers retry choices. Callers may report progress, completion and failure from any
 * thread, because each public update method posts its work to a main-looper handler before
 * touching views. Every progress update is also passed to the listener. The retry button
 * increments retryCount, which decides whether a later failure still offers a retry. The dialog is
 * created and shown inside the constructor, and nothing here shows it again after dismiss.
 */
package com.fenterio.chcp.main.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 自定义下载进度对话框
 */
public class DownloadProgressDialog {
    /**
     * Built and shown once in initDialog; dismiss only closes it if it is still showing.
     */
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView progressText;
    private TextView speedText;
    /**
     * Vertical content column inside the ScrollView; buttonLayout is added to and removed from it
     * at run time.
     */
    private LinearLayout rootLayout;
    /**
     * Holds the failure buttons; it starts hidden (GONE) and is not attached to rootLayout until
     * the first downloadFailed.
     */
    private LinearLayout buttonLayout;

    private DownloadProgressListener listener;
    /**
     * Counts clicks on the retry button only; failures themselves do not raise it, and nothing
     * here resets it.
     */
    private int retryCount = 0;
    /**
     * Once retryCount reaches this value, downloadFailed offers only a confirm button instead of
     * retry and cancel.
     */
    static final int MAX_RETRY = 3;

    /**
     * Bound to the main looper so progress, completion and failure calls from a background
     * download thread reach the views on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every callback is invoked on the main thread, because each is called from a handler-posted
     * runnable or a click handler.
     */
    public interface DownloadProgressListener {
        /**
         * progressDetail is the detail text and speed joined by a space, e.g. "3/10 MB 1.2 MB/s".
         */
        void onProgressChanged(int progress, String progressDetail);
        void onDownloadComplete();
        void onDownloadFailed(String errorMsg);
        void onRetry();
    }

    /**
     * The listener may be null, since every callback site checks it; building the dialog also
     * shows it.
     */
    public DownloadProgressDialog(Activity activity, DownloadProgressListener listener) {
        this.listener = listener;
        initDialog(activity);
    }

    private void initDialog(Activity activity) {
        // Wraps the content so long error text plus the buttons can still be scrolled when they
        // exceed the dialog height.
        ScrollView scrollView = new ScrollView(activity);

        rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp.
        rootLayout.setPadding(60, 50, 60, 50);
        rootLayout.setMinimumHeight(350);

        // 标题
        TextView titleText = new TextView(activity);
        titleText.setText("正在下载更新");
        titleText.setTextSize(18);
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, 0, 0, 20);
        rootLayout.addView(titleText, titleParams);

        // 进度条
        progressBar = createCustomProgressBar(activity);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        barParams.setMargins(0, 20, 0, 20);
        rootLayout.addView(progressBar, barParams);

        // 百分比
        percentText = new TextView(activity);
        percentText.setText("0%");
        percentText.setTextSize(28);
        percentText.setTextColor(Color.parseColor("#008BE6"));
        percentText.setGravity(Gravity.CENTER);
        percentText.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        percentParams.setMargins(0, 0, 0, 10);
        rootLayout.addView(percentText, percentParams);

        // 详细进度
        progressText = new TextView(activity);
        progressText.setText("正在准备更新...");
        progressText.setTextSize(14);
        progressText.setTextColor(Color.parseColor("#333333"));
        progressText.setGravity(Gravity.CENTER);
        progressText.setLineSpacing(1.2f, 1.0f);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.setMargins(0, 0, 0, 10);
        rootLayout.addView(progressText, textParams);

        // 速度
        speedText = new TextView(activity);
        speedText.setText("");
        speedText.setTextSize(12);
        speedText.setTextColor(Color.parseColor("#666666"));
        speedText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        speedParams.setMargins(0, 5, 0, 0);
        rootLayout.addView(speedText, speedParams);

        scrollView.addView(rootLayout);

        // 按钮布局
        buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(20, 15, 20, 10);
        buttonLayout.setVisibility(View.GONE);

        // setCancelable(false) stops back presses and outside taps from closing the dialog, so it
        // closes only through dismiss, which the complete, cancel and confirm paths call.
        dialog = new AlertDialog.Builder(activity)
                .setView(scrollView)
                .setCancelable(false)
                .create();

        dialog.show();
    }

    private ProgressBar createCustomProgressBar(Activity activity) {
        // Passing the horizontal style attribute gives a determinate bar instead of the default
        // spinner.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 lets the progress value be used directly as a percentage.
        bar.setMax(100);
        bar.setProgress(0);

        // The tint list setters exist only from API 21; older devices keep the theme's default bar
        // colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#008BE6")));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0E0E0")));
        }

        bar.setMinimumHeight(16);
        return bar;
    }

    /**
     * Posts the update instead of applying it directly, so it can be called from the download
     * thread. Example: updateProgress(42, "3/10 MB", "1.2 MB/s") sets the bar to 42, shows "42%",
     * and passes 42 and "3/10 MB 1.2 MB/s" to the listener.
     */
    public void updateProgress(final int progress, final String progressDetail, final String speed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    // ProgressBar clamps values outside 0 to 100, but percentText below shows the
                    // raw number, so 120 gives a full bar labelled "120%".
                    progressBar.setProgress(progress);
                }
                if (percentText != null) {
                    percentText.setText(progress + "%");
                }
                if (progressText != null) {
                    progressText.setText(progressDetail);
                }
                if (speedText != null) {
                    speedText.setText(speed);
                }
                if (listener != null) {
                    listener.onProgressChanged(progress, progressDetail + " " + speed);
                }
            }
        });
    }

    /**
     * Passes an empty speed, which clears speedText and leaves the message followed by a single
     * space in the detail given to the listener.
     */
    public void updateProgress(final int progress, final String message) {
        updateProgress(progress, message, "");
    }

    public void downloadComplete() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This call posts another runnable, so the 100% update runs only after
                // onDownloadComplete and dismiss in this runnable, and its onProgressChanged
                // callback comes last.
                updateProgress(100, "更新完成");
                if (listener != null) {
                    listener.onDownloadComplete();
                }
                dismiss();
            }
        });
    }

    public void downloadFailed(final String errorMsg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 只显示错误信息和已尝试次数，不显示额外的提示信息
                String displayMsg = "<font color='#FF0000'>" + errorMsg + "</font><br>" +
                        "已尝试 " + retryCount + " 次";
                // Shows errorMsg in red with the attempt count below it via HTML markup; the count
                // is retry clicks so far, so the first failure reads 0.
                progressText.setText(Html.fromHtml(displayMsg));

                // Clears the last speed so a stale rate is not shown next to the error.
                speedText.setText("");

                // buttonLayout is one reused view; removing it first (a no-op if unattached)
                // avoids the IllegalStateException addView throws for a view that already has a
                // parent when failures repeat, and removeAllViews drops the previous failure's
                // buttons.
                rootLayout.removeView(buttonLayout);
                buttonLayout.removeAllViews();

                // With MAX_RETRY 3, failures after 0, 1 or 2 retry clicks offer retry and cancel;
                // after the third retry click the next failure offers only confirm.
                if (retryCount < MAX_RETRY) {
                    // 继续下载按钮
                    Button retryBtn = createStyledButton("继续下载", Color.WHITE,
                            Color.parseColor("#008BE6"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Incremented before onRetry so the listener sees the new
                                    // count through getRetryCount.
                                    retryCount++;
                                    if (listener != null) {
                                        listener.onRetry();
                                    }
                                    // Hides the buttons while the retried download runs; the next
                                    // failure reattaches the layout.
                                    rootLayout.removeView(buttonLayout);
                                    buttonLayout.setVisibility(View.GONE);
                                }
                            });
                    // Button size is converted from dp, while the margins are raw pixels.
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(dpToPx(80), dpToPx(40));
                    btnParams.setMargins(8, 5, 8, 5);
                    retryBtn.setLayoutParams(btnParams);
                    buttonLayout.addView(retryBtn);

                    // 取消按钮
                    Button cancelBtn = createStyledButton("取消", Color.parseColor("#333333"),
                            Color.parseColor("#E0E0E0"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismisses before notifying, so the listener runs with the
                                    // dialog already closed and receives the original error text.
                                    dismiss();
                                    if (listener != null) {
                                        listener.onDownloadFailed(errorMsg);
                                    }
                                }
                            });
                    // Overrides the elevation of 2 set in createStyledButton, so cancel sits lower
                    // than the blue buttons on API 21 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cancelBtn.setElevation(1f);
                    }
                    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(dpToPx(80), dpToPx(40));
                    cancelParams.setMargins(8, 5, 8, 5);
                    cancelBtn.setLayoutParams(cancelParams);
                    buttonLayout.addView(cancelBtn);
                } else {
                    // 确定按钮
                    Button confirmBtn = createStyledButton("确定", Color.WHITE,
                            Color.parseColor("#008BE6"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same close-then-notify order as cancel, used once retries
                                    // are used up.
                                    dismiss();
                                    if (listener != null) {
                                        listener.onDownloadFailed(errorMsg);
                                    }
                                }
                            });
                    LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(dpToPx(80), dpToPx(40));
                    confirmParams.setMargins(8, 5, 8, 5);
                    confirmBtn.setLayoutParams(confirmParams);
                    buttonLayout.addView(confirmBtn);
                }

                buttonLayout.setVisibility(View.VISIBLE);

                // 按钮只添加一次
                LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Attached as the last child of rootLayout, so the buttons appear under the speed
                // text inside the scrolling area.
                rootLayout.addView(buttonLayout, btnLayoutParams);
            }
        });
    }

    /**
     * Takes its context from rootLayout, so initDialog must have run first; no styling is applied.
     */
    private Button createButton(String text, View.OnClickListener listener) {
        Button btn = new Button(rootLayout.getContext());
        btn.setText(text);
        btn.setOnClickListener(listener);
        return btn;
    }

    private Button createStyledButton(String text, int textColor, int bgColor, View.OnClickListener listener) {
        Button btn = new Button(rootLayout.getContext());
        btn.setText(text);
        btn.setTextColor(textColor);
        btn.setTextSize(12);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setPadding(0, 0, 0, 0);
        btn.setAllCaps(false);

        // Zeroing both the TextView and View minimums keeps the theme's button minimum size from
        // enlarging the 80 by 40 dp the caller sets.
        btn.setMinWidth(0);
        btn.setMinHeight(0);
        btn.setMinimumWidth(0);
        btn.setMinimumHeight(0);

        btn.setOnClickListener(listener);

        // Replaces the theme background with a solid rounded rectangle; the radius 18 is in
        // pixels.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(bgColor);
        drawable.setCornerRadius(18);
        btn.setBackground(drawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.setElevation(2f);
        }

        return btn;
    }

    /**
     * Truncates toward zero; for example, at density 2.75, 80 dp gives 220 px and 40 dp gives 110
     * px.
     */
    private int dpToPx(int dp) {
        float density = rootLayout.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Applies to all later callbacks, including those in runnables already posted but not yet run;
     * null turns callbacks off.
     */
    public void setListener(DownloadProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Number of retry clicks so far, the same value shown in the failure message.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the live bar, so any change to it must be made on the main thread.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Repeated calls, or calls after the dialog has closed, do nothing because of the isShowing
     * check.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
