/*
 * Receives an OAID from UMConfigure and stores it in slot 0 of the shared array only when it is
 * non-null. It always counts the latch down, so a waiting caller wakes even when no id arrives.
 */
package com.altavan;

import com.umeng.commonsdk.listener.OnGetOaidListener;

import java.util.concurrent.CountDownLatch;

class OaidListener implements OnGetOaidListener {
    final String[] oaidHolder;
    final CountDownLatch latch;

    OaidListener(String[] oaidHolder, CountDownLatch latch) {
        this.oaidHolder = oaidHolder;
        this.latch = latch;
    }

    @Override
    public void onGetOaid(String oaid) {
        if (oaid != null) {
            oaidHolder[0] = oaid;
        }
        latch.countDown();
    }
}
