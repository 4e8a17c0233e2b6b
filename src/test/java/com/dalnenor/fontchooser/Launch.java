/*
 * Opens MainActivity under Robolectric and prints one line for each radio row, then the scale
 * label and the three button captions, then draws the window into a bitmap and writes it as a PNG.
 * The radio rows are read in child order, and that order also sets the printed folder label.
 */
package com.dalnenor.fontchooser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts MainActivity as a device would. Prints what the screen shows, one
 * line a view, and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through creation and layout, so the decor view has a nonzero
        // size by the time it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup rg = (RadioGroup) activity.findViewById(R.id.radio);
        for (int i = 0; i < rg.getChildCount(); i++) {
            RadioButton row = (RadioButton) rg.getChildAt(i);
            // The label is built from the index, not read from the row: row 0 prints tf-01 and row
            // 1 prints tf-02.
            System.out.println((row.isChecked() ? "(*) " : "( ) ") + row.getText()
                    + "  [font tf-0" + (i + 1) + "]");
        }
        System.out.println("scale: " + ((TextView) activity.findViewById(R.id.scaleLabel)).getText());
        for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3 }) {
            System.out.println("[ " + ((TextView) activity.findViewById(id)).getText() + " ]");
        }

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException on a zero width or height, so this relies
        // on the decor view having been laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist or this
        // throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }
}
