/*
 * Builds one lookup entry from a JSON object and derives what the adapter displays. A hex value
 * starting with "$" picks a pattern drawable, and any other value is parsed as a colour whose RGB
 * text is precomputed. The adapter in this package reads the package-private colour and pattern
 * getters.
 */
package com.vn.solnotro.vtools.Utility.Items;

import android.graphics.Color;

import com.vn.solnotro.vtools.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupItem {
    private String id, code, vn, en, hex;
    private String rgb;
    private int parseColor, parternRes;

    public LookupItem(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        this.code = jsonObject.getString("code");
        this.vn = jsonObject.getString("vn");

        // The "en" key is optional, and en stays null when it is absent, a case the adapter checks
        // for.
        if(jsonObject.has("en"))
            this.en = jsonObject.getString("en");

        // The id, code, vn and hex keys are required, and getString throws JSONException when one
        // is missing.
        this.hex = jsonObject.getString("hex");

        if(this.hex.startsWith("$")){
            // "$DT1" and "$DT2" have their own drawables, and any other "$" value falls back to
            // partern_dkh. In this branch parseColor stays 0 and rgb stays null.
            if(this.hex.equals("$DT1"))
                this.parternRes = R.drawable.partern_dt1;
            else if(this.hex.equals("$DT2"))
                this.parternRes = R.drawable.partern_dt2;
            else
                this.parternRes = R.drawable.partern_dkh;
        }
        else {
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, and that
            // exception escapes the constructor.
            this.parseColor = Color.parseColor(this.hex);
            com.carto.graphics.Color mapColor = new com.carto.graphics.Color(this.parseColor);
            // For example, "#FF0000" gives "(255, 0, 0)", where alpha is dropped and each channel
            // is cast to int.
            this.rgb = "(" + ((int) mapColor.getR()) + ", " +
                            ((int) mapColor.getG()) + ", " +
                            ((int) mapColor.getB()) + ")";
        }
    }

    public String getCode() {
        return code;
    }

    public String getEn() {
        return en;
    }

    public String getHex() {
        return hex;
    }

    public String getId() {
        return id;
    }

    int getParseColor(){
        return parseColor;
    }

    int getParternRes(){
        return parternRes;
    }

    public String getRgb() {
        return rgb;
    }

    public String getVn() {
        return vn;
    }
}
