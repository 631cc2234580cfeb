/*
 * Opens the home screen through HomeTestBase with native graphics, so drawing produces real
 * pixels. It then saves a full-quality PNG of the whole window, writes every visible non-empty
 * TextView's text in depth-first order, one per line, to a text file, and prints that text. The
 * target directory must already exist, because FileOutputStream and FileWriter do not create it.
 */
package com.ralbevan.vn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.home.HomeTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

/**
 * The README's start command: launches the app from SplashActivity with the stub server up, lets
 * it reach MainActivity and writes target/home.png and target/home.txt (the visible text).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends HomeTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = startHome();
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, so the picture covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream(new File("target/home.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        FileWriter writer = new FileWriter(new File("target/home.txt"));
        writer.write(text.toString());
        writer.close();
        System.out.println(text);
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextViews too, so typed text and button labels are collected as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
