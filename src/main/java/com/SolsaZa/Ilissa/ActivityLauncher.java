/*
 * Starts activities for a caller. launchIntent and the Activity branch of launchActivityByName
 * both call ActivityLifecycleHelper.prepare() and then hand a StartActivityAction to
 * ActivityLifecycleHelper.run. For a class name that is not an Activity, launchActivityByName
 * instead builds an instance by reflection and calls its runIntent methods.
 */
package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchIntent(Activity activity, Intent intent) {
        ActivityLifecycleHelper.prepare();
        ActivityLifecycleHelper.run(activity, new StartActivityAction(activity, intent));
    }

    public static void launchActivityByName(Activity activity, String targetPackageSuffix, String packageName) {
        // The class name is the caller's own package plus the suffix, e.g. package
        // "com.example.app" and suffix "ui.Main" give "com.example.app.ui.Main".
        String targetClassName = activity.getPackageName() + "." + targetPackageSuffix;
        try {
            Class targetClass = Class.forName(targetClassName);
            if (Activity.class.isAssignableFrom(targetClass)) {
                Intent intent = new Intent(activity, targetClass);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in the task
                // and finishes the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityLifecycleHelper.prepare();
                ActivityLifecycleHelper.run(activity, new StartActivityAction(activity, intent));
                return;
            }
            // A class that is not an Activity must have an accessible no-argument constructor.
            // Every declared method named runIntent is then invoked with the activity as its only
            // argument.
            Object targetClassInstance = targetClass.newInstance();
            for (Method m : targetClass.getDeclaredMethods()) {
                if (m.getName().equals("runIntent")) {
                    try {
                        m.invoke(targetClassInstance, new Object[]{activity});
                    } catch (InvocationTargetException e) {
                    }
                }
            }

        } catch (ClassNotFoundException e2) {
        } catch (InstantiationException e3) {
        } catch (IllegalAccessException e4) {

        }
    }
}
