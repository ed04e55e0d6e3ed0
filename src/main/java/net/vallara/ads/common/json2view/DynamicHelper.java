package net.vallara.ads.common.json2view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies a node's properties to the view built for it, in three passes: style properties (all
 * names not starting with "layout_"), layout properties ("layout_*" except the constraint ones)
 * and ConstraintLayout constraints ("layout_constraint*"). A name the view or its layout params do
 * not support, a value of the wrong type and an unknown value are reported and skipped.
 */
class DynamicHelper {
    /**
     * The pattern must match the whole name. "layout_constraintLeft_toRightOf" gives group 1
     * "Left" and group 2 "Right", both keys of CONSTRAINT_SIDES.
     */
    private static final Pattern CONSTRAINT_CONNECTION =
            Pattern.compile("layout_constraint(Left|Right|Top|Bottom|Baseline|Start|End)_to(Left|Right|Top|Bottom|Baseline|Start|End)Of");

    private static final Map<String, Integer> GRAVITIES = new HashMap<>();
    private static final Map<String, Integer> RELATIVE_SIBLING_RULES = new HashMap<>();
    private static final Map<String, Integer> RELATIVE_PARENT_RULES = new HashMap<>();
    private static final Map<String, Integer> CONSTRAINT_SIDES = new HashMap<>();

    static {
        GRAVITIES.put("top", Gravity.TOP);
        GRAVITIES.put("bottom", Gravity.BOTTOM);
        GRAVITIES.put("left", Gravity.LEFT);
        GRAVITIES.put("right", Gravity.RIGHT);
        GRAVITIES.put("start", Gravity.START);
        GRAVITIES.put("end", Gravity.END);
        GRAVITIES.put("center", Gravity.CENTER);
        GRAVITIES.put("center_vertical", Gravity.CENTER_VERTICAL);
        GRAVITIES.put("center_horizontal", Gravity.CENTER_HORIZONTAL);
        GRAVITIES.put("fill", Gravity.FILL);
        GRAVITIES.put("fill_vertical", Gravity.FILL_VERTICAL);
        GRAVITIES.put("fill_horizontal", Gravity.FILL_HORIZONTAL);

        RELATIVE_SIBLING_RULES.put("layout_above", RelativeLayout.ABOVE);
        RELATIVE_SIBLING_RULES.put("layout_below", RelativeLayout.BELOW);
        RELATIVE_SIBLING_RULES.put("layout_toLeftOf", RelativeLayout.LEFT_OF);
        RELATIVE_SIBLING_RULES.put("layout_toRightOf", RelativeLayout.RIGHT_OF);
        RELATIVE_SIBLING_RULES.put("layout_alignTop", RelativeLayout.ALIGN_TOP);
        RELATIVE_SIBLING_RULES.put("layout_alignBottom", RelativeLayout.ALIGN_BOTTOM);
        RELATIVE_SIBLING_RULES.put("layout_alignLeft", RelativeLayout.ALIGN_LEFT);
        RELATIVE_SIBLING_RULES.put("layout_alignRight", RelativeLayout.ALIGN_RIGHT);
        RELATIVE_SIBLING_RULES.put("layout_alignBaseline", RelativeLayout.ALIGN_BASELINE);

        RELATIVE_PARENT_RULES.put("layout_alignParentTop", RelativeLayout.ALIGN_PARENT_TOP);
        RELATIVE_PARENT_RULES.put("layout_alignParentBottom", RelativeLayout.ALIGN_PARENT_BOTTOM);
        RELATIVE_PARENT_RULES.put("layout_alignParentLeft", RelativeLayout.ALIGN_PARENT_LEFT);
        RELATIVE_PARENT_RULES.put("layout_alignParentRight", RelativeLayout.ALIGN_PARENT_RIGHT);
        RELATIVE_PARENT_RULES.put("layout_centerInParent", RelativeLayout.CENTER_IN_PARENT);
        RELATIVE_PARENT_RULES.put("layout_centerHorizontal", RelativeLayout.CENTER_HORIZONTAL);
        RELATIVE_PARENT_RULES.put("layout_centerVertical", RelativeLayout.CENTER_VERTICAL);

        CONSTRAINT_SIDES.put("Left", ConstraintSet.LEFT);
        CONSTRAINT_SIDES.put("Right", ConstraintSet.RIGHT);
        CONSTRAINT_SIDES.put("Top", ConstraintSet.TOP);
        CONSTRAINT_SIDES.put("Bottom", ConstraintSet.BOTTOM);
        CONSTRAINT_SIDES.put("Baseline", ConstraintSet.BASELINE);
        CONSTRAINT_SIDES.put("Start", ConstraintSet.START);
        CONSTRAINT_SIDES.put("End", ConstraintSet.END);
    }

