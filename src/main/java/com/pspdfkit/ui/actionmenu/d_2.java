/*
 * Stateless function, shared through the single instance a, that passes a list to a static
 * SharingMenu method and returns the same list object.
 */
package com.pspdfkit.ui.actionmenu;

import io.reactivex.functions.Function;

import java.util.List;

public final class d_2 implements Function {
    public static final d_2 a = new d_2();

    private d_2() {
    }

    @Override
    public final Object apply(Object o) throws Exception {
        List list = (List) o;
        SharingMenu.access$3200(list);
        return list;
    }
}
