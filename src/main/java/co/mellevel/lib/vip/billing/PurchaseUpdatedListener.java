package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Callback that receives the list of purchases from a billing update.
 */
public interface PurchaseUpdatedListener {

    /**
     * Called when purchases are updated.
     *
     * @param purchases list of updated purchases
     */
    void purchaseUpdated(List<Purchase> purchases);
}
