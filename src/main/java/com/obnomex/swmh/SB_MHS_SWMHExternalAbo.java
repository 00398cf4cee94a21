/*
 * Decides document access from the "payprivileges" part of a login response. parseProducts reads
 * the first element of that array, where every key is a region code mapped to a privilege object,
 * and keeps only e-paper privileges. hasDocAccess grants a document when any kept privilege covers
 * it by region, release window and delivery weekday. getLoginActiveRegionCodes lists the region
 * codes of the kept privileges, so it returns an empty list until parseProducts has filled them.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.externalAbo.MHS_SWMHExternalAbo;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SB_MHS_SWMHExternalAbo extends MHS_SWMHExternalAbo
{
    private List<PayPrivilege> privileges;

    public SB_MHS_SWMHExternalAbo()
    {

    }

    public SB_MHS_SWMHExternalAbo(String user, String password)
    {
        super(user, password);
    }

    /**
     * One region's entitlement: a validity window and a map from lowercase English weekday names
     * to whether that day is delivered.
     */
    private static class PayPrivilege
    {
        private String regionCode;
        private boolean ePaper;
        private Date validFrom;
        private Date validTill;
        private Map<String, Boolean> deliveryDays;

        public PayPrivilege(String regionCode, JSONObject privilegeJSON) throws JSONException
        {
            this.regionCode = regionCode;
            if (privilegeJSON != null)
            {
                this.ePaper = privilegeJSON.optBoolean("ePaper");
                boolean paidContent = privilegeJSON.optBoolean("paidContent");
                // A missing field and the string "0" are handled alike and leave that side of the
                // window open.
                String validFrom = "0";
                if (privilegeJSON.has("validFrom"))
                {
                    validFrom = privilegeJSON.getString("validFrom");
                }
                String validTill = "0";
                if (privilegeJSON.has("validTill"))
                {
                    validTill = privilegeJSON.getString("validTill");
                }

                if (validFrom.equalsIgnoreCase("0"))
                {
                    // Open starts become 90 days before now and open ends 90 days after now; the
                    // long literals keep 90*24*60*60*1000 = 7,776,000,000 ms from overflowing int.
                    // Other values are Unix seconds, multiplied by 1000 for Date's milliseconds.
                    this.validFrom = new Date(new Date().getTime() - 90l * 24l * 60l * 60l * 1000l);
                }
                else
                {
                    this.validFrom = new Date(Long.parseLong(validFrom) * 1000l);
                }

                if (validTill.equalsIgnoreCase("0"))
                {
                    this.validTill = new Date(new Date().getTime() + 90l * 24l * 60l * 60l * 1000l);
                }
                else
                {
                    this.validTill = new Date(Long.parseLong(validTill) * 1000l);
                }

                JSONObject deliveryDaysJSON = privilegeJSON.optJSONObject("deliveryDays");
                if (deliveryDaysJSON != null)
                {
                    this.deliveryDays = new HashMap<>();
                    // getBoolean throws JSONException for a non-boolean day value, which ends the
                    // whole parse in parseProducts.
                    for (Iterator<String> iter = deliveryDaysJSON.keys(); iter.hasNext(); )
                    {
                        String dayKey = iter.next();
                        this.deliveryDays.put(dayKey, deliveryDaysJSON.getBoolean(dayKey));
                    }
                }
            }
        }

        public String getRegionCode()
        {
            return this.regionCode;
        }

        public boolean coversDocument(PdfDocument doc)
        {
            // Region codes are compared with the document group's short name without regard to
            // case.
            if (this.regionCode == null || !this.regionCode.equalsIgnoreCase(doc.getGroup().getShortName()))
            {
                return false;
            }

            Date releaseDate = doc.getReleaseDateFull();
            if (this.validFrom == null || this.validTill == null || releaseDate == null)
            {
                return false;
            }

            // The weekday is formatted in Locale.US and lowercased, so a Saturday issue looks up
            // the key "saturday" whatever the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
            String dayName = sdf.format(releaseDate);

            // Both ends count as inside: the same-day checks admit issues released on the first or
            // last day even when their time of day lies outside the exact bounds.
            boolean isDocumentInTimeFrame = (releaseDate.after(this.validFrom) && releaseDate.before(this.validTill))
                    || DateUtils.isSameDay(releaseDate, this.validFrom) || DateUtils.isSameDay(releaseDate, this.validTill);

            return isDocumentInTimeFrame && this.deliveryDays.get(dayName.toLowerCase());
        }

        public boolean isEPaper()
        {
            return ePaper;
        }
    }

    public List<String> getLoginActiveRegionCodes()
    {
        List<String> regionCodes = new ArrayList<>();

        if (this.privileges != null && this.privileges.size() > 0)
        {
            for (PayPrivilege p : this.privileges)
            {
                regionCodes.add(p.getRegionCode());
            }
        }

        return regionCodes;
    }

    @Override
    protected String getClientID()
    {
        return "YOUR_CLIENT_ID";
    }

    @Override
    protected String getClientSecret()
    {
        return "YOUR_CLIENT_SECRET";
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc)
    {
        // No privileges, whether parsing never ran or found none, means no access.
        if (this.privileges == null || this.privileges.size() == 0)
        {
            return false;
        }

        for (PayPrivilege pv : this.privileges)
        {
            if (pv.coversDocument(doc))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void parseProducts()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject(mLastLoginResponse);

            // Without the key, the earlier privilege list, or null, stays in place.
            if (!json.has("payprivileges"))
            {
                return;
            }

            // The list is replaced before reading, so a JSONException part way through leaves only
            // the privileges read so far.
            this.privileges = new ArrayList<>();
            JSONArray payPrivileges = json.getJSONArray("payprivileges");

            JSONObject privilege = payPrivileges.getJSONObject(0);
            for (Iterator<String> iter = privilege.keys(); iter.hasNext(); )
            {
                String regionCode = iter.next();

                PayPrivilege pp = new PayPrivilege(regionCode, privilege.getJSONObject(regionCode));

                // Privileges without the ePaper flag are dropped and grant nothing.
                if (pp.isEPaper())
                {
                    this.privileges.add(pp);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected String[] getAboAccessItems()
    {
        return new String[0];
    }
}
