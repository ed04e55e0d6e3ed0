/*
 * Describes how a native ad maps onto an app layout: a layout resource fixed at construction plus
 * the view IDs of the title, description, icon, primary media, action and choice slots. Each
 * setter returns the same instance so calls can be chained, and any ID that is never set reads
 * back as 0.
 */
package net.vallara.ads.base.ContainerView;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;

public class AcbContentLayout {
    @IdRes
    private int actionId;
    @IdRes
    private int choiceId;
    @IdRes
    private int descriptionId;
    @IdRes
    private int iconId;
    @LayoutRes
    private int layoutId;
    @IdRes
    private int primaryId;
    @IdRes
    private int titleId;

    /**
     * The layout resource can only be given here; there is no setter for it, while every slot ID
     * has one.
     */
    public AcbContentLayout(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    public int getActionId() {
        return this.actionId;
    }

    public int getChoiceId() {
        return this.choiceId;
    }

    public int getDescriptionId() {
        return this.descriptionId;
    }

    public int getIconId() {
        return this.iconId;
    }

    public int getLayoutId() {
        return this.layoutId;
    }

    public int getPrimaryId() {
        return this.primaryId;
    }

    public int getTitleId() {
        return this.titleId;
    }

    public AcbContentLayout setActionId(int actionId) {
        this.actionId = actionId;
        return this;
    }

    public AcbContentLayout setChoiceId(int choiceId) {
        this.choiceId = choiceId;
        return this;
    }

    public AcbContentLayout setDescriptionId(int descriptionId) {
        this.descriptionId = descriptionId;
        return this;
    }

    public AcbContentLayout setIconId(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public AcbContentLayout setPrimaryId(int primaryId) {
        this.primaryId = primaryId;
        return this;
    }

    public AcbContentLayout setTitleId(@IdRes int titleId) {
        this.titleId = titleId;
        return this;
    }
}
