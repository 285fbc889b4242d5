/*
 * Shows a share screen whose button opens the system chooser with a text message holding the app's
 * store page, built from the package name. Coming back from that chooser marks the share in
 * AppPreferences. Unless an invite bonus is already recorded, it also starts a BonusThread. The
 * thread's listener hides the bonus hint and opens VipWelcomeActivity with the bonus turned into
 * whole days. initData and the listener hide the same hint, so it stays hidden once the bonus is
 * in.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.view.View;

import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.vip.billing.BonusThread;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.module.VpnBonus;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

/**
 * Share/invite screen. Sharing the store link once earns the share bonus, which the API server
 * grants; a granted bonus opens the VIP welcome screen with the days it added.
 */
public class ShareActivity extends BaseStatActivity implements View.OnClickListener {
    /**
     * Request code that ties the chooser's result to onActivityResult; results with any other code
     * are ignored there.
     */
    private static final int REQUEST_SHARE = 200;

    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void initView() {
        findViewById(R.id.share_btn).setOnClickListener(this);
    }

    @Override
    public void initData() {
        if (VipSharePref.getInstance(this).getInviteBonusSuccess()) {
            findViewById(R.id.share_bonus_tv).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_btn) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content,
                    "https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_title)), REQUEST_SHARE);
            StatUtil.sendStat(this, "share_click");
        }
    }

    /**
     * Share targets report no reliable result, so coming back from the chooser counts as a share.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            AppPreferences.getInstance().setShareSuccess(true);
            // The bonus thread starts only while no invite bonus is recorded, so repeated shares
            // don't request it again.
            if (!VipSharePref.getInstance(this).getInviteBonusSuccess()) {
                new BonusThread(this, BonusThread.BONUS_ACTION_SHARE, null, bonusListener, 1, false).start();
            }
        }
    }

    private BonusThread.GetBonusListener bonusListener = new BonusThread.GetBonusListener() {
        @Override
        public void onGetBonus(VpnBonus bonus) {
            // A finishing screen, or a bonus of zero or fewer seconds, opens nothing and leaves
            // the hint shown.
            if (isFinishing() || bonus.getBonusSeconds() <= 0) {
                return;
            }
            findViewById(R.id.share_bonus_tv).setVisibility(View.GONE);
            Intent intent = new Intent(ShareActivity.this, VipWelcomeActivity.class);
            intent.putExtra("free_vip", true);
            // Seconds round up to whole days: 90000 s gives (90000 + 86399) / 86400 = 2, and
            // exactly 86400 s gives 1.
            intent.putExtra("vip_days", (int) ((bonus.getBonusSeconds() + 24 * 60 * 60 - 1) / (24 * 60 * 60)));
            startActivity(intent);
        }
    };
}
