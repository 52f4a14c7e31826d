/*
 * Builds the app's About dialog: inflates a layout under the AboutDialog theme, fills its text
 * views with formatted strings, hides several branding and notice views, and wraps it all in an
 * AlertDialog with an OK button and the launcher icon. Every view lookup is null-checked, so a
 * layout that lacks any of these ids still produces a dialog. The version shown comes from
 * getAppVersion, which asks the package manager.
 */
package com.SolsaZa.Ilissa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {
    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, new Object[]{
            context.getString(R.string.app_name)
        });
        // The same themed context is used for inflation and for the builder, so the layout and the
        // dialog frame share one style.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView appVersionView = (TextView) view.findViewById(R.id.app_version);
        // Html.fromHtml turns any markup in the formatted string, such as bold tags, into styled
        // text.
        if (appVersionView != null)
            appVersionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, new Object[] {
                getAppVersion(context)
            })));
        TextView developerView = (TextView) view.findViewById(R.id.app_developer);
        if (developerView != null) {
            developerView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, new Object[] {
                "<b>Sample Studio</b>"
            })));
            // The view is made visible here, once its text is set; its starting visibility comes
            // from the layout.
            developerView.setVisibility(View.VISIBLE);
        }
        TextView buildVersionView = (TextView) view.findViewById(R.id.build_version);
        if (buildVersionView != null)
            buildVersionView.setText(context.getString(R.string.about_dialog_build_version, new Object[] {
                "4.6.2/336"
            }));
        TextView copyrightView = (TextView) view.findViewById(R.id.copyright);
        if (copyrightView != null)
            copyrightView.setText(context.getString(R.string.about_dialog_copyright, new Object[] {
                "2016"
            }));
        View separator = view.findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);
        // GONE, unlike INVISIBLE, also removes the space these views would take in the layout.
        View aboutAndromo = view.findViewById(R.id.about_andromo);
        if (aboutAndromo != null)
            aboutAndromo.setVisibility(View.GONE);
        View andromoLogo = view.findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
            andromoLogo.setVisibility(View.GONE);
        View andromoBanner = view.findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
            andromoBanner.setVisibility(View.GONE);
        TextView customText = (TextView) view.findViewById(R.id.custom_text);
        if (customText != null)
            customText.setVisibility(View.GONE);
        View analyticsNotice = view.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(View.GONE);
        AlertDialog.Builder builder = (new AlertDialog.Builder(themedContext)).setTitle(title).setView(view);
        // A null listener means tapping OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.setIcon(R.drawable.ic_launcher_icon).create();
    }

    /**
     * Falls back to an empty string when the package lookup throws NameNotFoundException, so the
     * version line shows its template with a blank value.
     */
    private static String getAppVersion(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return version;
    }
}
