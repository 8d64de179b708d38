package com.zaltafen.pmx_client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.stubserver.PmxServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the server stand-in and the app from its launcher intent, with Robolectric as
 * the Android host, until MainActivity shows the kiosk; then prints the texts on screen and saves
 * a screenshot of the kiosk. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    public static void main(String[] args)
    {
        // Turns the JUnit result into the exit status, 0 on success and 1 on failure, so the start
        // command can report it.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        // The server runs before the app boots so the first requests get an answer.
        PmxServer server = PmxServer.start();
        try
        {
            Host.boot();
            Host.startFromLauncher();
            Host.runUntil(() -> Host.find(MainActivity.class) != null, 30000);
            // lets the kiosk load its profile, topics, covers and images
            Host.run(8000);
            System.out.println("On screen: " + Host.current().getClass().getSimpleName());
            MainActivity kiosk = Host.find(MainActivity.class);
            View screen = kiosk.getWindow().getDecorView();
            System.out.println("Kiosk texts:");
            printTexts(screen);
            // Absolute, so the printed path points to the file from any working directory.
            File file = new File("target/start-kiosk.png").getAbsoluteFile();
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing gives real pixels only because of the native graphics mode on the class.
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file))
            {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally
        {
            // Stopped in finally so the server also shuts down when a step throws.
            server.stop();
        }
    }

    private static void printTexts(View view)
    {
        // Views that are not visible, and everything inside them, print nothing.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
