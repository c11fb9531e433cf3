/*
 * Holds one process-wide instance pairing a widget type with a widget listener. getInstance
 * returns null until register runs or after clearInstance.
 */
package com.dornetix.cda.Helpers;

import com.dornetix.cda.CustomView.CdaWidgetView;

public class ViewHolderRegistry {

    private CdaWidgetView.WidgetType primaryView;
    private CdaWidgetView.WidgetListener secondaryView;

    private static ViewHolderRegistry instance = null;

    /* Shared holder for a widget type and its listener.
    * */

    public static void clearInstance() {
        instance = null;
    }

    public static ViewHolderRegistry getInstance() {
        return instance;
    }

    /**
     * Creates the instance lazily, then overwrites both fields on every call, so the latest
     * registration wins.
     */
    public static ViewHolderRegistry register(CdaWidgetView.WidgetType primaryView,
                                              CdaWidgetView.WidgetListener secondaryView) {

        if (instance == null) {
            instance = new ViewHolderRegistry();
        }
        instance.primaryView = primaryView;
        instance.secondaryView = secondaryView;

        return instance;
    }

    public CdaWidgetView.WidgetListener getSecondaryView() {
        return secondaryView;
    }

    public CdaWidgetView.WidgetType getPrimaryView() {
        return primaryView;
    }
}
