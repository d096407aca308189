/*
 * Launch screen that checks for updates and then hands off to the game activity. onCreate loads
 * launcher resources into resourceLoader and resourceContext and starts an Updater with this
 * activity as its UpdateCallback; onUpdateReady then inflates the "activity_main" layout, binds
 * its views by tag, styles them from resourceLoader and creates a JamLauncher wired to
 * SetupCallback and SetupErrorCallback. Status text reaches the screen through showTip,
 * showMessage and setVersionText, which skip updates once the activity is finishing or destroyed.
 * launchGame ends the flow by starting the APPID-based game action or by exiting the process.
 */
package com.elvorix.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvorix.AppContext;
import com.elvorix.report.EventReporter;
import com.elvorix.resources.ResourceHelper;
import com.elvorix.util.AppUtil;
import com.elvorix.util.DialogListener;
import com.elvorix.util.FileUtil;
import com.elvorix.util.Log2;
import com.elvorix.util.MetaDataReader;
import com.elvorix.util.ScreenUtil;
import com.elvorix.util.UpdateCallback;
import com.elvorix.util.Updater;
import com.elvorix.util.resources.ResourceContext;

import java.io.IOException;
import java.io.StringWriter;

public class JamLaunchActivity extends Activity implements UpdateCallback {
    /**
     * Set in onCreate before the Updater starts; every launcher string and drawable lookup in this
     * class goes through it.
     */
    ResourceHelper resourceLoader;
    /**
     * Views found by tag in the inflated layout; each stays null when its tag is absent, which is
     * why the setters below check for null.
     */
    TextView oldVersionLabel;
    TextView newVersionLabel;
    TextView littleTipsLabel;
    TextView speedLabel;
    TextView percentLabel;
    GameProgressBar progressBar;
    private Updater updater;
    /**
     * Created only in the UI stage (onUpdateReady, initLauncher or startLoader); permission
     * results are forwarded to it.
     */
    private JamLauncher loader;
    private ResourceContext resourceContext;
    TextView tipLabel;
    private AnimationDrawable loadingAnimation;
    private boolean gameLaunched;
    /**
     * Both formats stay "%s" until the layout is built, then take the TIP_SPEED and TIP_PERCENT
     * strings.
     */
    String speedTipFormat = "%s";
    String percentTipFormat = "%s";
    long startTime = 0;
    private View rootView = null;
    private boolean activityStarted = false;
    /**
     * Set just before launchGame starts the game activity.
     */
    boolean gameStarting = false;
    /**
     * Lines of the game_tips.txt asset, split on "\n"; set back to null when the game activity
     * starts.
     */
    String gameTips[] = null;

    /**
     * Returns null when no drawable of that name exists in the app package (id 0), when decoding
     * yields no bitmap, or when decoding throws; the two screen dimensions from ScreenUtil are
     * passed as the decode target size.
     */
    public static BitmapDrawable loadDrawable(Activity activity, String resName) {
        BitmapDrawable bitmapDrawable = null;
        try {
            int resId = activity.getResources().getIdentifier(resName, "drawable", activity.getApplication().getPackageName());
            if (resId != 0) {
                final int[] screenSize = ScreenUtil.getScreenSize(activity);
                Bitmap bmp = ResourceHelper.decodeSampledBitmap(activity.getResources(), resId, screenSize[0], screenSize[1]);
                if (bmp != null) {
                    bitmapDrawable = new BitmapDrawable(activity.getResources(), bmp);
                }
            }
        } catch (OutOfMemoryError e) {
            Log2.error(e.toString());
        } catch (Exception e) {
            Log2.trace(e);
            Log2.error(e.toString());
        }
        return bitmapDrawable;
    }

    private BitmapDrawable loadDrawable(String resName) {
        return loadDrawable(this, resName);
    }

    private void clearProgress(final int success) {
    }

