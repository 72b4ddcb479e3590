/*
 * Rounds floats to two decimal places and flattens a Bundle into a JSON string; the two helpers
 * keep no state.
 */
package com.android.linkboost.multi;

import android.os.Bundle;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertUtils {
    /**
     * The BigDecimal constructor throws for NaN or infinite input, and that input is returned
     * unchanged; otherwise the exact binary value is rounded half-up, so 3.14159f gives 3.14.
     */
    public static float roundToTwoDecimals(float value) {
        BigDecimal decimal;
        try {
            decimal = new BigDecimal(value);
        } catch (NumberFormatException e) {
            return value;
        }
        decimal = decimal.setScale(2, RoundingMode.HALF_UP);
        return decimal.floatValue();
    }

    public static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                // wrap returns null for a value it cannot convert, and put with a null value drops
                // the key.
                Object value = JSONObject.wrap(bundle.get(key));
                json.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
