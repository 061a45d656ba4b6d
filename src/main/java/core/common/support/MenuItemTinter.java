/*
 * Recolours an existing menu icon with a colour resource using SRC_IN, so the icon's alpha shape
 * is kept; items without an icon are left alone.
 */
package core.common.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import androidx.core.content.ContextCompat;

/** Tints a menu item's icon with a colour resource. */
public final class MenuItemTinter {
    private MenuItemTinter() {}

    public static void tint(Context context, MenuItem item, int colourRes) {
        if (item.getIcon() == null) return;
        // mutate gives this drawable its own state, so the filter does not tint other users of the
        // same resource.
        Drawable d = item.getIcon().mutate();
        d.setColorFilter(ContextCompat.getColor(context, colourRes), PorterDuff.Mode.SRC_IN);
        item.setIcon(d);
    }
}
