package net.vallara.ads.common.json2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.testing.Builds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcbDynamicViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inflate fills these fields from the views whose "id" property matches the annotation.
     */
    public static class Holder {
        @AcbDynamicViewId(id = "title")
        public View title;
        @AcbDynamicViewId(id = "action")
        public View action;
        @AcbDynamicViewId(id = "body")
        public View body;
    }

    /**
     * The value is always written as a JSON string, even for booleans and floats. The "type" entry
     * says how it is parsed.
     */
    private static String prop(String name, String type, Object value) {
        return "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"value\":" + JSONObject.quote(String.valueOf(value)) + "}";
    }

    private static String node(String widget, String properties, String... views) {
        return "{\"widget\":\"" + widget + "\",\"properties\":[" + properties + "],\"views\":[" + String.join(",", views) + "]}";
    }

    /**
     * Image paths resolve against the cache dir. The inflated root's tag holds the filled holder,
     * which is copied into the caller's.
     */
    private View inflate(String json, Holder holder) throws Exception {
        AcbDynamicView dynamicView = AcbDynamicView.createDynamicView(app,
                new FilePathInfo(FilePathInfo.FilePathType.FILE, app.getCacheDir().getPath()), new JSONObject(json));
        View view = dynamicView.inflate(app, null, Holder.class);
        Holder filled = (Holder) view.getTag();
        holder.title = filled.title;
        holder.action = filled.action;
        holder.body = filled.body;
        return view;
    }

    /** The error reports are written while the SDK logs, which it does in a debug-signed app. */
    @Before
    public void signForDebugging() throws Exception {
        Builds.debug();
        AcbApplicationHelper.init(app);
    }

    @After
    public void forgetDebugging() throws Exception {
        // Back to release so later tests do not write reports.
        Builds.release();
    }

    private static List<String> reports() {
        List<String> result = new ArrayList<>();
        // Reports are logged under DynamicErrorLogger's class name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DynamicErrorLogger.class.getName())) {
            result.add(item.msg);
        }
        return result;
    }

    @Test
    public void propertiesStyleAndLayOutTheViewsAndFillTheHolder() throws Exception {
        String json = node("RelativeLayout", prop("padding", "dimen", "8dp") + "," + prop("background", "color", "#FF203040"),
                node("TextView", prop("id", "string", "title") + "," + prop("text", "string", "Hello") + ","
                        + prop("textColor", "color", "red") + "," + prop("textSize", "dimen", "14sp") + ","
                        + prop("textStyle", "string", "bold") + "," + prop("gravity", "string", "center_vertical|left") + ","
                        + prop("layout_width", "dimen", "match_parent") + "," + prop("layout_alignParentTop", "boolean", true)),
                node("net.vallara.ads.expressad.UI.FlashBubbleTextView", prop("id", "string", "action") + ","
                        + prop("layout_below", "ref", "title") + "," + prop("layout_height", "dimen", "40")),
                node("LinearLayout", prop("orientation", "string", "vertical"),
                        node("TextView", prop("id", "string", "body") + "," + prop("layout_weight", "float", 1.5))));
        Holder holder = new Holder();
        View root = inflate(json, holder);

        assertTrue(root instanceof RelativeLayout);
        // 8dp is scaled by the screen density and rounded to whole pixels.
        assertEquals(Math.round(8 * app.getResources().getDisplayMetrics().density), root.getPaddingLeft());
        TextView title = (TextView) holder.title;
        assertEquals("Hello", title.getText().toString());
        // The colour name "red" becomes 0xFFFF0000.
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, app.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // Gravity names joined by "|" are combined into one value.
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, title.getGravity());
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, title.getLayoutParams().width);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) title.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));

        assertTrue(holder.action instanceof FlashBubbleTextView);
        RelativeLayout.LayoutParams actionParams = (RelativeLayout.LayoutParams) holder.action.getLayoutParams();
        // A "ref" value is resolved to the id the named view was given.
        assertEquals(title.getId(), actionParams.getRule(RelativeLayout.BELOW));
        // A dimension with no unit is taken as pixels, so "40" gives a height of 40.
        assertEquals(40, actionParams.height);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) holder.body.getParent()).getOrientation());
        assertEquals(1.5f, ((LinearLayout.LayoutParams) holder.body.getLayoutParams()).weight, 0);
        assertTrue(reports().isEmpty());
    }

    @Test
    public void constraintsMayNameViewsBuiltLater() throws Exception {
        // The title's top constraint names "action", which is only built after it. "parent" maps
        // to PARENT_ID.
        String json = node("ConstraintLayout", "",
                node("TextView", prop("id", "string", "title") + "," + prop("layout_constraintLeft_toLeftOf", "ref", "parent") + ","
                        + prop("layout_constraintTop_toBottomOf", "ref", "action") + ","
                        + prop("layout_constraintHorizontal_bias", "float", 0.25)),
                node("TextView", prop("id", "string", "action")));
        Holder holder = new Holder();
        inflate(json, holder);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.title.getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.leftToLeft);
        assertEquals(holder.action.getId(), params.topToBottom);
        assertEquals(0.25f, params.horizontalBias, 0);
    }

    @Test
    public void badEntriesAreReportedAndSkippedWhileTheRestApplies() throws Exception {
        // Seven bad entries: six on the title and an unsupported textColor on the RelativeLayout.
        // The unknown widget and the property-less node add no report.
        String json = node("RelativeLayout", prop("textColor", "color", "#FFFFFFFF"),
                node("TextView", prop("id", "string", "title") + "," + prop("text", "string", "kept") + ","
                        + prop("textColor", "color", "not a colour") + "," + prop("text", "colour", "x") + ","
                        + prop("src", "image", "../outside.png") + "," + prop("maxLines", "string", "2") + ","
                        + prop("textStyle", "string", "shiny") + "," + prop("layout_below", "ref", "nowhere")),
                node("NoSuchWidget", prop("id", "string", "action")),
                "{\"widget\":\"LinearLayout\",\"views\":[" + node("TextView", "") + "]}");
        Holder holder = new Holder();
        View root = inflate(json, holder);

        assertEquals("kept", ((TextView) holder.title).getText().toString());
        // The unknown widget is never built, so no view fills "action".
        assertNull(holder.action);
        // the unknown widget is left out; a node without properties is built without its views
        assertEquals(2, ((RelativeLayout) root).getChildCount());
        assertEquals(0, ((LinearLayout) ((RelativeLayout) root).getChildAt(1)).getChildCount());
        List<String> reports = reports();
        assertEquals(reports.toString(), 7, reports.size());
        assertTrue(reports.get(0).startsWith("Invalid attribute value : {\"name\":\"textColor\""));
        assertTrue(reports.get(1).startsWith("Invalid attribute type : {\"name\":\"text\",\"type\":\"colour\""));
        assertTrue(reports.get(2).endsWith(": path must be relative to the theme folder"));
        assertEquals("Unsupported attribute for RelativeLayout : textColor", reports.get(3));
        assertTrue(reports.get(4).startsWith("Invalid attribute type : {\"name\":\"maxLines\""));
        assertTrue(reports.get(5).startsWith("Invalid attribute value : {\"name\":\"textStyle\""));
        assertTrue(reports.get(6).endsWith(": Unknown id"));
    }
}
