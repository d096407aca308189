/*
 * Behaves like the base context, except that resources and the class loader come from the
 * ResourceHelper. The helper is asked again on every call, so whatever it holds at that moment is
 * used; everything else goes to the base.
 */
package com.elvorix.util.resources;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.elvorix.resources.ResourceHelper;

/** A Context whose resources and class loader are those of a ResourceHelper. */
public final class ResourceContext extends ContextWrapper {
    private final ResourceHelper helper;

    public ResourceContext(Context base, ResourceHelper helper) {
        super(base);
        this.helper = helper;
    }

    @Override
    public Resources getResources() {
        return helper.getResources();
    }

    @Override
    public ClassLoader getClassLoader() {
        return helper.getClassLoader();
    }
}
