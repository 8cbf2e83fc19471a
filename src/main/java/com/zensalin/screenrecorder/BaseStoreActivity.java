/*
 * Adds in-app purchase handling on top of the ad base class. onCreate builds a default purchase
 * item, creates the billing helper and starts its setup. Once setup succeeds, it queries the
 * inventory to restore or clear the stored pro flag. startPurchase launches the purchase flow, and
 * its listener sets the pro flag and calls PremiumRefresher. The billingHelper field is shared by
 * every callback and is set to null in onDestroy, which is why each callback returns early when it
 * is null.
 */
package com.zensalin.screenrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zensalin.screenrecorder.util.PremiumRefresher;
import com.zensalin.screenrecorder.util.ProStatus;
import com.zensalin.screenrecorder.model.PurchaseItem;
import com.zensalin.screenrecorder.vending.BillingHelper;
import com.zensalin.screenrecorder.vending.BillingResult;
import com.zensalin.screenrecorder.vending.Inventory;
import com.zensalin.screenrecorder.vending.Purchase;

public abstract class BaseStoreActivity extends AdFragmentActivity {
    private BillingHelper billingHelper;
    /**
     * SKU source for the inventory check. onCreate sets it to the default item, and startPurchase
     * replaces it with the item being bought.
     */
    private PurchaseItem pendingItem;
    /**
     * A failed result or a payload mismatch shows the error toast. Only a purchase with the
     * matching payload marks the user pro, and it then refreshes premium state using the
     * subclass's isProEnabled value.
     */
    private BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                Toast.makeText(getApplicationContext(), getString(R.string.iab_purchase_error), Toast.LENGTH_SHORT).show();
                setBusy(false);
            } else if (!isValidPurchase(info)) {
                Toast.makeText(getApplicationContext(), getString(R.string.iab_purchase_error), Toast.LENGTH_SHORT).show();
                setBusy(false);
            } else {
                ProStatus.setPro(BaseStoreActivity.this, true);
                PremiumRefresher.refresh(BaseStoreActivity.this, isProEnabled());
            }
        }
    };

    protected abstract boolean isProEnabled();

    // A purchase counts only if it carries the developer payload sent with the purchase request
    private boolean isValidPurchase(Purchase info) {
        // The constant is compared first, so a null payload returns false instead of throwing.
        return "hB9/g42auxbsG6HNY+/SQQ==".equals(info.getDeveloperPayload());
    }

    /**
     * Default item with a fixed SKU and a positive price, so startPurchase accepts it. Subclasses
     * can override this method.
     */
    protected PurchaseItem createPurchaseItem() {
        PurchaseItem item = new PurchaseItem();
        item.setSku("123screenrecorder");
        item.setPrice(1.50f);
        return item;
    }

    public void startPurchase(PurchaseItem item) {
        // Items priced at zero or below are ignored silently. The payload sent here is the same
        // string isValidPurchase later requires. Exceptions from launching are only printed.
        if (item.getPrice() > 0) {
            setBusy(true);
            pendingItem = item;
            try {
                billingHelper.launchPurchaseFlow(this, item.getSku(), 10001, purchaseFinishedListener, "hB9/g42auxbsG6HNY+/SQQ==");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setBusy(boolean value) {
    }

    /**
     * With a pending item, an owned and valid purchase sets pro, skipping the refresh if the user
     * is already pro. A missing or mismatched purchase clears pro and calls onPurchaseNotFound. A
     * failed query changes nothing.
     */
    private BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                return;
            } else if (pendingItem != null) {
                Purchase purchase = inventory.getPurchase(pendingItem.getSku());
                if (purchase != null && isValidPurchase(purchase)) {
                    if (!ProStatus.isPro(BaseStoreActivity.this)) {
                        ProStatus.setPro(BaseStoreActivity.this, true);
                        PremiumRefresher.refresh(BaseStoreActivity.this, isProEnabled());
                    }
                } else {
                    ProStatus.setPro(BaseStoreActivity.this, false);
                    onPurchaseNotFound();
                    setBusy(false);
                }
            } else {
                onPurchaseNotFound();
                setBusy(false);
            }
        }
    };

    /**
     * Subclass hook, called when the inventory holds no valid purchase for the pending item. It
     * does nothing by default.
     */
    public void onPurchaseNotFound() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns before calling super, so while the helper is null, results reach neither the
        // helper nor the superclass.
        if (billingHelper == null) return;
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creation throws a RuntimeException while the package name still starts with com.example.
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        pendingItem = createPurchaseItem();

        billingHelper = new BillingHelper(this, "YOUR_BASE64_LICENSE_KEY");

        billingHelper.enableDebugLogging(false);

        // Setup finishes asynchronously. The null check covers the activity being destroyed before
        // the callback arrives, and the inventory query runs only after a successful setup.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    return;
                }

                if (billingHelper == null) {
                    return;
                }

                billingHelper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from dispose are printed and swallowed, so the field is still set to null
        // afterwards and any later callback returns early.
        try {
            if (billingHelper != null)
                billingHelper.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        billingHelper = null;
    }
}
