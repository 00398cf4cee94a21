/*
 * Configures this app variant: it turns on boarding, riddles, the ThemenMonitor and
 * usesGoogleAdsInKiosk, builds HCSB_SWMHExternalAbo instances for external subscriptions and
 * decides document access through docAccess_OneGivesBeilageAndProspekte.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.externalAbo.HCSB_SWMHExternalAbo;

public class SpecApp extends SWMHApp
{
    @Override
    public boolean usesBoarding() { return true; }

    @Override
    public ExternalAbo createExternalAboInstance(String uid, String hash)
    {
        return new HCSB_SWMHExternalAbo(uid, hash);
    }

    @Override
    public boolean hasRiddles() { return true; }
    
    @Override
    public boolean hasThemenMonitor() { return true; }
    
    @Override
    public boolean showPasswordReminderInLoginFragment()
    {
        try
        {
            // True only when the main JSON state has a forgottenPWUrl parameter; any exception
            // while reading it counts as absent.
            if(App.get().getState().getMainJSON().getParameter("forgottenPWUrl") != null)
                return true;
        }
        catch(Exception e) { }
        
        return false;
    }
    
    @Override
    public boolean hasDocAccess(PdfDocument pdf)
    {
        return docAccess_OneGivesBeilageAndProspekte(pdf);
    }

    @Override
    public ExternalAbo createExternalAboInstance()
    {
        return new HCSB_SWMHExternalAbo();
    }

    @Override
    public boolean usesGoogleAdsInKiosk() {
        return true;
    }

    @Override
    public SWMHExternalAbo getActiveExtAbo()
    {
        try
        {
            // Returns the first valid abo that is an HCSB_SWMHExternalAbo, or null when there is
            // none or reading the list throws.
            for (ExternalAbo a : ExternalAbo.getValidAbos())
                if (a instanceof HCSB_SWMHExternalAbo)
                    return (SWMHExternalAbo) a;
        }
        catch (Throwable e)
        {

        }

        return null;
    }
}
