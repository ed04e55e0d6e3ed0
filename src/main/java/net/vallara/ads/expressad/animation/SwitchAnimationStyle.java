/*
 * Maps a loosely typed setting to one of the switch animations and hands playback to it; names
 * match case-insensitively, numbers select by declaration order, and anything unknown falls back
 * to the slide style.
 */
package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

public enum SwitchAnimationStyle {
    /* 滑动切换 */
    SwitchStyle1(new SlideSwitchAnimation()),
    /* 立刻切换 */
    SwitchStyle2(new InstantSwitchAnimation())
    ;

    private static final SwitchAnimationStyle DEFAULT_STYLE = SwitchStyle1;
    /**
     * Cached so index lookups do not clone the values array on each call; index 0 is the slide
     * style and 1 the instant one.
     */
    private static SwitchAnimationStyle[] STYLES = values();

    private SwitchAnimation animation;

    private static SwitchAnimationStyle byIndex(int index) {
        return STYLES[index];
    }

    private SwitchAnimationStyle(SwitchAnimation animation) {
        this.animation = animation;
    }

    /**
     * A string is tried first as a style name, then as an index: "switchstyle2" and "1" both give
     * the instant style, while "5", "-1" or "abc" end in a caught exception and give the default.
     */
    public static SwitchAnimationStyle from(Object value) {
        if (value == null) {
            return DEFAULT_STYLE;
        } else if (value instanceof String) {
            String str = (String) value;
            for (SwitchAnimationStyle style : SwitchAnimationStyle.values()) {
                if (str.equalsIgnoreCase(style.name())) {
                    return style;
                }
            }
            try {
                return byIndex(Integer.parseInt(str));
            } catch (Exception e) {
                return DEFAULT_STYLE;
            }
        } else if (value instanceof Integer) {
            Integer i = (Integer) value;
            try {
                return byIndex(i);
            } catch (Exception e) {
                return DEFAULT_STYLE;
            }
        }
        return DEFAULT_STYLE;
    }

    public void startSwitchAdAnimation(AcbExpressAdView expressAdView, View prevView, View newView, Runnable endAction) {
        animation.playSwitch(expressAdView, prevView, newView, endAction);
    }
}
