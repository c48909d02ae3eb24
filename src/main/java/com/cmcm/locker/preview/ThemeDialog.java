/*
 * Shows a full-width, non-cancelable dialog asking the user to confirm leaving a theme preview,
 * with texts chosen by whether the theme is installed. The constructor resolves the strings.
 * onCreate inflates the layout, then finds views, wires clicks and sets texts in that order, since
 * the last two need the views found first. Button clicks go to whichever ThemeDialogListener
 * setQuitListener last set, and back presses go to the owning activity.
 */
package com.cmcm.locker.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.locker.theme.base.R;

/**
 * 退出主题预览时的提示框
 */
public class ThemeDialog extends AlertDialog {

    /**
     * Holds the description for either case, chosen in the constructor from the installed flag.
     */
    private final String installedDescription;
    private final String okText;
    private final String exitText;


    /**
     * Callbacks for the two buttons; no click handler here dismisses the dialog, so the listener
     * decides what each click does.
     */
    public interface ThemeDialogListener {
        void onConfirm();
        void onCancel();
    }

    private Activity activity;
    private boolean installed;

    private TextView okButton;
    private TextView cancelButton;
    private ImageView bgImage;
    private TextView describeText;
    private ThemeDialogListener listener;

    public ThemeDialog(Activity context, boolean installed) {
        super(context);
        this.activity = context;
        this.installed = installed;
        // The strings are resolved before onCreate, so they stay fixed for the life of the dialog.
        installedDescription = activity.getResources().getString(installed ? R.string.theme_preview_quit_dialog_installed_theme_description : R.string.theme_preview_quit_dialog_uninstalled_theme_description);
        okText = context.getResources().getString(installed ? R.string.theme_preview_quit_dialog_installed_theme_ok_btn_text : R.string.theme_preview_quit_dialog_uninstalled_theme_ok_btn_text);
        exitText = context.getResources().getString(R.string.theme_preview_quit_dialog_exit_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_theme_preview_quit);
        initViews();
        bindListeners();
        applyTexts();
    }

    private void applyTexts() {
        okButton.setText(okText);
        describeText.setText(installedDescription);
        cancelButton.setText(exitText);
    }

    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setQuitListener may be called before or
                // after the dialog is shown.
                if(ThemeDialog.this.listener != null){
                    ThemeDialog.this.listener.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ThemeDialog.this.listener != null){
                    ThemeDialog.this.listener.onCancel();
                }
            }
        });
    }

    private void initViews() {
        configureWindow();
        // Not cancelable, so a touch outside the dialog does not dismiss it.
        setCancelable(false);

        okButton = (TextView) findViewById(R.id.dialog_theme_preview_quit_ok_btn);
        cancelButton = (TextView) findViewById(R.id.dialog_theme_preview_quit_cancel_btn);
        bgImage = (ImageView) findViewById(R.id.dialog_theme_preview_quit_bg_img);
        describeText = (TextView) findViewById(R.id.dialog_theme_preview_quit_describe_text);
    }

    private void configureWindow() {
        try {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = getWindow();
            // Copying the current attributes first keeps everything but the size as the window
            // already had it.
            lp.copyFrom(window.getAttributes());
            //设置宽度全屏，要不左右有空隙
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back presses are handed to the activity rather than cancelling the dialog.
     */
    @Override
    public void onBackPressed() {
        activity.onBackPressed();
    }

    public void setQuitListener(ThemeDialogListener listener){
        this.listener = listener;
    }


}
