/*
 * Inflates the unlock layout and exposes its buy button, title and price views. The constructor is
 * private, so instances come only from inflate, and getRoot returns the inflated view.
 */
package j2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrizo.theorytest.moto.R;

/**
 * The views of layout unlock.
 */
public final class UnlockBinding {
    private final View root;
    public final Button buyButton;
    public final TextView titleView;
    public final TextView priceView;

    private UnlockBinding(View root) {
        this.root = root;
        buyButton = root.findViewById(R.id.buy_button);
        titleView = root.findViewById(R.id.title_view);
        priceView = root.findViewById(R.id.price_view);
    }

    public static UnlockBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent, so its root is not attached to anything and the
        // caller must add it.
        return new UnlockBinding(inflater.inflate(R.layout.unlock, null, false));
    }

    public View getRoot() {
        return root;
    }
}
