/*
 * Lets the user write a subject and message and sends them by SMTP through JavaMail, from the
 * configured account to that same account. onCreate loads the account, its password (decrypted by
 * parsePwd) and an optional host and port from Util.getMetaData. The send menu item checks that
 * the content is not empty, runs sendMail on a worker thread and reports the result on the UI
 * thread. A successful send shows a dialog that closes after 2000 ms and finishes the activity; a
 * failure keeps the typed text. A text watcher colours the send action by whether content exists.
 */
package co.mellevel.lib.fb.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.util.EncryptUtil;
import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.sun.mail.util.MailSSLSocketFactory;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ACSendMailActivity extends AppCompatActivity {

    private EditText mailSubjectEt, mailContentEt;
    /**
     * Stays null when "ac_fb_email" is missing. parsePwd sets the password to "" when decryption
     * fails.
     */
    public String myEmailAccount;
    public String myEmailPassword;
    /**
     * These defaults apply unless "ac_fb_smtp" supplies a host and port.
     */
    public String myEmailSMTPHost = "smtp.gmail.com";
    public String myEmailSMTPPort = "465";
    private Context mContext;
    private Dialog mDialog;
    /**
     * Kept as a field so the finally block in sendMail can close whatever connection was opened.
     */
    private Transport mTransport;
    private TextView extraInfoTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_ac_send_mail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.fb_text_send_mail));
        }
        mailSubjectEt = findViewById(R.id.et_subject);
        mailContentEt = findViewById(R.id.et_mail_content);
        extraInfoTv = findViewById(R.id.tv_extra_info);

        mailContentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send action's view exists only once the menu is laid out, so it can be null.
                // It is grey while the content is empty and white otherwise.
                View actionSend = findViewById(R.id.action_send_mail);
                if (actionSend != null) {
                    int color = getResources().getColor(android.R.color.darker_gray);
                    if (!TextUtils.isEmpty(s.toString())) {
                        color = Color.WHITE;
                    }
                    ((TextView) actionSend).setTextColor(color);
                }
            }
        });

        // Falls back to 0 when there is no intent or no user_id extra. The id feeds the suffix
        // text shown in tv_extra_info.
        int userId = 0;
        if (getIntent() != null) {
            userId = getIntent().getIntExtra(ACFeedbackActivity.USER_ID, 0);
        }

        ((TextView) findViewById(R.id.tv_extra_info)).setText(Util.getMailSuffix(mContext, userId));

        // meta data format: "<account> <encrypted password>"
        String metaValue = Util.getMetaData(mContext, "ac_fb_email");
        // The value is split on single spaces. Example "a b" gives account "a" and encrypted
        // password "b".
        if (metaValue != null) {
            String[] meta = metaValue.split(" ");
            myEmailAccount = meta[0];
            myEmailPassword = parsePwd(meta[1]);
        }
        // meta data format: "<smtp host> <port>"
        String smtpValue = Util.getMetaData(mContext, "ac_fb_smtp");
        if (smtpValue != null) {
            String[] smtp = smtpValue.split(" ");
            // Same layout: the first token is the host and the second is the port, kept as a
            // string.
            myEmailSMTPHost = smtp[0];
            myEmailSMTPPort = smtp[1];
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send item is inflated in every case. Its colour is set later by the text watcher.
        getMenuInflater().inflate(R.menu.menu_send_mail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (android.R.id.home == item.getItemId()) {
            // The keyboard is hidden before finishing so it does not stay open over the previous
            // screen.
            Util.hideKeyboard(this);
            finish();
        } else if (R.id.action_send_mail == item.getItemId()) {
            // Only the content is required; an empty subject is still sent.
            if (TextUtils.isEmpty(mailContentEt.getText().toString())) {
                Toast.makeText(this, R.string.ac_fb_write_problem, Toast.LENGTH_SHORT).show();
            } else {
                StatAgent.onEvent(mContext, "fb_send_mail");
                Util.hideKeyboard(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The body is the typed content followed by ac_fb_format_email_content
                        // filled with the extra info text. The subject is sent as typed.
                        final boolean sent = sendMail(mailSubjectEt.getText().toString(), mailContentEt.getText().toString() + getString(R.string.ac_fb_format_email_content, extraInfoTv.getText().toString()));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed send keeps the screen and its text, so the user can
                                // send again.
                                if (!sent) {
                                    Toast.makeText(mContext, R.string.fb_send_failed, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (isFinishing()) {
                                    return;
                                }
                                // The success dialog is shown once the mail went out. Its
                                // dismissal finishes the activity, and it closes itself after
                                // 2000 ms.
                                mDialog = new Dialog(mContext, R.style.TranslucentNoTitle);
                                mDialog.setContentView(R.layout.dialog_feedback_success);
                                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        ACSendMailActivity.this.finish();
                                    }
                                });
                                mDialog.show();
                                // Created inside runOnUiThread, so the timer runs on the main
                                // looper. Dismissing the dialog triggers the finish listener.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mDialog != null && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }
                                    }
                                }, 2000);
                            }
                        });
                    }
                }).start();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns whether the mail went out; a failed connect, login or send returns false.
     */
    public boolean sendMail(String subject, String body) {
        try {
            Properties props = new Properties();

            // Authentication is required, so the session calls the Authenticator below for
            // credentials.
            props.setProperty("mail.transport.protocol", "smtp");
            props.setProperty("mail.smtp.host", myEmailSMTPHost);
            props.setProperty("mail.smtp.auth", "true");

            MailSSLSocketFactory sf = new MailSSLSocketFactory();
            // The comparison is exact on the string, so "587" gives false and " 465" would also
            // give false.
            props.put("mail.smtp.ssl.enable", String.valueOf("465".equals(myEmailSMTPPort)));
            props.put("mail.smtp.ssl.socketFactory", sf);
            // Port 465 uses TLS from the first byte rather than upgrading with STARTTLS; other
            // ports speak plain SMTP.
            props.setProperty("mail.smtp.port", myEmailSMTPPort);

            // The Authenticator hands out the same account and password that connect() passes
            // directly below.
            Session session = Session.getDefaultInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(myEmailAccount, myEmailPassword);
                }
            });

            //开启debug开关
            session.setDebug(true);

            // The content is sent as text/html, so newlines become <br>. Example "a\nb" becomes
            // "a<br>b".
            body = body.replace("\n", "<br>");
            // Sender and recipient are both the configured account, and the subject gets the
            // prefix "Android-". Example "Crash" becomes "Android-Crash".
            MimeMessage mimeMessage = createMimeMessage(session, myEmailAccount, myEmailAccount, "Android-" + subject, body);

            mTransport = session.getTransport();
            mTransport.connect(myEmailAccount, myEmailPassword);
            // getAllRecipients returns the single TO address set in createMimeMessage.
            mTransport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the transport whenever one was obtained, even after a failure. An error while
            // closing is only printed and does not change the result.
            if (mTransport != null) {
                try {
                    mTransport.close();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * create MimeMessage
     */
    public static MimeMessage createMimeMessage(Session session, String sendMail, String receiveMail, String subject, String body) throws Exception {
        //create mail message
        MimeMessage mimeMessage = new MimeMessage(session);

        // Builds both addresses with an empty display name and UTF-8. Any exception here
        // propagates to sendMail, which then returns false.
        mimeMessage.setFrom(new InternetAddress(sendMail, "", "UTF-8"));
        //to
        mimeMessage.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(receiveMail, "", "UTF-8"));
        //subject
        mimeMessage.setSubject(subject, "UTF-8");
        //content
        mimeMessage.setContent(body, "text/html;charset=UTF-8");
        //current time
        mimeMessage.setSentDate(new Date());
        // saveChanges updates the message headers, such as the content type, before the message is
        // sent.
        mimeMessage.saveChanges();

        return mimeMessage;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity. The dismiss
        // listener's finish() call is harmless while the activity is already being destroyed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Decrypts the meta value using the app signature from Util.getAppSignature. Any failure
     * yields "", which makes the later SMTP login fail rather than crash onCreate.
     */
    private String parsePwd(String meta) {
        String pwd = "";
        try {
            pwd = EncryptUtil.decrypt(Util.getAppSignature(this), meta);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pwd;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatAgent.onPause so analytics track the time the screen is visible.
        StatAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }
}
