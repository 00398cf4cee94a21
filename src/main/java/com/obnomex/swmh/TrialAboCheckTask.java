/*
 * Checks in the background whether the probe Abo product of the first PdfGroup passed is
 * available. When the platform says so, the Abo is finalized for the group's latest document and
 * onPostExecute posts EV_TRIAL_ABO_ACTIVATED.
 */
package com.obnomex.swmh;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfGroup;

public class TrialAboCheckTask extends P4PAsyncTask<PdfGroup, Void, Boolean> {
    public final static String EV_TRIAL_ABO_ACTIVATED = "evTrialAboActivated";

    public TrialAboCheckTask() {
    }


    @Override
    protected Boolean doInBackground(PdfGroup... groupParam) {
        try {
            PdfGroup group = groupParam[0];
            AboProduct trialProduct = group.getProbeAboProduct(true);
            Platform.PlatformResult pr = Platform.probeAboAvailable(group.getGroupId(), trialProduct.getProductId());
            if (pr.comStatus) {
                // The check is marked done whenever the platform call got through, even if its
                // status is false.
                SWMHApp.get().trialAboCheckSetDone(true);
                if (((Platform.ProbeAboResult) pr.result).status) {
                    App.get().finalizeProbeAboSuccess(group.getLatestDoc(), (Platform.ProbeAboResult) pr.result, false);
                    return true;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, such as an empty parameter array, is only printed, and the task
            // reports false.
            t.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The result is never null, since doInBackground only returns true or false.
        if(aBoolean) {
            EV.post(EV_TRIAL_ABO_ACTIVATED, null);
        }
    }
}
