/*
 * Welcome screen shown after VIP is gained: it shows a day count or a generic message from the
 * intent, plays a one-second pop-in of the image, replaces the image with a BitmapFillet-processed
 * copy of the welcome drawable, and narrows the window to 80% of the screen width. Tapping the
 * enjoy text opens the subscription screen and closes this one.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.vip.utils.BitmapFillet;
import co.mellevel.lib.vip.utils.VipUtil;

import free.vpn.unblock.proxy.freenetvpn.R;

public class VipWelcomeActivity extends AppCompatActivity {
    private TextView daysText;
    private ImageView vipImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_welcome);
        View enjoyText = findViewById(R.id.vip_enjoy_tv);
        enjoyText.setOnClickListener(enjoyClickListener);
        daysText = findViewById(R.id.vip_days_tv);
        vipImage = findViewById(R.id.vip_iv);
        updateDaysText();
        // The animation targets the ImageView itself, so starting it before the bitmap is set
        // still covers the image.
        playEntranceAnimation();

        Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.img_vip_welcome);
        Bitmap bitmap = BitmapFillet.fillet(547120, src, VipUtil.getPixel(this, 6));
        vipImage.setImageBitmap(bitmap);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A 1080-pixel-wide display yields an 864-pixel window.
        params.width = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(params);
    }

    private void updateDaysText() {
        Intent intent = getIntent();
        if (intent != null) {
            boolean isFreeVipUser = intent.getBooleanExtra("free_vip", false);
            // vip_days defaults to 2 when absent and is used only when free_vip is true; a caller
            // sending free_vip false, as VipBisinessActivity does, gets vip_welcome_text2.
            int vipDays = intent.getIntExtra("vip_days", 2);
            if (isFreeVipUser) {
                daysText.setText(getString(R.string.vip_welcome_text_days, vipDays));
            } else {
                daysText.setText(getString(R.string.vip_welcome_text2));
            }
        }
    }

    private void playEntranceAnimation() {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(vipImage, View.ALPHA, 0f, 1.0f);
        alphaAnimator.setDuration(1000);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(vipImage, View.SCALE_X, 0f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(vipImage, View.SCALE_Y, 0f, 1.0f);
        scaleXAnimator.setDuration(1000);
        scaleYAnimator.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        // Alpha and both scales run from 0 to 1 together over 1000 ms; the overshoot interpolator
        // makes the scale pass 1 before settling back.
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.start();
    }

    private View.OnClickListener enjoyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openBusinessActivity();
        }
    };

    private void openBusinessActivity() {
        Intent intent = new Intent(this, VipBisinessActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing VipBisinessActivity in the task, dropping
        // activities above it, instead of stacking a new copy; finish then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
