/*
 * Shows a dialog-style screen where the user adds a comment to a generated bug report and then
 * emails it, opens a FAQ link, or cancels and deletes the report file. onCreate builds the whole
 * view tree in code. It reads the texts, the hint and the FAQ Uri from static getters on BR, and
 * reads the report path from the launching intent. onClick dispatches on which button was pressed,
 * and the send path passes the comment and the file to sendEmail, which opens an email-client
 * chooser. startActivity is overridden so that a failed launch is logged instead of crashing the
 * screen.
 */
package me.timos.br;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import java.io.File;

/**
 * This activity will be launched by BR to ask the user comment and send the
 * report.
 */
public class ActivityBugReport extends Activity implements OnClickListener {

    /**
     * The text typed here becomes the email body unchanged; an empty comment still sends.
     */
    private EditText mEditTextUserComment;
    private Button mBtnSend;
    private Button mBtnCancel;
    private Button mBtnFaq;

    /**
     * Assigned at the end of onCreate from the REPORT_FILE extra and used by both Cancel and Send.
     */
    private File mFileReport;

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity. mBtnFaq stays null when no FAQ Uri is configured, so
        // that branch can then never match.
        if (v == mBtnCancel) {
            Logcat.d(this, "Delete bug report file " + mFileReport);
            // Cancel removes the report from the cache directory; the boolean result of delete is
            // ignored and the screen closes either way.
            mFileReport.delete();
            finish();
        } else if (v == mBtnFaq) {
            Intent i = new Intent(Intent.ACTION_VIEW, BR.getFaq());
            startActivity(i);
        } else if (v == mBtnSend) {
            String str = mEditTextUserComment.getText().toString();
            // The subject joins the configured subject, the app version and the Android ID with
            // single spaces, e.g. "Crash report" + "1.2" + "abc123" gives "Crash report 1.2
            // abc123".
            sendEmail(
                    BR.getEmailAddress(),
                    BR.getEmailSubject() + " " + BR.getAppVersion() + " "
                            + BR.getAndroidId(), str, mFileReport);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BR.killApp starts this activity with QUIT_ON_START set, so it closes at once; the return
        // skips building any views.
        if (getIntent().getBooleanExtra(BR.QUIT_ON_START, false)) {
            finish();
            return;
        }

        // disable to outside touch from dismissing the dialog
        setFinishOnTouchOutside(false);

        // prepare views
        setTitle(BR.getResTitle());

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // get horizontal divider
        int[] attrs = new int[] { android.R.attr.dividerHorizontal };
        // Resolves the theme's horizontal divider drawable; the TypedArray must be recycled after
        // reading index 0.
        TypedArray ta = obtainStyledAttributes(attrs);
        Drawable horDivider = ta.getDrawable(0);
        ta.recycle();

        // set separator between sub views
        ll.setDividerDrawable(horDivider);
        ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        mEditTextUserComment = new EditText(this);
        mEditTextUserComment.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mEditTextUserComment.setGravity(Gravity.TOP);
        mEditTextUserComment.setHint(BR.getResHint());
        mEditTextUserComment.setLines(5);
        ll.addView(mEditTextUserComment);

        LinearLayout llButtons = new LinearLayout(this, null,
                android.R.attr.buttonBarStyle);
        llButtons.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        // Every button gets weight 1, so the weight sum equals the button count (3 with a FAQ
        // button, 2 without) and the buttons split the width equally.
        llButtons.setWeightSum(BR.getFaq() != null ? 3f : 2f);

        mBtnCancel = new Button(this, null, android.R.attr.buttonBarButtonStyle);
        mBtnCancel.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mBtnCancel.setText(BR.getResCancel());
        mBtnCancel.setOnClickListener(this);
        llButtons.addView(mBtnCancel);

        if (BR.getFaq() != null) {
            mBtnFaq = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            mBtnFaq.setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            mBtnFaq.setText(BR.getResFaq());
            mBtnFaq.setOnClickListener(this);
            llButtons.addView(mBtnFaq);
        }

        mBtnSend = new Button(this, null, android.R.attr.buttonBarButtonStyle);
        mBtnSend.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mBtnSend.setText(BR.getResSend());
        mBtnSend.setOnClickListener(this);
        llButtons.addView(mBtnSend);

        ll.addView(llButtons);

        setContentView(ll);

        try {
            // When the REPORT_FILE extra is absent (BR omits it if writing the file failed), new
            // File(null) throws NullPointerException; the catch shows the error toast and closes
            // the screen.
            mFileReport = new File(getIntent().getStringExtra(BR.REPORT_FILE));
        } catch (Exception ex) {
            Toast.makeText(this, BR.getResLogCreateError(), Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    private void sendEmail(String recipientsEmail, String subject,
            String content, File attachment) {
        // The send intent carries a one-element recipient array, the subject, the comment as text
        // and the report as a file Uri stream, typed "message/text".
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] recipients = { recipientsEmail };
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        emailIntent.setType("message/text");

        // A chooser lets the user pick the mail client; its title comes from the configured
        // resource id.
        startActivity(Intent.createChooser(emailIntent,
                getString(BR.getResSelectEmailClient())));
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity(Intent) made by this activity, including the FAQ view and the
        // chooser, passes through here, so a failure such as no matching app is only logged and
        // onClick still goes on to finish.
        try {
            super.startActivity(intent);
        } catch (Exception ex) {
            Logcat.e("Errored startActivity: ", ex);
        }
    }
}
