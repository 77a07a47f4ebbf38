/*
 * Launches whatever activity the manifest marks as launcher, lets startup work settle, then prints
 * every visible text and writes the screen, with any showing dialogs drawn over it, to a PNG.
 * Network pieces are pointed at a local server and loopback before launch, so startup requests and
 * broadcasts stay on this host. The dialogs are taken from Robolectric's record of shown dialogs
 * and painted in order on the same canvas.
 */
package com.syritec.kuaichuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbedor.transfer.HotspotTransferActivity;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start command (README): boots the manifest's launcher activity on the host and shows what
 * the first screen shows. Not a test; run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Starts a local server and makes it the HTTP base URL, so startup requests get answers
        // without leaving the machine.
        OkHttpUtils.setBaseUrl(StandInServer.start());
        NetThreadHelper.setBroadcastAddress("127.0.0.1");
        NetThreadHelper.setBindAddress("127.0.0.1");
        HotspotTransferActivity.setHotspotAddresses("127.0.0.1", "127.0.0.1");
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so this keeps working if a different activity
        // becomes the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Twenty rounds of idling with 50 ms sleeps, about one second, give background threads
        // time to post results back to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getName());
        printTexts(screen);
        // Native graphics mode makes the view actually render into this bitmap; the decor view's
        // measured size sets the image size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                printTexts(window);
                // Each showing dialog first dims everything drawn so far with a translucent black
                // wash, as the system does behind a dialog.
                canvas.drawColor(0x99000000);
                canvas.save();
                // Centres the dialog window: one 200 px narrower than the screen is shifted 100 px
                // right.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                        (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, which for a Maven run is the module
        // folder.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Hidden views end the walk for their whole subtree, so only what is on screen is printed.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses also match, so their labels print as well; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
