/*
 * Builds a two-field opt-in body from Modify items; a field that no item covers stays null, and an
 * empty array leaves both null.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;

/**
 * One opt-in to set, {"deliverer": ..., "opt_in": ...}, copied from the values of the given items.
 */
public class ModifyUserOptinParameterInfo {

    private String deliverer;
    private String opt_in;

    public ModifyUserOptinParameterInfo(OptInEntity.Modify[] modify) {
        for (OptInEntity.Modify item : modify) {
            // The second element of keyAndValue is the value. The DELIVERER item sets deliverer
            // and any other item sets opt_in, so a later item of the same kind overwrites an
            // earlier one.
            String value = ManagerEntity.keyAndValue(item.getValue())[1];
            if (item == OptInEntity.Modify.DELIVERER) {
                deliverer = value;
            } else {
                opt_in = value;
            }
        }
    }
}
