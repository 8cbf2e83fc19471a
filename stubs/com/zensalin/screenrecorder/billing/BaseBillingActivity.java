package com.zensalin.screenrecorder.billing;

import com.zensalin.screenrecorder.activity.BaseFragmentActivity;

/**
 * Stand-in for the billing service's base screen. There is no store here: a purchase never
 * completes, so the app stays unpaid.
 */
public abstract class BaseBillingActivity extends BaseFragmentActivity {

    protected abstract boolean managesGui();

    protected void startPurchase(String productId, String productType) {
    }
}
