package scan.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Minimal implementation of ScanContainer that extends RelativeLayout.
 */
public class ScanContainer extends RelativeLayout {

    /**
     * Holds no state beyond RelativeLayout; any children come from outside.
     */
    public ScanContainer(Context context) {
        super(context);
        // Just create an empty container without any functionality
    }
}
