package com.talritor.com;

import android.content.Context;

/**
 * A screen that names the classes its items open.
 */
interface ClassNamesProvider {

    String[] getClassNamesArray(Context context);
}
