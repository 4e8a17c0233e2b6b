/*
 * Lets the user pick one of several bundled font sets and a system font scale, previews each set
 * on its own radio button, then applies the choice on a rooted device. onCreate adds one radio
 * button per "tf-" asset folder, renders each in that folder's DroidSans.ttf, and re-checks the
 * last applied pick from the "fontchooser" preferences. The set button writes the scale to
 * Settings and, through reflection, to the activity manager's configuration. It then has
 * copyAssets stage the chosen folder's files in the app's files directory, and a su shell copies
 * them over the system fonts. The fields originScale, originSize and newScale are shared by
 * onCreate, the seek bar listener and the set button.
 */
package com.dalnenor.fontchooser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class MainActivity extends Activity {

    /**
     * Preferences file "fontchooser" holding "whitch", the 1-based number of the last applied font
     * set; it is opened in onCreate before the set button can use it.
     */
    private SharedPreferences mShared;
    RadioGroup rg;
    TextView scaleLabel;
    /**
     * Created on the thread that runs onCreate, so copyAssets can post its failure toast to that
     * thread.
     */
    private Handler handler = new Handler();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Asks a su shell to grant this package CHANGE_CONFIGURATION, once plainly and once
        // through busybox; that is the permission the reflective configuration update in the set
        // button relies on. Only errors in starting or writing to the shell are caught; the
        // shell's own output is never read.
        try {
            DataOutputStream outStream = new DataOutputStream((Runtime
                    .getRuntime().exec("su")).getOutputStream());
            outStream
                    .writeBytes("pm grant com.dalnenor.fontchooser android.permission.CHANGE_CONFIGURATION\n");
            outStream
                    .writeBytes("busybox pm grant com.dalnenor.fontchooser android.permission.CHANGE_CONFIGURATION\n");
            outStream.writeBytes("exit\n");
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Current system font scale, 1.0 when unset; newScale starts equal to it, so the previews
        // open at their unchanged size.
        originScale = Settings.System.getFloat(getContentResolver(),
                Settings.System.FONT_SCALE, 1.0f);
        newScale = originScale;
        rg = (RadioGroup) findViewById(R.id.radio);

        // The layout's own radio button is the first entry, standing for folder tf-01, and also
        // supplies the layout params for every added button.
        RadioButton sampleRB = (RadioButton) findViewById(R.id.sampleRG);
        RadioGroup.LayoutParams sampleLP = (RadioGroup.LayoutParams) sampleRB
                .getLayoutParams();

        sampleRB.setLayoutParams(sampleLP);

        AssetManager am = getAssets();
        String assetStr = null;
        // Adds a button for each root asset named "tf-" plus anything, except tf-01, which the
        // layout button already covers; for example, folders tf-01, tf-02 and tf-03 give three
        // children in all.
        try {
            String[] filesList = am.list("");
            for (int i = 0; i < filesList.length; i++) {
                assetStr = filesList[i];
                if (assetStr.startsWith("tf-")
                        && !assetStr.startsWith("tf-01")) {
                    RadioButton newRB = new RadioButton(MainActivity.this);
                    newRB.setLayoutParams(sampleLP);
                    newRB.setText(getString(R.string.try_string));
                    rg.addView(newRB);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Children are matched to folders by position, not by the listed names: child i uses "tf-"
        // plus the two-digit number i+1, so child 0 reads tf-01/DroidSans.ttf and child 11 reads
        // tf-12/DroidSans.ttf.
        for (int i = 0; i < rg.getChildCount(); i++) {
            int assetNum = i + 1;
            String assetNumStr = assetNum + "";
            if (assetNum < 10) {
                assetNumStr = "0" + assetNum;
            }
            Typeface tf = Typeface.createFromAsset(getAssets(), "tf-" + assetNumStr
                    + "/" + "DroidSans.ttf");
            RadioButton tv = (RadioButton) rg.getChildAt(i);
            tv.setTextAppearance(getBaseContext(),
                    android.R.style.TextAppearance_Medium);
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(tf);
            // originSize is taken once, from the first child after the Medium appearance is
            // applied, in pixels that already include the system scale.
            if (originSize == 0)
                originSize = tv.getTextSize();
            // Dividing by originScale removes the system scale and multiplying by newScale applies
            // the preview scale; for example, 30px at scale 1.5 with newScale 1.0 gives 20px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, originSize / originScale
                    * newScale);
        }
        mShared = getSharedPreferences("fontchooser", Context.MODE_PRIVATE);
        // "whitch" is 1-based, so the default of 1 checks child 0.
        int whitch = mShared.getInt("whitch", 1);
        RadioButton tv = (RadioButton) rg.getChildAt(whitch - 1);
        tv.setChecked(true);

        Button btn1 = (Button) findViewById(R.id.button1);
        btn1.setOnClickListener(buttonClickListener());

        Button btn2 = (Button) findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    DataOutputStream outStream = new DataOutputStream(
                            (Runtime.getRuntime().exec("su")).getOutputStream());
                    // Asks for a reboot both plain and through busybox so the installed font files
                    // are loaded.
                    outStream.writeBytes("reboot\n");
                    outStream.writeBytes("busybox reboot\n");
                    outStream.writeBytes("exit\n");
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        Button btn3 = (Button) findViewById(R.id.button3);
        // Finishing alone would leave the process alive, so it is also killed.
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        scaleLabel = (TextView) findViewById(R.id.scaleLabel);
        // Shows the scale as a whole percentage, e.g. 1.5 becomes "150%".
        scaleLabel.setText( (int) (originScale * 100) + "%");
        SeekBar seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
        // The bar counts from 50%, so progress is the percentage minus 50; a scale of 1.0 gives
        // progress 50.
        seekBar1.setProgress( (int) (originScale * 100) - 50);
        seekBar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            // Starts at the initial percentage, so releasing the bar without moving it keeps the
            // current scale.
            int curProgress = seekBar1.getProgress() + 50;
        	@Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every move, but the buttons are resized only on release.
                curProgress = progress + 50;
                scaleLabel.setText(curProgress + "%");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, progress 70 gives 120 and a newScale of 1.2. Only the previews
                // change here; the system gets the value when the set button is pressed.
                newScale = (float) curProgress / 100;
                for (int i = 0; i < rg.getChildCount(); i++) {
                	RadioButton tv = (RadioButton) rg.getChildAt(i);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, originSize / originScale
                            * newScale);
                }
            }
        });
    }

    /**
     * originScale is the system scale at startup, originSize the base pixel size of the first
     * preview, and newScale the scale chosen on the seek bar.
     */
    float originScale = 0f;
    float originSize = 0f;
    float newScale = 0f;

    /**
     * Listener for the set button: it applies the scale first, then installs the font set of the
     * checked button.
     */
    private View.OnClickListener buttonClickListener() {
        return new View.OnClickListener() {

            public void onClick(View arg0) {
                // Stores the scale in system settings; the reflective calls below also push it
                // into the live configuration.
                Settings.System.putFloat(getContentResolver(),
                        Settings.System.FONT_SCALE, newScale);

                try {
                    // Calls ActivityManagerNative.getDefault() through reflection, reads its
                    // Configuration, sets fontScale and hands it to updatePersistentConfiguration.
                    // Any failure, such as a missing class or a refused permission, is only logged
                    // under "TAG2", and the font step still runs.
                    Class ActivityManagerNative = Class
                            .forName("android.app.ActivityManagerNative");
                    Class IActivityManager = Class
                            .forName("android.app.IActivityManager");
                    Method getDefault = ActivityManagerNative.getMethod(
                            "getDefault", new Class[] {});
                    Object am = IActivityManager.cast(getDefault.invoke(
                            ActivityManagerNative, new Object[] {}));
                    Method getConfiguration = am.getClass().getMethod(
                            "getConfiguration", new Class[] {});
                    Configuration config = (Configuration) getConfiguration
                            .invoke(am, new Object[] {});
                    config.fontScale = newScale;
                    Class[] args = { Configuration.class };
                    Method updateConfiguration = am.getClass().getMethod(
                            "updatePersistentConfiguration", args);
                    updateConfiguration.invoke(am, new Object[] { config });
                } catch (Exception e1) {
                    Log.d("TAG2", "err: " + e1);
                }

                int selectedId = rg.getCheckedRadioButtonId();

                // With no button checked, only the scale is applied.
                if (selectedId != RadioGroup.NO_ID) {

                    RadioButton radioButton = (RadioButton) rg
                            .findViewById(selectedId);
                    // The folder number is the button's position plus one, the same mapping
                    // onCreate used to load the previews.
                    int assetNum = rg.indexOfChild(radioButton) + 1;
                    // The root step runs and the choice is saved only when copyAssets returns
                    // true.
                    if (copyAssets(assetNum)) {
                        File stagingDir = getFilesDir();
                        try {
                            // One su session remounts /system writable, then copies both staged
                            // files over their DroidSans names and also over Roboto-Bold and
                            // Roboto-Regular, setting each to mode 644. Last, it deletes the
                            // staged copies. Each command is sent plainly and again through
                            // busybox, so whichever toolset is present can carry it out.
                            DataOutputStream outStream = new DataOutputStream(
                                    (Runtime.getRuntime().exec("su"))
                                            .getOutputStream());
                            outStream.writeBytes("mount -o remount,rw /system"
                                    + "\n");
                            outStream.writeBytes("cp " + stagingDir
                                    + "/DroidSans-Bold.ttf /system/fonts/DroidSans-Bold.ttf"
                                    + "\n");
                            outStream.writeBytes("busybox cp" + " "
                                    + stagingDir
                                    + "/DroidSans-Bold.ttf"
                                    + " /system/fonts/DroidSans-Bold.ttf" + "\n");
                            outStream
                                    .writeBytes("chmod 644 /system/fonts/DroidSans-Bold.ttf"
                                            + "\n");
                            outStream
                                    .writeBytes("busybox chmod 644 /system/fonts/DroidSans-Bold.ttf"
                                            + "\n");

                            outStream.writeBytes("cp" + " "
                                    + stagingDir
                                    + "/DroidSans.ttf"
                                    + " /system/fonts/DroidSans.ttf" + "\n");
                            outStream.writeBytes("busybox cp" + " "
                                    + stagingDir
                                    + "/DroidSans.ttf"
                                    + " /system/fonts/DroidSans.ttf" + "\n");
                            outStream
                                    .writeBytes("chmod 644 /system/fonts/DroidSans.ttf"
                                            + "\n");
                            outStream
                                    .writeBytes("busybox chmod 644 /system/fonts/DroidSans.ttf"
                                            + "\n");

                            outStream.writeBytes("cp" + " "
                                    + stagingDir
                                    + "/DroidSans-Bold.ttf"
                                    + " /system/fonts/Roboto-Bold.ttf" + "\n");
                            outStream.writeBytes("busybox cp" + " "
                                    + stagingDir
                                    + "/DroidSans-Bold.ttf"
                                    + " /system/fonts/Roboto-Bold.ttf" + "\n");
                            outStream
                                    .writeBytes("chmod 644 /system/fonts/Roboto-Bold.ttf"
                                            + "\n");
                            outStream
                                    .writeBytes("busybox chmod 644 /system/fonts/Roboto-Bold.ttf"
                                            + "\n");

                            outStream.writeBytes("cp" + " "
                                    + stagingDir
                                    + "/DroidSans.ttf"
                                    + " /system/fonts/Roboto-Regular.ttf" + "\n");
                            outStream.writeBytes("busybox cp" + " "
                                    + stagingDir
                                    + "/DroidSans.ttf"
                                    + " /system/fonts/Roboto-Regular.ttf" + "\n");
                            outStream
                                    .writeBytes("chmod 644 /system/fonts/Roboto-Regular.ttf"
                                            + "\n");
                            outStream
                                    .writeBytes("busybox chmod 644 /system/fonts/Roboto-Regular.ttf"
                                            + "\n");

                            outStream.writeBytes("rm" + " "
                                    + stagingDir + "/DroidSans-Bold.ttf"
                                    + "\n");
                            outStream.writeBytes("busybox rm" + " "
                                    + stagingDir + "/DroidSans-Bold.ttf"
                                    + "\n");
                            outStream.writeBytes("rm" + " "
                                    + stagingDir + "/DroidSans.ttf"
                                    + "\n");
                            outStream.writeBytes("busybox rm" + " "
                                    + stagingDir + "/DroidSans.ttf"
                                    + "\n");
                            // Announces completion with the com.dalnenor.fontchooser.done
                            // broadcast action.
                            outStream.writeBytes("am broadcast -a com.dalnenor.fontchooser.done\n");
                            outStream.writeBytes("exit\n");
                            // The commands only need to be written before the shell's input is
                            // closed; their results are not awaited, so the preference below is
                            // saved even if a command fails inside the shell.
                            outStream.flush();
                            outStream.close();
                        } catch (IOException e) {
                            // Reached only when su cannot be started or written to; the app is
                            // closed and its process killed, so the choice is not saved.
                            e.printStackTrace();
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        // Saved 1-based, so onCreate can check the same button on the next launch.
                        Editor editor = mShared.edit();
                        editor.putInt("whitch", assetNum);
                        editor.commit();
                    }
                }

            }
        };
    }

    /**
     * Copies every file of folder "tf-" plus the number, padded to two digits below 10 (3 gives
     * tf-03, 12 gives tf-12), into getFilesDir under its bare name, overwriting earlier copies. It
     * returns false at the first file that fails to open or copy, after posting a toast; files
     * copied before that stay. The shell step expects DroidSans.ttf and DroidSans-Bold.ttf to be
     * among them.
     */
    private boolean copyAssets(int assetNum) {
        String assetStr = "tf-" + assetNum;
        if (assetNum < 10) {
            assetStr = "tf-0" + assetNum;
        }
        AssetManager assetManager = MainActivity.this.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(assetStr);
        } catch (IOException e) {
        }
        InputStream in = null;
        OutputStream out = null;
        for (String filename : files) {
            try {
                String filePath = assetStr + "/" + filename;
                in = assetManager.open(filePath);
                File outFile = new File(getFilesDir(), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (IOException e) {
                // The toast is posted through handler, so it is shown on the thread that created
                // the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this,
                                getResources().getString(R.string.msg_nosdcard),
                                Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; writing only the count actually read keeps
     * the last, partial chunk exact. Neither stream is closed here, so the caller must close both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
