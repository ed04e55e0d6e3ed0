/*
 * Turns a config map into two policy settings, the policy-breaking mode and the ad-corner mode.
 * Names are matched case-insensitively, and a missing or unknown value falls back to NONE and
 * POLICY respectively.
 */
package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbPolicyConfig {
    private PolicyBreakingMode policyBreakingMode = PolicyBreakingMode.NONE;
    private AdCornerMode adCornerShowMode = AdCornerMode.POLICY;

    /**
     * A missing key reads as "", which matches no name and so gives the default mode.
     */
    private AcbPolicyConfig(Map<String, ?> config) {
        policyBreakingMode = PolicyBreakingMode.fromString(AcbMapUtils.optString(config, "", "policybreaking_mode"));
        adCornerShowMode = AdCornerMode.fromString(AcbMapUtils.optString(config, "", "adcorner_mode"));
    }

    /**
     * A null map yields null rather than a default config, so callers such as registerView must
     * check for null.
     */
    public static AcbPolicyConfig createPolicyConfig(Map<String, ?> config) {
        if (config == null) return null;
        return new AcbPolicyConfig(config);
    }

    public AdCornerMode getAdCornerShowMode() {
        return adCornerShowMode;
    }

    public PolicyBreakingMode getPolicyBreakingMode() {
        return policyBreakingMode;
    }

    @Override
    public String toString() {
        return super.toString() + ": { " + "\n\tpolicyMode=" + policyBreakingMode.toString() + "\n\tadCornerShow=" + adCornerShowMode.toString() + "\n}";
    }

    public static enum PolicyBreakingMode {
        TOAST, MIDDLEPAGE, NONE;

        /**
         * Keyed by the uppercase name so fromString ignores case; for example, "toast" maps to
         * TOAST.
         */
        private final static HashMap<String, PolicyBreakingMode> valueByName = new HashMap<String, PolicyBreakingMode>();

        static {
            for (PolicyBreakingMode mode : PolicyBreakingMode.values()) {
                valueByName.put(mode.toString().toUpperCase(Locale.US), mode);
            }
        }

        /**
         * Null or any unrecognised name gives NONE.
         */
        public static PolicyBreakingMode fromString(String mode) {
            if (mode == null) {
                return NONE;
            }
            PolicyBreakingMode result = valueByName.get(mode.toUpperCase(Locale.US));
            if (result != null) {
                return result;
            }
            return NONE;
        }
    }


    public static enum AdCornerMode {
        POLICY, ALLSHOW, ALLHIDE;

        /**
         * Uppercase-name lookup, as in PolicyBreakingMode, so "allshow" maps to ALLSHOW.
         */
        private final static HashMap<String, AdCornerMode> valueByName = new HashMap<String, AdCornerMode>();

        static {
            for (AdCornerMode mode : AdCornerMode.values()) {
                valueByName.put(mode.toString().toUpperCase(Locale.US), mode);
            }
        }

        /**
         * Null or any unrecognised name gives POLICY.
         */
        public static AdCornerMode fromString(String mode) {
            if (mode == null) {
                return POLICY;
            }
            AdCornerMode result = valueByName.get(mode.toUpperCase(Locale.US));
            if (result != null) {
                return result;
            }
            return POLICY;
        }

    }
}
