/*
 * Shows a two-button dialog asking for a store rating; Rate opens this app's own store page, found
 * by its package name, and Later only closes the dialog.
 */
package com.sysazo.vpn.best.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the app in the store.
 */
public class RatingHelper {
    public static void showRatingDialog(final Context ctx) {
        new AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("Enjoying the VPN?")
                .setMessage("Please rate us in the store.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listing URI is built from the running package name, so it points at
                        // whichever package this code is built into.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + ctx.getPackageName()));
                        // ctx may be a non-activity context, and starting an activity from one
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
