/*
 * Drives the paid unlock page. It starts the shared BillingManager connection, shows the first
 * product's price when details arrive and launches the purchase flow from the buy button. On a
 * qualifying purchase it records the purchase, marks billing and subscription enabled, and
 * restarts into onboarding. Billing results arrive through LiveData observers bound to the view
 * lifecycle, and billingPrefs is created in onAttach, before onCreateView registers them.
 */
package b3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;

import activity.HazardPerceptionDatabase;
import j2.UnlockBinding;
import m2.PriceFormatter;
import billing.BillingManager;
import billing.BillingPreferences;
import billing.FirestoreManager;

import java.util.List;

public class UnlockFragment extends Fragment
{
    private BillingPreferences billingPrefs;

    private UnlockBinding binding;

    /**
     * Both managers are shared singletons, so the connection and its data outlive this fragment.
     * The observers registered on them stop with the view lifecycle.
     */
    private final BillingManager viewModel = BillingManager.INSTANCE;
    private final FirestoreManager purchaseTracker = FirestoreManager.INSTANCE;
    /**
     * Stays null until the first non-empty SKU list arrives. showPrice, which enables the buy
     * button, runs only after this is set.
     */
    private SkuDetails skuDetails = null;

    private final Observer<Boolean> premiumObserver = (Boolean premium) ->
    {
        onAccessChanged(premium);
    };

    private final Observer<List<SkuDetails>> skuListObserver =
        (List<SkuDetails> details) ->
    {
        onSkuDetails(details);
    };

    private final Observer<List<Purchase>> purchaseObserver = (List<Purchase> purchases) ->
    {
        onPurchases(purchases);
    };

    // reformats a price string for display
    private String formatPrice(String price)
    {
        return PriceFormatter.Companion.parse(price).format();
    }

    private void initButtons() { bindBuyButton(); }

    private void observeData()
    {
        viewModel.getSkuDetails().observe(getViewLifecycleOwner(), skuListObserver);
        viewModel.getBillingConnected().observe(getViewLifecycleOwner(), premiumObserver);
        viewModel.getPurchases().observe(getViewLifecycleOwner(), purchaseObserver);
    }

    private void startBilling()
    {
        viewModel.init(requireContext());
        viewModel.startConnection();
    }

    private void initViews()
    {
        updateTitle();
        initButtons();
    }

    /**
     * The Boolean is not read: any emission of the connection state triggers a query for active
     * subscriptions.
     */
    private void onAccessChanged(Boolean access)
    {
        viewModel.queryActiveSubs();
    }

    private void onSkuDetails(List<SkuDetails> details)
    {
        // An empty list is ignored, which keeps any earlier skuDetails and the price already
        // shown. Otherwise only the first entry is used.
        if (!details.isEmpty())
        {
            skuDetails = details.get(0);
            showPrice();
        }
    }

    private void onPurchases(List<Purchase> purchases)
    {
        // Nothing happens unless the list holds the unlock purchase. The token saved is that of
        // the first purchase in the list, passed with false.
        if (!viewModel.hasUnlockPurchase(purchases)) return;
        String sku = purchases.get(0).getPurchaseToken();
        purchaseTracker.saveSubscription(sku, false);
        markUnlocked();
        showAd();
        // Called last because the intent flags clear the task, ending this screen.
        openOnboarding();
    }

    private void onBuyClick(View v)
    {
        viewModel.launchBillingFlow(requireActivity(), skuDetails);
    }

    public static UnlockFragment newInstance(String price)
    {
        Bundle args = new Bundle();
        args.putString("combined_price", price);
        UnlockFragment frag = new UnlockFragment();
        frag.setArguments(args);
        return frag;
    }

    private void bindBuyButton()
    {
        binding.buyButton.setOnClickListener(this::onBuyClick);
    }

    // switches to the Onboarding activity
    private void openOnboarding()
    {
        Intent i = new Intent(getContext(), OnboardingActivity.class);

        // CLEAR_TASK combined with NEW_TASK replaces the whole back stack with onboarding, so Back
        // does not return to the unlock sheet.
        i.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        requireContext().startActivity(i);
    }

    private void updateTitle()
    {
        TextView tv = binding.titleView;
        CharSequence title = tv.getText();

        // Only the exact text "All topics" is rewritten, and TextUtils.equals also handles a null
        // title.
        if (TextUtils.equals("All topics", title))
            tv.setText("All case studies and topics");
    }

    private void showPrice()
    {
        String regular = skuDetails.getOriginalPrice();
        String combined = skuDetails.getIntroductoryPrice();
        // Fills R.string.unlock_price with the formatted current price, the unformatted original
        // price and the formatted introductory price. Html.fromHtml then renders any markup in the
        // string as styling.
        String text = getString(
                R.string.unlock_price,
                formatPrice(skuDetails.getPrice()),
                regular,
                formatPrice(combined));

        CharSequence spanned = Html.fromHtml(text);
        binding.priceView.setText(spanned);
        binding.priceView.setVisibility(View.VISIBLE);
        binding.buyButton.setEnabled(true);
    }

    private void markUnlocked()
    {
        billingPrefs.setBillingEnabled(true);
        billingPrefs.setSubscriptionEnabled(true);
    }

    private void showAd()
    {
        HazardPerceptionDatabase act = new HazardPerceptionDatabase(requireContext());
        act.finish();
    }

    @Override
    public void onAttach(@NonNull Context ctx)
    {
        super.onAttach(ctx);
        Context appCtx = ctx.getApplicationContext();
        billingPrefs = new BillingPreferences(appCtx);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The binding must exist before initViews and observeData touch its views, and billing
        // starts only after the observers are registered.
        binding = UnlockBinding.inflate(inflater);

        initViews();
        observeData();
        startBilling();

        return binding.getRoot();
    }
}
