/*
 * Builds Android view trees from a JSON description. fromJson resolves each node's "widget" to a
 * class, keeps its valid "properties" and recurses into "views". inflate instantiates the tree
 * through buildView, which numbers views from a counter shared by all instances and records JSON
 * ids in idMap. It then applies layout properties, then a second pass of ConstraintSet
 * constraints, and optionally fills a layout-class object stored as the root's tag. The view field
 * holds a node's built view only from buildView until applyConstraintProperties clears it.
 */
package net.vallara.ads.common.json2view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class AcbDynamicView {
    /**
     * Static, so numbering continues across every tree and every inflate call instead of
     * restarting per tree.
     */
    private static int nextViewId = 13;
    private Class viewClass;
    private List<AcbDynamicView> children = new ArrayList<>();
    private List<DynamicProperty> properties = new ArrayList<>();
    private View view;

    /**
     * Needs a Context constructor on viewClass; any reflection failure, or a node whose class
     * never resolved, yields null, and the parent then skips that child entirely.
     */
    private View buildView(Context context, AcbDynamicView parent, ViewGroup parentView,
                           HashMap<String, Integer> idMap) {
        if (viewClass == null) {
            return null;
        }

        View v = null;
        try {
            v = (View) viewClass.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (v == null) {
            return null;
        }

        view = v;
        v.setId(nextViewId++);
        v.setLayoutParams(DynamicHelper.createLayoutParams(parentView));
        // The returned string, when non-empty, becomes the key under which this view's numeric id
        // is stored, so later properties can refer to the view by its JSON id.
        String id = DynamicHelper.applyStyleProperties(v, properties);
        if (!TextUtils.isEmpty(id)) {
            idMap.put(id, v.getId());
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Children are built first and get their properties only afterwards, so idMap already
            // holds the ids of every sibling, including later ones, when each child's layout
            // properties are applied.
            List<Pair<AcbDynamicView, View>> builtChildren = new ArrayList<>();
            for (AcbDynamicView child : children) {
                View childView = child.buildView(context, this, vg, idMap);
                if (childView != null) {
                    // Guideline children are still built and still get layout properties, but are
                    // not added to this group.
                    if (!(childView instanceof Guideline)) {
                        vg.addView(childView);
                    }
                    builtChildren.add(new Pair<>(child, childView));
                }
            }
            for (Pair<AcbDynamicView, View> p : builtChildren) {
                DynamicHelper.applyLayoutProperties(p.second, p.first.properties, vg, idMap);
            }
        }

        return v;
    }

    @SuppressWarnings("unchecked")
    private static AcbDynamicView fromJson(Context context, FilePathInfo filePathInfo, JSONObject json) {
        AcbDynamicView view = new AcbDynamicView();
        try {
            String widgetClassName = json.getString("widget");
            // A bare name is tried against the four prefixes in order and the first class that
            // loads wins, e.g. "TextView" becomes android.widget.TextView; if none loads,
            // viewClass stays null and this node builds nothing.
            if (!widgetClassName.contains(".")) {
                final List<String> possiblePackageNamePrefixes = Arrays.asList("android.widget.",
                        "android.support.constraint.",
                        "net.vallara.ads.common.UI.",
                        "net.vallara.ads.base.ContainerView.");
                for (String possiblePackageNamePrefix : possiblePackageNamePrefixes) {
                    String possibleWidgetClassName = possiblePackageNamePrefix + widgetClassName;
                    try {
                        view.viewClass = Class.forName(possibleWidgetClassName);
                    } catch (ClassNotFoundException e) {
                        // not in this package, try the next prefix
                    }
                    if (view.viewClass != null) {
                        break;
                    }
                }
            } else {
                try {
                    view.viewClass = Class.forName(widgetClassName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // getJSONArray throws when "properties" is absent, and that skips the "views" loop
            // too, since both sit in this one try block.
            JSONArray props = json.getJSONArray("properties");
            if (props != null) {
                for (int i = 0; i < props.length(); i++) {
                    DynamicProperty prop = new DynamicProperty(filePathInfo, props.getJSONObject(i));
                    if (prop.isValid()) {
                        view.properties.add(prop);
                    }
                }
            }
            JSONArray jsonArray = json.optJSONArray("views");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    AcbDynamicView child = fromJson(context, filePathInfo, jsonArray.getJSONObject(i));
                    if (child != null) {
                        view.children.add(child);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Runs after buildView, since it reads each node's view; a node whose view is null, including
     * one already processed, returns at once.
     */
    private void applyConstraintProperties(HashMap<String, Integer> idMap) {
        if (view == null) {
            return;
        }

        // All of a ConstraintLayout's children edit one set cloned from its current state, and the
        // set is applied once at the end.
        if (ConstraintLayout.class.isAssignableFrom(viewClass)) {
            ConstraintLayout cl = (ConstraintLayout) view;
            ConstraintSet cs = new ConstraintSet();
            cs.clone(cl);
            for (AcbDynamicView child : children) {
                DynamicHelper.applyConstraintLayoutProperties(child.view, (ViewGroup) view,
                        cs, child.properties, idMap);
            }
            cs.applyTo(cl);
        }

        for (AcbDynamicView child : children) {
            child.applyConstraintProperties(idMap);
        }

        // Dropping the reference keeps the description from holding the built views after
        // inflation.
        view = null;
    }

    public static AcbDynamicView createDynamicView(Context context, FilePathInfo filePathInfo, JSONObject json) {
        if (json == null) {
            return null;
        }

        return fromJson(context, filePathInfo, json);
    }

    public View inflate(Context context) {
        return inflate(context, null, null);
    }

    public View inflate(Context context, ViewGroup parentView) {
        return inflate(context, parentView, null);
    }

    /**
     * parentView and layoutClass may both be null; idMap is fresh per call, so ids from one
     * inflation never leak into another.
     */
    public View inflate(Context context, ViewGroup parentView, Class layoutClass) {
        HashMap<String, Integer> idMap = new HashMap<>();
        View v = buildView(context, null, parentView, idMap);
        if (v == null) {
            return null;
        }

        // The root is not in any parent's children loop, so its own layout properties are applied
        // here, against parentView.
        DynamicHelper.applyLayoutProperties(v, properties, parentView, idMap);
        applyConstraintProperties(idMap);

        // parse fields
        if (layoutClass != null) {
            // layoutClass needs a public no-argument constructor; on any reflection failure the
            // stack trace is printed and the view is returned without a tag.
            try {
                Object layout = layoutClass.getConstructor().newInstance();
                DynamicHelper.parseDynamicView(layout, v, idMap);
                v.setTag(layout);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return v;
    }

    public View inflate(Context context, Class layoutClass) {
        return inflate(context, null, layoutClass);
    }
}
