/*
 * Checks the download dialog under Robolectric: it shows as soon as it is built, progress sent
 * from another thread lands in its views once the main looper runs, and a failure offers retry and
 * cancel three times before only a confirm button is left. The static helpers locate views by
 * position under the progress bar's parent and are shared with the downloader tests, so they fix
 * the layout order title, bar, percent, detail, speed, button row.
 */
package com.fenterio.chcp.main.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressDialogTest {

    private final Events events = new Events();
    private DownloadProgressDialog dialog;

    @Before
    public void open() {
        // Building the dialog already shows it; no show call follows.
        dialog = new DownloadProgressDialog(Robolectric.buildActivity(Activity.class).setup().get(), events);
    }

    @Test
    public void showsProgressFromAnyThreadAndClosesOnComplete() throws Exception {
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        // The update runs on a worker thread; join and then idle make sure anything it posted to
        // the main looper has run before the views are read.
        Thread worker = new Thread(() -> dialog.updateProgress(42, "正在下载  42 B / 100 B", "21 B/s"));
        worker.start();
        worker.join();
        idle();

        assertEquals(42, dialog.getProgressBar().getProgress());
        // Index 0 of texts() is the title, so items 1 to 3 are the percent label built from 42,
        // the detail and the speed.
        assertEquals(Arrays.asList("42%", "正在下载  42 B / 100 B", "21 B/s"), texts().subList(1, 4));
        // The listener gets a single call whose message is the detail and the speed joined by a
        // space.
        assertEquals(Arrays.asList("progress 42 正在下载  42 B / 100 B 21 B/s"), events.lines);

        dialog.downloadComplete();
        idle();
        assertEquals("complete", events.lines.get(1));
        assertFalse(shown.isShowing());
    }

    @Test
    public void offersThreeRetriesThenOnlyConfirm() {
        // The count in the detail text starts at 0; each click on the first button raises
        // getRetryCount by one and hides the button row until the next failure.
        for (int tries = 0; tries < 3; tries++) {
            dialog.downloadFailed("网络错误");
            idle();
            assertEquals("网络错误\n已尝试 " + tries + " 次", texts().get(2));
            assertEquals(Arrays.asList("继续下载", "取消"), buttonTexts());
            buttons().get(0).performClick();
            assertEquals(tries + 1, dialog.getRetryCount());
            assertTrue(buttons().isEmpty());
        }
        // After three retries the fourth failure leaves one button, which closes the dialog and
        // reports the failure message once.
        dialog.downloadFailed("网络错误");
        idle();
        assertEquals(Arrays.asList("确定"), buttonTexts());

        buttons().get(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("retry", "retry", "retry", "failed 网络错误"), events.lines);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's content: title, bar, percent, detail, speed and, after a failure, the button row. */
    static ViewGroup content() {
        // Relies on the dialog having one progress bar; its parent is the content view.
        return (ViewGroup) bar(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getParent();
    }

    private static ProgressBar bar(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        // Depth-first search returning the first ProgressBar; a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar bar = bar(((ViewGroup) view).getChildAt(i));
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    /** The texts of the latest dialog's content, from the title down, leaving out the buttons. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        ViewGroup content = content();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) content.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** The buttons shown on the latest dialog; none while it has no dialog. */
    static List<Button> buttons() {
        List<Button> buttons = new ArrayList<>();
        // The button row is the sixth child of the content; a hidden row counts as no buttons.
        ViewGroup row = ShadowDialog.getLatestDialog() == null ? null : (ViewGroup) content().getChildAt(5);
        for (int i = 0; row != null && row.getVisibility() == View.VISIBLE && i < row.getChildCount(); i++) {
            buttons.add((Button) row.getChildAt(i));
        }
        return buttons;
    }

    static List<String> buttonTexts() {
        List<String> texts = new ArrayList<>();
        for (Button button : buttons()) {
            texts.add(button.getText().toString());
        }
        return texts;
    }
}