    /**
     * Wrap-content params of the parent's own kind; plain margin params when there is no parent or
     * its kind is not one of ConstraintLayout, RelativeLayout, LinearLayout and FrameLayout.
     */
    static ViewGroup.LayoutParams createLayoutParams(ViewGroup parent) {
        // Both sizes stay WRAP_CONTENT unless layout_width or layout_height is given.
        int size = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Subclasses match their base type, so a ScrollView, being a FrameLayout, gets FrameLayout
        // params.
        if (parent instanceof ConstraintLayout) {
            return new ConstraintLayout.LayoutParams(size, size);
        } else if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(size, size);
        } else if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(size, size);
        } else if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(size, size);
        }
        // Margin params still let layout_margin* apply under an unknown parent.
        return new ViewGroup.MarginLayoutParams(size, size);
    }

    /**
     * Applies every property not starting with "layout_" and returns the value of "id", or null.
     */
    static String applyStyleProperties(View v, List<DynamicProperty> props) {
        String id = null;
        for (DynamicProperty prop : props) {
            String name = prop.getName();
            // The layout pass applies these once the view has its layout params.
            if (name.startsWith("layout_")) {
                continue;
            }
            // The id is returned rather than set, so the caller can map the name to a numeric id.
            // If "id" appears twice, the last valid one wins.
            if (name.equals("id")) {
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.STRING)) {
                    id = prop.getString();
                }
                continue;
            }
            applyStyleProperty(v, prop);
        }
        return id;
    }

    private static void applyStyleProperty(View v, DynamicProperty prop) {
        DisplayMetrics metrics = v.getResources().getDisplayMetrics();
        switch (prop.getName()) {
            case "text":
                if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.STRING)) {
                    ((TextView) v).setText(prop.getString());
                }
                break;
            case "textColor":
                if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.COLOR)) {
                    ((TextView) v).setTextColor(prop.getInt());
                }
                break;
            case "textSize":
                if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.DIMEN)) {
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, prop.getDimension(metrics));
                }
                break;
            case "textStyle":
                if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.STRING)) {
                    int style = parseTextStyle(prop.getString());
                    if (style < 0) {
                        DynamicErrorLogger.logInvalidValue(prop);
                    } else {
                        TextView tv = (TextView) v;
                        // Passing the current typeface keeps a font family set earlier and changes
                        // only the style.
                        tv.setTypeface(tv.getTypeface(), style);
                    }
                }
                break;
            case "font":
                if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.FONT)) {
                    Typeface typeface = prop.getTypeface(v.getContext());
                    if (typeface == null) {
                        DynamicErrorLogger.logFontNotFound(prop);
                    } else {
                        // keeps a textStyle given before the font
                        TextView tv = (TextView) v;
                        tv.setTypeface(typeface, tv.getTypeface() != null ? tv.getTypeface().getStyle() : Typeface.NORMAL);
                    }
                }
                break;
            case "gravity":
                // LinearLayout is tested first because it is not a TextView. Any other
                // non-TextView is reported as unsupported.
                if (v instanceof LinearLayout) {
                    if (accepts(v, v, LinearLayout.class, prop, DynamicProperty.Type.STRING)) {
                        int gravity = parseGravity(prop);
                        // -1 has already been reported by parseGravity. No real gravity value is
                        // negative.
                        if (gravity != -1) {
                            ((LinearLayout) v).setGravity(gravity);
                        }
                    }
                } else if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.STRING)) {
                    int gravity = parseGravity(prop);
                    if (gravity != -1) {
                        ((TextView) v).setGravity(gravity);
                    }
                }
                break;
            case "maxLines":
                if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.INTEGER)) {
                    ((TextView) v).setMaxLines(prop.getInt());
                }
                break;
            case "ellipsize":
                if (accepts(v, v, TextView.class, prop, DynamicProperty.Type.STRING)) {
                    try {
                        ((TextView) v).setEllipsize(TextUtils.TruncateAt.valueOf(prop.getString().toUpperCase(Locale.US)));
                    } catch (IllegalArgumentException e) {
                        DynamicErrorLogger.logInvalidValue(prop);
                    }
                }
                break;
            case "src":
                if (accepts(v, v, ImageView.class, prop, DynamicProperty.Type.IMAGE)) {
                    Drawable drawable = prop.getDrawable(v.getContext());
                    if (drawable == null) {
                        DynamicErrorLogger.logInvalidValueWithReason(prop, "Image not found");
                    } else {
                        ((ImageView) v).setImageDrawable(drawable);
                    }
                }
                break;
            case "scaleType":
                if (accepts(v, v, ImageView.class, prop, DynamicProperty.Type.STRING)) {
                    try {
                        ((ImageView) v).setScaleType(ImageView.ScaleType.valueOf(prop.getString().toUpperCase(Locale.US)));
                    } catch (IllegalArgumentException e) {
                        DynamicErrorLogger.logInvalidValue(prop);
                    }
                }
                break;
            case "background":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.COLOR, DynamicProperty.Type.IMAGE)) {
                    // accepts allowed only COLOR or IMAGE, so the else branch is an IMAGE.
                    if (prop.getType() == DynamicProperty.Type.COLOR) {
                        v.setBackgroundColor(prop.getInt());
                    } else {
                        Drawable drawable = prop.getDrawable(v.getContext());
                        if (drawable == null) {
                            DynamicErrorLogger.logInvalidValueWithReason(prop, "Image not found");
                        } else {
                            v.setBackground(drawable);
                        }
                    }
                }
                break;
            case "visibility":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.STRING)) {
                    String value = prop.getString();
                    // The values are case-sensitive, so "Visible" is reported as invalid.
                    if (value.equals("visible")) {
                        v.setVisibility(View.VISIBLE);
                    } else if (value.equals("invisible")) {
                        v.setVisibility(View.INVISIBLE);
                    } else if (value.equals("gone")) {
                        v.setVisibility(View.GONE);
                    } else {
                        DynamicErrorLogger.logInvalidValue(prop);
                    }
                }
                break;
            case "alpha":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.FLOAT)) {
                    v.setAlpha(prop.getFloat());
                }
                break;
            case "padding":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.DIMEN)) {
                    int padding = prop.getDimensionPixelSize(metrics);
                    // This sets all four sides. Properties apply in list order, so a later
                    // paddingLeft overrides one side, and an earlier one is overwritten.
                    v.setPadding(padding, padding, padding, padding);
                }
                break;
            case "paddingLeft":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.DIMEN)) {
                    // The other three sides are kept from the view's current padding.
                    v.setPadding(prop.getDimensionPixelSize(metrics), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
                }
                break;
            case "paddingTop":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.DIMEN)) {
                    v.setPadding(v.getPaddingLeft(), prop.getDimensionPixelSize(metrics), v.getPaddingRight(), v.getPaddingBottom());
                }
                break;
            case "paddingRight":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.DIMEN)) {
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), prop.getDimensionPixelSize(metrics), v.getPaddingBottom());
                }
                break;
            case "paddingBottom":
                if (accepts(v, v, View.class, prop, DynamicProperty.Type.DIMEN)) {
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), prop.getDimensionPixelSize(metrics));
                }
                break;
            case "orientation":
                // a Guideline's orientation is read in the constraint pass
                if (v instanceof Guideline) {
                    break;
                }
                if (accepts(v, v, LinearLayout.class, prop, DynamicProperty.Type.STRING)) {
                    // The LinearLayout constants are 0 and 1, so -1 cannot be mistaken for an
                    // orientation.
                    int orientation = parseOrientation(prop, LinearLayout.HORIZONTAL, LinearLayout.VERTICAL);
                    if (orientation != -1) {
                        ((LinearLayout) v).setOrientation(orientation);
                    }
                }
                break;
            default:
                // An unknown name is reported and skipped, and the remaining properties still
                // apply.
                DynamicErrorLogger.logUnsupportedAttribute(v, prop);
                break;
        }
    }

    /**
     * Applies the "layout_*" properties to the view's layout params. Constraint properties are
     * left to the constraint pass; they are reported here only when the parent is no
     * ConstraintLayout.
     */
    static void applyLayoutProperties(View v, List<DynamicProperty> props, ViewGroup parent, HashMap<String, Integer> idMap) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        DisplayMetrics metrics = v.getResources().getDisplayMetrics();
        for (DynamicProperty prop : props) {
            String name = prop.getName();
            if (!name.startsWith("layout_")) {
                continue;
            }
            if (name.startsWith("layout_constraint")) {
                // These are reported here because the constraint pass handles them only under a
                // ConstraintLayout.
                if (!(lp instanceof ConstraintLayout.LayoutParams)) {
                    DynamicErrorLogger.logUnsupportedAttribute(v, prop);
                }
                continue;
            }
            applyLayoutProperty(v, lp, prop, idMap, metrics);
        }
        // Setting the params back makes the view request a new layout with the changed values.
        v.setLayoutParams(lp);
    }

    private static void applyLayoutProperty(View v, ViewGroup.LayoutParams lp, DynamicProperty prop,
                                            HashMap<String, Integer> idMap, DisplayMetrics metrics) {
        String name = prop.getName();
        if (RELATIVE_SIBLING_RULES.containsKey(name)) {
            if (accepts(v, lp, RelativeLayout.LayoutParams.class, prop, DynamicProperty.Type.REF)) {
                // "parent" is not special here. It resolves only if some node used it as its id.
                Integer anchor = resolveId(prop, idMap, false);
                if (anchor != null) {
                    ((RelativeLayout.LayoutParams) lp).addRule(RELATIVE_SIBLING_RULES.get(name), anchor);
                }
            }
            return;
        }
        if (RELATIVE_PARENT_RULES.containsKey(name)) {
            if (accepts(v, lp, RelativeLayout.LayoutParams.class, prop, DynamicProperty.Type.BOOLEAN)) {
                ((RelativeLayout.LayoutParams) lp).addRule(RELATIVE_PARENT_RULES.get(name), prop.getBoolean() ? RelativeLayout.TRUE : 0);
            }
            return;
        }
        switch (name) {
            case "layout_width":
                if (accepts(v, lp, ViewGroup.LayoutParams.class, prop, DynamicProperty.Type.DIMEN)) {
                    // match_parent and wrap_content come back as -1 and -2, the LayoutParams
                    // constants.
                    lp.width = prop.getDimensionPixelSize(metrics);
                }
                break;
            case "layout_height":
                if (accepts(v, lp, ViewGroup.LayoutParams.class, prop, DynamicProperty.Type.DIMEN)) {
                    lp.height = prop.getDimensionPixelSize(metrics);
                }
                break;
            case "layout_margin":
                if (accepts(v, lp, ViewGroup.MarginLayoutParams.class, prop, DynamicProperty.Type.DIMEN)) {
                    // This sets all four margins. A later side-specific margin overrides one of
                    // them.
                    int margin = prop.getDimensionPixelSize(metrics);
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(margin, margin, margin, margin);
                }
                break;
            case "layout_marginLeft":
                if (accepts(v, lp, ViewGroup.MarginLayoutParams.class, prop, DynamicProperty.Type.DIMEN)) {
                    ((ViewGroup.MarginLayoutParams) lp).leftMargin = prop.getDimensionPixelSize(metrics);
                }
                break;
            case "layout_marginTop":
                if (accepts(v, lp, ViewGroup.MarginLayoutParams.class, prop, DynamicProperty.Type.DIMEN)) {
                    ((ViewGroup.MarginLayoutParams) lp).topMargin = prop.getDimensionPixelSize(metrics);
                }
                break;
            case "layout_marginRight":
                if (accepts(v, lp, ViewGroup.MarginLayoutParams.class, prop, DynamicProperty.Type.DIMEN)) {
                    ((ViewGroup.MarginLayoutParams) lp).rightMargin = prop.getDimensionPixelSize(metrics);
                }
                break;
            case "layout_marginBottom":
                if (accepts(v, lp, ViewGroup.MarginLayoutParams.class, prop, DynamicProperty.Type.DIMEN)) {
                    ((ViewGroup.MarginLayoutParams) lp).bottomMargin = prop.getDimensionPixelSize(metrics);
                }
                break;
            case "layout_gravity":
                // LinearLayout params are tested first. Any other params must be FrameLayout's or
                // the property is reported.
                if (lp instanceof LinearLayout.LayoutParams) {
                    if (accepts(v, lp, LinearLayout.LayoutParams.class, prop, DynamicProperty.Type.STRING)) {
                        int gravity = parseGravity(prop);
                        if (gravity != -1) {
                            ((LinearLayout.LayoutParams) lp).gravity = gravity;
                        }
                    }
                } else if (accepts(v, lp, FrameLayout.LayoutParams.class, prop, DynamicProperty.Type.STRING)) {
                    int gravity = parseGravity(prop);
                    if (gravity != -1) {
                        ((FrameLayout.LayoutParams) lp).gravity = gravity;
                    }
                }
                break;
            case "layout_weight":
                if (accepts(v, lp, LinearLayout.LayoutParams.class, prop, DynamicProperty.Type.FLOAT)) {
                    ((LinearLayout.LayoutParams) lp).weight = prop.getFloat();
                }
                break;
            default:
                DynamicErrorLogger.logUnsupportedAttribute(v, prop);
                break;
        }
    }

    /**
     * Writes the child's "layout_constraint*" properties (and a Guideline's orientation) into cs.
     * A child whose class did not resolve has no view and is skipped.
     */
    static void applyConstraintLayoutProperties(View child, ViewGroup parent, ConstraintSet cs,
                                                List<DynamicProperty> props, HashMap<String, Integer> idMap) {
        if (child == null) {
            return;
        }
        int id = child.getId();
        DisplayMetrics metrics = child.getResources().getDisplayMetrics();

        // A Guideline is not added to the layout; ConstraintSet.applyTo adds one for it.
        if (child instanceof Guideline) {
            // Vertical is used when orientation is missing or invalid.
            int orientation = ConstraintSet.VERTICAL_GUIDELINE;
            for (DynamicProperty prop : props) {
                if (prop.getName().equals("orientation") && accepts(child, child, Guideline.class, prop, DynamicProperty.Type.STRING)) {
                    int value = parseOrientation(prop, ConstraintSet.HORIZONTAL_GUIDELINE, ConstraintSet.VERTICAL_GUIDELINE);
                    if (value != -1) {
                        orientation = value;
                    }
                }
            }
            // The guideline is created before the loop so the guide_* setters below act on it with
            // its orientation.
            cs.create(id, orientation);
        }

        for (DynamicProperty prop : props) {
            String name = prop.getName();
            // All other properties were handled by the style and layout passes.
            if (!name.startsWith("layout_constraint")) {
                continue;
            }
            Matcher matcher = CONSTRAINT_CONNECTION.matcher(name);
            if (matcher.matches()) {
                if (accepts(child, child, View.class, prop, DynamicProperty.Type.REF)) {
                    // Here "parent" resolves to ConstraintSet.PARENT_ID.
                    Integer target = resolveId(prop, idMap, true);
                    if (target != null) {
                        try {
                            // The regex groups can only be keys of CONSTRAINT_SIDES, so neither
                            // lookup returns null.
                            cs.connect(id, CONSTRAINT_SIDES.get(matcher.group(1)), target, CONSTRAINT_SIDES.get(matcher.group(2)));
                        } catch (IllegalArgumentException e) {
                            // e.g. a left side constrained to a top side
                            DynamicErrorLogger.logInvalidValueWithReason(prop, e.getMessage());
                        }
                    }
                }
                // This skips the switch, whose default would report a connection as unsupported.
                continue;
            }
            switch (name) {
                case "layout_constraintHorizontal_bias":
                    if (accepts(child, child, View.class, prop, DynamicProperty.Type.FLOAT)) {
                        // The bias runs from 0 to 1; 0.5 centres the view between its constraints.
                        cs.setHorizontalBias(id, prop.getFloat());
                    }
                    break;
                case "layout_constraintVertical_bias":
                    if (accepts(child, child, View.class, prop, DynamicProperty.Type.FLOAT)) {
                        cs.setVerticalBias(id, prop.getFloat());
                    }
                    break;
                case "layout_constraintDimensionRatio":
                    if (accepts(child, child, View.class, prop, DynamicProperty.Type.STRING)) {
                        // The ratio string is passed through as written, for example "16:9" or
                        // "H,16:9".
                        cs.setDimensionRatio(id, prop.getString());
                    }
                    break;
                case "layout_constraintGuide_begin":
                    if (accepts(child, child, Guideline.class, prop, DynamicProperty.Type.DIMEN)) {
                        cs.setGuidelineBegin(id, prop.getDimensionPixelSize(metrics));
                    }
                    break;
                case "layout_constraintGuide_end":
                    if (accepts(child, child, Guideline.class, prop, DynamicProperty.Type.DIMEN)) {
                        cs.setGuidelineEnd(id, prop.getDimensionPixelSize(metrics));
                    }
                    break;
                case "layout_constraintGuide_percent":
                    if (accepts(child, child, Guideline.class, prop, DynamicProperty.Type.FLOAT)) {
                        cs.setGuidelinePercent(id, prop.getFloat());
                    }
                    break;
                default:
                    DynamicErrorLogger.logUnsupportedAttribute(child, prop);
                    break;
            }
        }
    }

    /**
     * Fills each holder field marked @AcbDynamicViewId(id = "x") with the view whose node had the
     * property id "x"; fields whose id no node had are left as they are.
     */
    static void parseDynamicView(Object holder, View root, HashMap<String, Integer> idMap) {
        // getDeclaredFields covers only the holder's own class, not its superclasses.
        for (Field field : holder.getClass().getDeclaredFields()) {
            AcbDynamicViewId annotation = field.getAnnotation(AcbDynamicViewId.class);
            if (annotation == null) {
                continue;
            }
            Integer viewId = idMap.get(annotation.id());
            // A field whose id is unknown keeps whatever value it had.
            if (viewId == null) {
                continue;
            }
            try {
                // This lets private fields be filled.
                field.setAccessible(true);
                // findViewById returns null when no view under root has that id, and the field is
                // then set to null.
                field.set(holder, root.findViewById(viewId));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when target is a kind the property applies to and the property has one of the types;
     * otherwise the mismatch is reported against the view.
     */
    private static boolean accepts(View v, Object target, Class<?> kind, DynamicProperty prop, DynamicProperty.Type... types) {
        // The kind is checked first, so each property gets a single report even when both kind and
        // type are wrong.
        if (!kind.isInstance(target)) {
            DynamicErrorLogger.logUnsupportedAttribute(v, prop);
            return false;
        }
        for (DynamicProperty.Type type : types) {
            if (prop.getType() == type) {
                return true;
            }
        }
        DynamicErrorLogger.logInvalidType(prop);
        return false;
    }

    /**
     * The numeric id of a sibling named by a REF value; "parent" is accepted where the parent can
     * be named (constraints). Null, reported, when the name is unknown.
     */
    private static Integer resolveId(DynamicProperty prop, HashMap<String, Integer> idMap, boolean parentAllowed) {
        String name = prop.getString();
        // "parent" is checked before idMap, so a node with id "parent" cannot be a constraint
        // target.
        if (parentAllowed && name.equals("parent")) {
            return ConstraintSet.PARENT_ID;
        }
        Integer id = idMap.get(name);
        if (id == null) {
            DynamicErrorLogger.logInvalidValueWithReason(prop, "Unknown id");
        }
        return id;
    }

    /**
     * "center_vertical|left" and the like; -1, reported, for an unknown name.
     */
    private static int parseGravity(DynamicProperty prop) {
        int gravity = 0;
        // Tokens are trimmed, so "center_vertical | left" gives CENTER_VERTICAL|LEFT. An empty
        // value splits to one empty token and is rejected.
        for (String token : prop.getString().split("\\|")) {
            Integer value = GRAVITIES.get(token.trim());
            if (value == null) {
                DynamicErrorLogger.logInvalidValue(prop);
                return -1;
            }
            gravity |= value;
        }
        return gravity;
    }

    /**
     * "normal", "bold", "italic" or "bold|italic"; -1 for anything else.
     */
    private static int parseTextStyle(String value) {
        int style = Typeface.NORMAL;
        // "bold|italic" gives BOLD|ITALIC, which is 1|2 = 3 (BOLD_ITALIC). "normal|bold" gives
        // BOLD. The caller reports -1.
        for (String token : value.split("\\|")) {
            String name = token.trim();
            if (name.equals("bold")) {
                style |= Typeface.BOLD;
            } else if (name.equals("italic")) {
                style |= Typeface.ITALIC;
            } else if (!name.equals("normal")) {
                return -1;
            }
        }
        return style;
    }

    /**
     * "horizontal" or "vertical"; -1, reported, for anything else.
     */
    private static int parseOrientation(DynamicProperty prop, int horizontal, int vertical) {
        // Matching is case-sensitive.
        if (prop.getString().equals("horizontal")) {
            return horizontal;
        } else if (prop.getString().equals("vertical")) {
            return vertical;
        }
        DynamicErrorLogger.logInvalidValue(prop);
        return -1;
    }
}
