/*
 * Opens a URL by starting the activity that handles a view intent for it.
 */
package com.pelsalor.drinkwaterreminder.util

import android.content.Context
import android.content.Intent
import android.net.Uri

fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
