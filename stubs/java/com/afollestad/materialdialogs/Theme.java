// Stand-in for the material-dialogs enum Theme (library not available here): light or dark dialog.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT,
    DARK
}
