/*
 * Lists the root views of the process's windows, using WindowInspector on Android Q and later and,
 * before that, reflection into WindowManagerGlobal's mViews field. getViewsForDisplay narrows that
 * list to one display, and getFocusedView picks from the narrowed list the first view whose window
 * has focus. Reflection failures give an empty list rather than an exception.
 */
package io.quarara;

import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.inspector.WindowInspector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class WindowViews {
    static List<View> getWindowViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getInspectorViews();
        } else {
            return getViewsReflective();
        }
    }

    static List<View> getViewsForDisplay(Display display) {
        // A null display means no filtering, so every window view is returned.
        if (display == null) {
            return getWindowViews();
        }

        List<View> result = new ArrayList<>();
        List<View> views = getWindowViews();

        for (View view : views) {
            Display windowDisplay = view.getDisplay();
            // Views with no display, such as ones not attached to a window, never match.
            if (windowDisplay != null && windowDisplay.getDisplayId() == display.getDisplayId()) {
                result.add(view);
            }
        }

        return result;
    }

    private static List<View> getViewsReflective() {
        try {
            Class globalManagerClass = Class.forName("android.view.WindowManagerGlobal");
            Method instanceMethod = globalManagerClass.getMethod("getInstance");
            Object instance = instanceMethod.invoke(null);
            return getViewsFromManager(globalManagerClass, instance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    private static List<View> getInspectorViews() {
        return WindowInspector.getGlobalWindowViews();
    }

    static private List<View> getViewsFromManager(Class globalManagerClass, Object instance) throws IllegalAccessException, NoSuchFieldException {
        Field viewsField = globalManagerClass.getDeclaredField("mViews");
        viewsField.setAccessible(true);

        Object viewsObject = viewsField.get(instance);
        // The field may hold either a List or a View array; any other type yields an empty list.
        if (viewsObject instanceof List) {
            return (List<View>) viewsField.get(instance);
        } else if (viewsObject instanceof View[]) {
            return Arrays.asList((View[]) viewsField.get(instance));
        }

        return new ArrayList<>();
    }

    static View getFocusedView(Display focusedDisplay) {
        List<View> views = getViewsForDisplay(focusedDisplay);

        for (View view : views) {
            // The first focused view in list order wins, and null is returned if none has focus.
            if (view.hasWindowFocus()) {
                return view;
            }
        }

        return null;
    }
}
