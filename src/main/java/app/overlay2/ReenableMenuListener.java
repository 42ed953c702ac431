/*
 * Turns the given menu item back on whenever the dialog it listens to is dismissed, however the
 * dismissal happens.
 */
package app.overlay2;

import android.content.DialogInterface;
import android.view.MenuItem;

public final class ReenableMenuListener implements DialogInterface.OnDismissListener {
        private final MenuItem menuItem;

        @Override
        public final void onDismiss(DialogInterface dialog) {
            menuItem.setEnabled(true);
        }
        public ReenableMenuListener(MenuItem menuItem) {
            this.menuItem = menuItem;
        }
    }
