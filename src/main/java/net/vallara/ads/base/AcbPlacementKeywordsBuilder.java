/*
 * Builds a per-placement string of "key:value" pairs joined by commas and stores it in the default
 * preferences under the placement key, where getKeywords reads it back, with "" when nothing is
 * saved.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import net.vallara.ads.common.preference.AcbPreferenceHelper;

public class AcbPlacementKeywordsBuilder {
    private String keywords = "";
    private String age;
    private String gender;
    private String placementKey;

    public AcbPlacementKeywordsBuilder(String placementKey) {
        this.placementKey = placementKey;
    }

    public static String getKeywords(String placementKey) {
        return AcbPreferenceHelper.getDefault().getString(placementKey, "");
    }

    /**
     * Pairs with an empty key or value are skipped. Each added pair ends with a comma that
     * buildAndSave trims.
     */
    public AcbPlacementKeywordsBuilder addKeyword(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            keywords += key + ":" + value + ",";
        }
        return this;
    }

    /**
     * Age and gender are appended as m_age and m_gender, and the last comma is removed. For
     * example, addKeyword("a","1").withAge("20") saves "a:1,m_age:20". An empty result saves
     * nothing and leaves any earlier value in place.
     */
    public String buildAndSave() {
        if (!TextUtils.isEmpty(age)) {
            keywords += "m_age:" + age + ",";
        }
        if (!TextUtils.isEmpty(gender)) {
            keywords += "m_gender:" + gender + ",";
        }
        if (!TextUtils.isEmpty(keywords)) {
            keywords = keywords.substring(0, keywords.length() - 1);
            AcbPreferenceHelper.getDefault().putString(placementKey, keywords);
        }
        return keywords;
    }

    /**
     * Removes only the saved preference; the builder's own fields are kept.
     */
    public void clear() {
        if (AcbPreferenceHelper.getDefault().contains(placementKey)) {
            AcbPreferenceHelper.getDefault().remove(placementKey);
        }
    }

    public AcbPlacementKeywordsBuilder withAge(String age) {
        this.age = age;
        return this;
    }

    public AcbPlacementKeywordsBuilder withGender(String gender) {
        this.gender = gender;
        return this;
    }
}
