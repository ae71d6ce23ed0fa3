// Stand-in for material-dialogs' DialogAction, because the library is served only with pre-androidx dependencies that are not served.
package com.afollestad.materialdialogs;

/** The three buttons a MaterialDialog can have. */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
