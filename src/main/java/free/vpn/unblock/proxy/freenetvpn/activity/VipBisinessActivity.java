/*
 * Shows either subscription offers or the current VIP status, switching between two ViewStubs
 * according to VpnData.user. initView wires the back button and, when
 * ActivateUserThread.isNeedReactivate says so, listens for activation results and queues a
 * reactivation thread. initData then loads prices for non-VIP users and subscribes to
 * order-verified and purchase-updated events. onResume and both listeners lead to refreshVipState,
 * which picks the layout and fills in the end date. Each stub's text views are looked up only when
 * that stub is first shown, so while they are null the stub has not been inflated.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.util.ThreadPoolManager;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.PurchaseUpdatedListener;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.engine.VipSkuDetailsQuery;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.utils.VipUtil;

import com.android.billingclient.api.Purchase;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VipBisinessActivity extends BaseStatActivity implements PurchaseUpdatedListener {
    private ViewStub businessStub;
    private ViewStub infoStub;
    private TextView typeText;
    private TextView timeEndText;
    private TextView endTimeDescText;
    private TextView autoRenewText;

    private TextView monthPriceText;
    private TextView yearPriceText;
    private String monthPrice;
    private String yearPrice;
    private BillingAgent billingAgent;
    /**
     * Reaches the activity through the listener's weak reference and does nothing once it is null;
     * on a verified order it redraws the status and opens the welcome screen.
     */
    private VipOrderVerifiedReceiver.IVipOrderVerifiedListener orderVerifiedListener = new VipOrderVerifiedReceiver.IVipOrderVerifiedListener<VipBisinessActivity>(this) {
        @Override
        public void onVipVerifySuccess() {
            VipBisinessActivity activity = mWeakReference.get();
            if (activity != null) {
                activity.refreshVipState();
                activity.startWelcomeActivity();
            }
        }
    };
    private VpnActivateReceiver.IActivateListener activateListener = new VpnActivateReceiver.IActivateListener() {
        @Override
        public void onActivated(int resultCode) {
            // Only result code 102 triggers a redraw; other codes leave the screen as it is.
            if (resultCode == 102) {
                refreshVipState();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_business;
    }

    @Override
    public void initView() {
        businessStub = findViewById(R.id.vip_business_stub);
        infoStub = findViewById(R.id.vip_info_stub);
        View backView = findViewById(R.id.vip_back_iv);
        backView.setOnClickListener(clickListener);
        billingAgent = BillingAgent.getInstance(this);

        // The activation listener is registered before the thread is queued, so a result from a
        // quickly finishing thread still reaches it.
        if (ActivateUserThread.isNeedReactivate(this)) {
            VpnActivateReceiver.regObserver(this, activateListener);
            ActivateUserThread thread = new ActivateUserThread(this);
            ThreadPoolManager.getInstance().addTask(thread);
        }
    }

    @Override
    public void initData() {
        // VIP users skip price loading and the order-verified observer; the purchase listener
        // below is added for everyone.
        if (!VpnData.isVipUser()) {
            VipSharePref sharePref = VipSharePref.getInstance(this);
            monthPrice = sharePref.getSubMonthPrice();
            yearPrice = sharePref.getSubYearPrice();
            long priceQueryTime = sharePref.getFreshSkuPriceTime();
            // Prices are refetched when the last fetch is more than 86,400,000 ms (one day) old or
            // either cached price is empty; a fetch 25 hours ago gives a gap of 90,000,000 ms and
            // triggers a query.
            boolean expired = System.currentTimeMillis() - priceQueryTime > 24 * 60 * 60 * 1000;
            if (expired || TextUtils.isEmpty(monthPrice) || TextUtils.isEmpty(yearPrice)) {
                List<String> idList = new ArrayList<>();
                idList.add("vpn_sub_month1");
                idList.add("vpn_sub_year1");
                // The result arrives later through the callback, which stores both prices and
                // redraws them.
                billingAgent.querySkuDetailsAsync("subs", idList, new VipSkuDetailsQuery(AppContext.getInstance(), new VipSkuDetailsQuery.VipSkuListener() {
                    @Override
                    public void onQueryComplete(String yearPrice, String monthPrice, String firstPurchaseId) {
                        VipBisinessActivity.this.monthPrice = monthPrice;
                        VipBisinessActivity.this.yearPrice = yearPrice;
                        updatePriceText();
                    }
                }));
            } else {
                // This runs from onCreate before onResume, so the price views are usually still
                // null and the call draws nothing; updateVipLayout calls it again after inflating
                // the offers stub.
                updatePriceText();
            }
            VipOrderVerifiedReceiver.registerObserver(this, orderVerifiedListener);
        }
        billingAgent.addPurchaseUpdatedListener(this);
        String from = getIntent().getStringExtra("from");
        StatUtil.sendStat(this, "vip_enter_page", "from", from);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshVipState();
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the receivers and billing agent from calling back into a destroyed
        // activity.
        VpnActivateReceiver.unRegObserver(this, activateListener);
        VipOrderVerifiedReceiver.unRegisterObserver(this, orderVerifiedListener);
        super.onDestroy();
        billingAgent.removePurchaseUpdatedListener(this);
    }

    @Override
    public void purchaseUpdated(List<Purchase> purchases) {
        // Ignores empty updates and the case where no user is loaded yet.
        if (purchases == null || purchases.isEmpty() || VpnData.user == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            // Only the purchase whose SKU equals the user's VIP product id changes the labels, and
            // only if the status stub is inflated (autoRenewText non-null); the loop stops at the
            // first match.
            if (TextUtils.equals(purchase.getSku(), VpnData.user.getVipInfo().getProductId()) && null != autoRenewText) {
                if (purchase.isAutoRenewing()) {
                    autoRenewText.setText(R.string.vip_on_upper);
                    endTimeDescText.setText(R.string.vip_text_renew_day);
                } else {
                    autoRenewText.setText(R.string.vip_off_upper);
                    endTimeDescText.setText(R.string.vip_text_expire_day);
                }
                break;
            }
        }
    }

    private void refreshVipState() {
        // With no user every flag stays false, so the offers layout is shown.
        boolean isVip = false;
        boolean isSubscribe = false;
        long expireTime = 0;
        long remainTime = 0;
        boolean isAutoRenew = false;
        VpnUser user = VpnData.user;
        if (null != user) {
            isVip = user.isVip();
            isSubscribe = user.isSubUser();
            expireTime = user.getVipInfo().getExpireTime();
            remainTime = user.getVipInfo().getRemainTime();
            isAutoRenew = user.getVipInfo().isAutoRenewing();
        }

        updateVipLayout(isVip);
        // Subscribers get an absolute expire time, other VIP users a remaining duration;
        // updateVipLayout(true) has already looked up the text views these helpers write to.
        if (isVip) {
            if (isSubscribe) {
                showExpireDate(expireTime, isAutoRenew);
            } else {
                showRemainingTime(remainTime);
            }
        }
    }

    private void updateVipLayout(boolean showVipInfo) {
        if (showVipInfo) {
            // typeText is null only before the status stub's first inflation; making a ViewStub
            // visible inflates its layout, after which its child views can be found.
            if (null == typeText) {
                infoStub.setVisibility(View.VISIBLE);
                typeText = findViewById(R.id.vip_type_tv);
                timeEndText = findViewById(R.id.vip_time_end_tv);
                endTimeDescText = findViewById(R.id.vip_end_time_desc_tv);
                autoRenewText = findViewById(R.id.vip_auto_renew_tv);
            }

            if (businessStub.getVisibility() == View.VISIBLE) {
                businessStub.setVisibility(View.GONE);
            }

            if (infoStub.getVisibility() != View.VISIBLE) {
                infoStub.setVisibility(View.VISIBLE);
            }
        } else {
            // Same lazy setup for the offers stub: on first show it inflates, wires the three
            // purchase buttons, hides the trial option when VipUtil says so, and draws any prices
            // already loaded.
            if (null == monthPriceText) {
                businessStub.setVisibility(View.VISIBLE);
                RelativeLayout monthLayout = findViewById(R.id.vip_buy_month_layout);
                RelativeLayout yearLayout = findViewById(R.id.vip_buy_year_layout);
                TextView trialText = findViewById(R.id.vip_try_free_tv);
                monthPriceText = findViewById(R.id.vip_month_price_tv);
                yearPriceText = findViewById(R.id.vip_year_price_tv);
                monthLayout.setOnClickListener(clickListener);
                yearLayout.setOnClickListener(clickListener);
                trialText.setOnClickListener(clickListener);

                if (VipUtil.isHideTryFree(this)) {
                    trialText.setVisibility(View.GONE);
                }

                updatePriceText();
            }

            if (infoStub.getVisibility() == View.VISIBLE) {
                infoStub.setVisibility(View.GONE);
            }

            if (businessStub.getVisibility() != View.VISIBLE) {
                businessStub.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showExpireDate(long expireTime, boolean isAutoRenew) {
        // Locale.US fixes an English three-letter month, two-digit day and four-digit year
        // whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        String date = dateFormat.format(new Date(expireTime));
        timeEndText.setText(date);

        if (isAutoRenew) {
            autoRenewText.setText(getString(R.string.vip_on_upper));
            endTimeDescText.setText(R.string.vip_text_renew_day);
        } else {
            autoRenewText.setText(getString(R.string.vip_off_upper));
            endTimeDescText.setText(R.string.vip_text_expire_day);
        }
    }

    private void showRemainingTime(long remainSeconds) {
        autoRenewText.setText(getString(R.string.vip_off_upper));
        endTimeDescText.setText(R.string.vip_text_expire_day);
        // remainSeconds is scaled to milliseconds and added to now; 172,800 seconds becomes now
        // plus 172,800,000 ms, two days ahead.
        long expireTime = System.currentTimeMillis() + remainSeconds * 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        String date = dateFormat.format(new Date(expireTime));
        timeEndText.setText(date);
    }

    private void updatePriceText() {
        // Each price is drawn only when it is loaded and its text view exists, so calls before
        // inflation or before the query returns do nothing.
        if (!TextUtils.isEmpty(monthPrice)) {
            if (null != monthPriceText) {
                monthPriceText.setText(getString(R.string.vip_monthly_price_suffix, monthPrice));
            }
        }

        if (!TextUtils.isEmpty(yearPrice)) {
            if (null != yearPriceText) {
                yearPriceText.setText(getString(R.string.vip_monthly_price_suffix, yearPrice));
            }
        }
    }

    private void startWelcomeActivity() {
        Intent intent = new Intent(this, VipWelcomeActivity.class);
        // free_vip false makes the welcome screen show its generic text instead of a day count.
        intent.putExtra("free_vip", false);
        startActivity(intent);
    }

    /**
     * Field initializers run before onCreate, so this listener is set when initView attaches it
     * even though it is declared last.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vip_back_iv:
                    finish();
                    break;
                case R.id.vip_buy_month_layout:
                    billingAgent.initiatePurchaseFlow("vpn_sub_month1", "subs");
                    break;
                case R.id.vip_buy_year_layout:
                    billingAgent.initiatePurchaseFlow("vpn_sub_year1", "subs");
                    break;
                case R.id.vip_try_free_tv:
                    // The trial path also logs a click stat and records "vip" as the purchase
                    // source on BillingAgent; the month and year paths do neither.
                    billingAgent.initiatePurchaseFlow("vpn_sub_1month_trial", "subs");
                    StatUtil.sendStat(AppContext.getInstance(), "vip_try_click", "from", "vip");
                    BillingAgent.sPurchaseFrom = "vip";
                    break;
            }
        }
    };


}