    /**
     * Maps tip codes 1 to 10 to resource keys; any other code keeps the empty format, so
     * String.format returns an empty string and the label is cleared. The args fill the
     * placeholders of the chosen string.
     */
    void showTip(final int resId, Object... args) {
        String tpFormat = "";
        switch (resId) {
            case 1: {
                tpFormat = resourceLoader.getString("TIP_LOAD_LOCAL_CFG");
                break;
            }
            case 2: {
                tpFormat = resourceLoader.getString("TIP_DL_VERS");
                break;
            }
            case 3: {
                tpFormat = resourceLoader.getString("TIP_CMP_VERS");
                break;
            }
            case 4: {
                tpFormat = resourceLoader.getString("TIP_DL_LVL");
                break;
            }
            case 5: {
                tpFormat = resourceLoader.getString("TIP_DIFF_LVL");
                break;
            }
            case 6: {
                tpFormat = resourceLoader.getString("TIP_DL_PATCH");
                break;
            }
            case 7: {
                tpFormat = resourceLoader.getString("TIP_APPLY_PATCH");
                break;
            }
            case 8: {
                tpFormat = resourceLoader.getString("TIP_GAMEING");
                break;
            }
            case 9: {
                tpFormat = resourceLoader.getString("TIP_INIT_LAUNCHER");
                break;
            }
            case 10: {
                tpFormat = resourceLoader.getString("TIP_PATCH_AT");
                break;
            }
        }

        String tip = String.format(tpFormat, args);
        Log2.info(tip);
        // isDestroyed only exists from API 17 (JELLY_BEAN_MR1), so older devices check isFinishing
        // alone; either way the label is left untouched on a dying activity.
        if (!this.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !this.isDestroyed())) {
            if (tipLabel != null) {
                tipLabel.setText(tip);
            }
        }
    }

    /**
     * Depth-first log of the view tree: children are logged before their parent, and each level
     * adds " >> " to the indent, so a direct child of the root prints with indent + " >> ".
     */
    private void dumpViewTree(View view, String indent) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, s = vg.getChildCount(); i < s; i++) {
                dumpViewTree(vg.getChildAt(i), indent + " >> ");
            }
        }
        Log2.info(indent + " view:" + view.toString() + " tag:" + (view.getTag() == null ? "null" : view.getTag().toString()));
    }

    /**
     * Swaps in the launcher's own drawables for views found by tag; when a tag is absent or the
     * lookup returns null, the layout's original drawable stays.
     */
    private void applyBackgrounds() {
        if (littleTipsLabel != null) {
            Drawable d = resourceLoader.getDrawable("bottom_tips");
            if (d != null) {
                littleTipsLabel.setBackground(d);
            }
        }

        ImageView iv = (ImageView) rootView.findViewWithTag("img_progress_bar_left");
        if (iv != null) {
            Drawable d = resourceLoader.getDrawable("progress_bar_left");
            if (d != null) {
                iv.setImageDrawable(d);
            }
        }

        iv = (ImageView) rootView.findViewWithTag("img_progress_bar_right");
        if (iv != null) {
            Drawable d = resourceLoader.getDrawable("progress_bar_right");
            if (d != null) {
                iv.setImageDrawable(d);
            }
        }

        if (progressBar != null) {
            Drawable d = resourceLoader.getDrawable("progress_bar");
            if (d != null) {
                progressBar.setImageDrawable(d);
            }
        }

        View v = rootView.findViewWithTag("v_bottom_line");
        if (v != null) {
            Drawable d = resourceLoader.getDrawable("bottom_line");
            if (d != null) {
                v.setBackground(d);
            }
        }

        v = rootView.findViewWithTag("v_loading_frame");
        if (v != null) {
            Drawable d = resourceLoader.getDrawable("loading_frame");
            if (d != null) {
                v.setBackground(d);
            }

            // The frame's background, whether replaced or from the layout, is cast to
            // AnimationDrawable, so it must be an animation or absent; the animation started here
            // is stopped in onStop.
            loadingAnimation = (AnimationDrawable) v.getBackground();
            if (loadingAnimation != null) {
                loadingAnimation.start();
            }
        }

        v = rootView.findViewWithTag("v_content_bg");
        if (v != null) {
            Drawable d = resourceLoader.getDrawable("content_bg");
            if (d != null) {
                v.setBackground(d);
            }
        }
    }

    /**
     * Shows literal text, unlike showTip which formats a resource string; guarded by the same
     * lifecycle check.
     */
    private void showMessage(String message) {
        Log2.info(message);
        if (!this.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !this.isDestroyed())) {
            if (tipLabel != null) {
                tipLabel.setText(message);
            }
        }
    }

    /**
     * 0 means success: start the game and close this screen. Any other value finishes the activity
     * and then calls System.exit(0), ending the whole process.
     */
    void launchGame(int result) {
        if (result == 0) {
            gameStarting = true;
            Log2.info("calc Device is emulator ? " + AppContext.emulatorInfo);
            Log2.info("start game activity with action:" + this.getPackageName());
            EventReporter.report(1050, "");
            // The action is "com.android.main." followed by the APPID meta-data value, and
            // setPackage limits the match to activities of this app.
            String action = "com.android.main." + MetaDataReader.getMetaData(this.getApplicationContext(), "APPID");
            Intent intent = new Intent(action);
            intent.setPackage(this.getPackageName());
            gameTips = null;
            startActivity(intent);
            // 不显示切换动画
            overridePendingTransition(0, 0);
            // Finishing removes the launcher from the back stack, so pressing back in the game
            // does not return here.
            this.finish();
        } else {
            Log2.error("Launch game failed !!!");
            this.finish();
            System.exit(0);
        }
    }

    /**
     * Must run after onCreate has set resourceLoader and resourceContext. Builds the screen from
     * the "activity_main" layout, whose root is cast to RelativeLayout, and binds each view by its
     * tag.
     */
    private void initLauncherUi() {
        rootView = resourceLoader.inflateLayout(resourceContext, "activity_main");
        setContentView(rootView);
        progressBar = ((GameProgressBar) rootView.findViewWithTag("my_progress"));
        newVersionLabel = (TextView) rootView.findViewWithTag("new_version_code");
        oldVersionLabel = (TextView) rootView.findViewWithTag("old_version_code");
        tipLabel = (TextView) rootView.findViewWithTag("lbl_main_tips");
        littleTipsLabel = (TextView) rootView.findViewWithTag("lbl_little_tips");
        speedLabel = (TextView) rootView.findViewWithTag("lbl_speed");
        percentLabel = (TextView) rootView.findViewWithTag("lbl_percent_tip");

        // A null result here leaves the image empty, with no margin.
        BitmapDrawable loadingBmp = loadDrawable("loading");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootView.setForegroundGravity(Gravity.CENTER);
        }
        // Image view for the loading picture, inserted at child index 0 so it is drawn beneath
        // every view from the layout.
        ResizableImageView resizableImageView = new ResizableImageView(this);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        ((RelativeLayout) rootView).addView(resizableImageView, 0, lp);
        resizableImageView.setBackgroundColor(Color.parseColor("#36c3e5"));
        resizableImageView.setScaleType(ImageView.ScaleType.CENTER);
        resizableImageView.setAdjustViewBounds(true);
        resizableImageView.setImageDrawable(loadingBmp);
        int[] size = new int[2];
        ScreenUtil.fillScreenSize(resourceContext, size);

        // Centers the picture along the long side: scaled to the short side it is ceil(small *
        // width / height) long, and half the leftover becomes the left margin. Example: a
        // 1920x1080 screen and a 1000x1000 picture give resizeRatio 1080, offset 840, margin 420;
        // a 1280x720 picture gives 1920, so margin 0; a picture wider than the screen gives a
        // negative margin.
        int small = size[0] > size[1] ? size[1] : size[0];
        int big = size[0] > size[1] ? size[0] : size[1];
        double resizeRatio = loadingBmp == null ? big : Math.ceil(small * (float) loadingBmp.getIntrinsicWidth() / loadingBmp.getIntrinsicHeight());
        double offset = big - (int) resizeRatio;
        int margin = (int) Math.ceil(offset * 0.5);

        ViewGroup.MarginLayoutParams liveImagelp = new ViewGroup.MarginLayoutParams(resizableImageView.getLayoutParams());
        liveImagelp.setMargins(margin, 0, liveImagelp.width + margin, liveImagelp.height);
        resizableImageView.setLayoutParams(new RelativeLayout.LayoutParams(liveImagelp));
        Log2.info("init dynamic Launcher UI success");

        // Same drawable replacement as applyBackgrounds, including the AnimationDrawable cast of
        // the loading frame.
        if (littleTipsLabel != null) {
            Drawable d = resourceLoader.getDrawable("bottom_tips");
            if (d != null) {
                littleTipsLabel.setBackground(d);
            }
        }
        ImageView iv = (ImageView) rootView.findViewWithTag("img_progress_bar_left");
        if (iv != null) {
            Drawable d = resourceLoader.getDrawable("progress_bar_left");
            if (d != null) {
                iv.setImageDrawable(d);
            }
        }

        iv = (ImageView) rootView.findViewWithTag("img_progress_bar_right");
        if (iv != null) {
            Drawable d = resourceLoader.getDrawable("progress_bar_right");
            if (d != null) {
                iv.setImageDrawable(d);
            }
        }

        if (progressBar != null) {
            Drawable d = resourceLoader.getDrawable("progress_bar");
            if (d != null) {
                progressBar.setImageDrawable(d);
            }
        }

        View v = rootView.findViewWithTag("v_bottom_line");
        if (v != null) {
            Drawable d = resourceLoader.getDrawable("bottom_line");
            if (d != null) {
                v.setBackground(d);
            }
        }

        v = rootView.findViewWithTag("v_loading_frame");
        if (v != null) {
            Drawable d = resourceLoader.getDrawable("loading_frame");
            if (d != null) {
                v.setBackground(d);
            }

            loadingAnimation = (AnimationDrawable) v.getBackground();
            if (loadingAnimation != null) {
                loadingAnimation.start();
            }
        }

        v = rootView.findViewWithTag("v_content_bg");
        if (v != null) {
            Drawable d = resourceLoader.getDrawable("content_bg");
            if (d != null) {
                v.setBackground(d);
            }
        }
        Log2.info("init static Launcher UI success");
        percentTipFormat = resourceLoader.getString("TIP_PERCENT");
        speedTipFormat = resourceLoader.getString("TIP_SPEED");

        // If the asset cannot be read, the stack trace is printed and gameTips keeps its previous
        // value.
        try {
            StringWriter stringWriter = new StringWriter();
            FileUtil.readAsset(this, "game_tips.txt", stringWriter);
            gameTips = stringWriter.toString().split("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes an Android string resource id from this package's own resources, not a key looked up
     * through resourceLoader.
     */
    private void showTipResource(int id) {
        if (tipLabel != null) {
            tipLabel.setText(getString(id));
        }
    }

    /**
     * Same UI setup as initLauncherUi, but any exception is reported as event 503 and logged, and
     * the JamLauncher is still created afterwards, so setup goes on with a partly built screen.
     */
    private void initLauncher() {
        try {
            rootView = resourceLoader.inflateLayout(resourceContext, "activity_main");
            setContentView(rootView);
            progressBar = ((GameProgressBar) rootView.findViewWithTag("my_progress"));
            newVersionLabel = (TextView) rootView.findViewWithTag("new_version_code");
            oldVersionLabel = (TextView) rootView.findViewWithTag("old_version_code");
            tipLabel = (TextView) rootView.findViewWithTag("lbl_main_tips");
            littleTipsLabel = (TextView) rootView.findViewWithTag("lbl_little_tips");
            speedLabel = (TextView) rootView.findViewWithTag("lbl_speed");
            percentLabel = (TextView) rootView.findViewWithTag("lbl_percent_tip");

            BitmapDrawable loadingBmp = loadDrawable("loading");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rootView.setForegroundGravity(Gravity.CENTER);
            }
            ResizableImageView resizableImageView = new ResizableImageView(this);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
            ((RelativeLayout)rootView).addView(resizableImageView, 0, lp);
            resizableImageView.setBackgroundColor(Color.parseColor("#36c3e5"));
            resizableImageView.setScaleType(ImageView.ScaleType.CENTER);
            resizableImageView.setAdjustViewBounds(true);
            resizableImageView.setImageDrawable(loadingBmp);
            int size[] = new int[2];
            ScreenUtil.fillScreenSize(resourceContext, size);

            int small = size[0] > size[1] ? size[1] : size[0];
            int big = size[0] > size[1] ? size[0] : size[1];
            double resizeRatio = loadingBmp == null ? big : Math.ceil(small * (float)loadingBmp.getIntrinsicWidth() / loadingBmp.getIntrinsicHeight());
            double offset = big - (int) resizeRatio;
            int margin = (int) Math.ceil(offset * 0.5);

            ViewGroup.MarginLayoutParams liveImagelp = new ViewGroup.MarginLayoutParams(resizableImageView.getLayoutParams());
            liveImagelp.setMargins(margin, 0, liveImagelp.width + margin, liveImagelp.height);
            resizableImageView.setLayoutParams(new RelativeLayout.LayoutParams(liveImagelp));
            Log2.info("init dynamic Launcher UI success");

            if (littleTipsLabel != null) {
            Drawable d = resourceLoader.getDrawable("bottom_tips");
            if (d != null) {
                littleTipsLabel.setBackground(d);
                }
            }
            ImageView iv = (ImageView) rootView.findViewWithTag("img_progress_bar_left");
            if (iv != null) {
                Drawable d = resourceLoader.getDrawable("progress_bar_left");
                if (d != null) {
                    iv.setImageDrawable(d);
                }
            }

            iv = (ImageView) rootView.findViewWithTag("img_progress_bar_right");
            if (iv != null) {
                Drawable d = resourceLoader.getDrawable("progress_bar_right");
                if (d != null) {
                    iv.setImageDrawable(d);
                }
            }

            if (progressBar != null) {
                Drawable d = resourceLoader.getDrawable("progress_bar");
                if (d != null) {
                    progressBar.setImageDrawable(d);
                }
            }

            View v = rootView.findViewWithTag("v_bottom_line");
            if (v != null) {
                Drawable d = resourceLoader.getDrawable("bottom_line");
                if (d != null) {
                    v.setBackground(d);
                }
            }

            v = rootView.findViewWithTag("v_loading_frame");
            if (v != null) {
                Drawable d = resourceLoader.getDrawable("loading_frame");
                if (d != null) {
                    v.setBackground(d);
                }

                loadingAnimation = (AnimationDrawable) v.getBackground();
                if (loadingAnimation != null) {
                    loadingAnimation.start();
                }
            }

            v = rootView.findViewWithTag("v_content_bg");
            if (v != null) {
                Drawable d = resourceLoader.getDrawable("content_bg");
                if (d != null) {
                    v.setBackground(d);
                }
            }
            Log2.info("init static Launcher UI success");
            percentTipFormat = resourceLoader.getString("TIP_PERCENT");
            speedTipFormat = resourceLoader.getString("TIP_SPEED");

            try {
                StringWriter stringWriter = new StringWriter();
                FileUtil.readAsset(this, "game_tips.txt", stringWriter);
                gameTips = stringWriter.toString().split("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            EventReporter.report(503, e.toString());
            Log2.trace(e);
            Log2.error("launch res init broken:" + e.toString());
        }

        EventReporter.report(152, "");
        loader = new JamLauncher(this);
        loader.setCallbacks(new SetupCallback(this), new SetupErrorCallback(this));
    }

    /**
     * Creates the JamLauncher without building any UI; both callbacks receive this activity.
     */
    private void startLoader() {
        EventReporter.report(152, "");
        loader = new JamLauncher(this);
        loader.setCallbacks(new SetupCallback(this), new SetupErrorCallback(this));
    }

    /**
     * Same start sequence as the success branch of launchGame, except that gameStarting is left
     * unchanged.
     */
    private void startGameActivity() {
        Log2.info("calc Device is emulator ? " + AppContext.emulatorInfo);
        Log2.info("start game activity with action:" + this.getPackageName());
        EventReporter.report(1050, "");
        String action = "com.android.main." + MetaDataReader.getMetaData(this.getApplicationContext(), "APPID");
        Intent intent = new Intent(action);
        intent.setPackage(this.getPackageName());
        gameTips = null;
        startActivity(intent);
        // 不显示切换动画
        overridePendingTransition(0, 0);
        this.finish();
    }

    private void clearGameTips() {
        gameTips = null;
    }

    @Override
    public final void onUpdateReady() {
        EventReporter.report(151, "");
        try {
            initLauncherUi();
        } catch (Exception e) {
            EventReporter.report(503, e.toString());
            Log2.trace(e);
            Log2.error("launch res init broken:" + e.toString());
        }
        EventReporter.report(152, "");
        loader = new JamLauncher(this);
        loader.setCallbacks(new SetupCallback(this), new SetupErrorCallback(this));
    }

    /**
     * Either label may be absent from the layout and is then skipped; same lifecycle guard as
     * showTip.
     */
    public final void setVersionText(String oldVersion, String newVersion) {
        if (!this.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !this.isDestroyed())) {
            if (newVersionLabel != null) {
                newVersionLabel.setText(newVersion);
            }
            if (oldVersionLabel != null) {
                oldVersionLabel.setText(oldVersion);
            }
        }
    }

    /**
     * All four string arguments are resource keys, not display text. A null or empty cancel key
     * passes a null cancel text to Log2.showDialog.
     */
    public final void showErrorDialog(String titleId, String contentId, String ok, String cancel, DialogListener dialogListener) {
        String title = resourceLoader.getString(titleId);
        String content = resourceLoader.getString(contentId);
        String okText = resourceLoader.getString(ok);
        String cancelText = null;
        if (cancel != null && !cancel.isEmpty()) {
            cancelText = resourceLoader.getString(cancel);
        }
        Log2.showDialog(this, title, content, okText, cancelText, dialogListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT is set when an existing task is brought forward instead
        // of starting fresh, so this second launch screen closes at once.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            EventReporter.report(500, "repeat create launch activity, passed.");
            Log2.info("repeat run launch activate, skip this times.");
            finish();
            return;
        }

        EventReporter.report(150, "");
        AppContext.launchIntent = intent;
        // Keeps the screen on for the whole launch and update phase.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If resources fail to load, an error dialog is shown and the method returns before the
        // Updater starts, so no UI is built and loader stays null.
        try {
            resourceLoader = AppUtil.loadResources(this, this.getClassLoader());
            resourceContext = new ResourceContext(this, resourceLoader);
        } catch (Exception e) {
            e.printStackTrace();
            EventReporter.report(501, e.toString());
            Log2.showDialog(this, "Error", "Launch error, launcher resources broken (0x10000001)", "OK", null, new ErrorDialogCallback(this));
            return;
        }
        updater = new Updater(this, resourceContext, this);
        updater.start();
    }

    @Override
    protected void onDestroy() {
        // rootView is null when the UI was never built. A BitmapDrawable background on the root
        // has its bitmap recycled to free its pixel memory.
        EventReporter.report(202, "");
        super.onDestroy();
        if (rootView != null) {
            Drawable drawable = rootView.getBackground();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bmd = (BitmapDrawable) drawable;
                Bitmap bmp = bmd.getBitmap();
                bmp.recycle();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // loader is only set once the UI stage has run, so a permission result needs that stage to
        // have happened first.
        loader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        // Stops the loading animation started when the frame was styled.
        EventReporter.report(201, "");
        super.onStop();
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }
}
