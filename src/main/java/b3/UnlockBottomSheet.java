/*
 * Presents a full-style bottom sheet holding a four-page pager of unlock options: the paid unlock
 * first, then the Facebook like, Facebook share and Twitter share pages. Prices arrive through the
 * newInstance arguments, and combined_price is forwarded to the paid page. A page-change callback
 * keeps four circle indicators in step, tinting the selected one black and the rest grey.
 */
package b3;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.lanrizo.theorytest.moto.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import adapter.UnlockPagerAdapter;

public class UnlockBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener
{

    private ImageView firstCircle, secondCircle, thirdCircle, fourthCircle;
    private int greyColorValue;

    private UnlockPagerAdapter createAdapter()
    {
        // The adapter uses the child fragment manager and the view lifecycle, so its pages belong
        // to this sheet's view. getArguments() is non-null only when the sheet was built through
        // newInstance.
        UnlockPagerAdapter adapter = new UnlockPagerAdapter(
                getChildFragmentManager(), getViewLifecycleOwner().getLifecycle());
        String price = getArguments().getString("combined_price");

        // Insertion order fixes page positions 0 to 3, which updateIndicators maps to the first
        // through fourth circle.
        adapter.addFragment(UnlockFragment.newInstance(price), "");
        adapter.addFragment(new LikeFacebookFragment(), "");
        adapter.addFragment(new ShareFacebookFragment(),"");
        adapter.addFragment(new ShareTwitterFragment(), "");

        return adapter;
    }

    public static UnlockBottomSheet newInstance(String fullPrice, String combinedPrice)
    {
        Bundle args = new Bundle();
        args.putString("full_theory_price", fullPrice);
        args.putString("combined_price", combinedPrice);
        UnlockBottomSheet sheet = new UnlockBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onClick(View v)
    {
    }

    /**
     * Every circle is reset to grey first, so at most one is black afterwards, and a position
     * outside 0 to 3 leaves all four grey. For example, selecting page 2 greys all four and then
     * tints thirdCircle black.
     */
    private void updateIndicators(int position)
    {
        // clear selection on all circles
        firstCircle.setColorFilter(greyColorValue);
        secondCircle.setColorFilter(greyColorValue);
        thirdCircle.setColorFilter(greyColorValue);
        fourthCircle.setColorFilter(greyColorValue);

        switch (position)
        {
            case (0):
                firstCircle.setColorFilter(Color.BLACK);
                break;
            case (1):
                secondCircle.setColorFilter(Color.BLACK);
                break;
            case (2):
                thirdCircle.setColorFilter(Color.BLACK);
                break;
            case (3):
                fourthCircle.setColorFilter(Color.BLACK);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called in onCreate
        // rather than onCreateView.
        setStyle(STYLE_NORMAL, R.style.UnlockFullBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.bottom_sheet_unlock_container, container, false);

        // set up the ViewPager
        ViewPager2 pager = v.findViewById(R.id.unlock_app_viewpager);
        pager.setAdapter(createAdapter());
        // Only onPageSelected does work; the other overrides just call the base class.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                updateIndicators(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                super.onPageScrollStateChanged(state);
            }
        });

        // keep references to the circles marking the progress
        firstCircle = v.findViewById(R.id.first_circle);
        secondCircle = v.findViewById(R.id.second_circle);
        thirdCircle = v.findViewById(R.id.third_circle);
        fourthCircle = v.findViewById(R.id.fourth_circle);

        // save the color value
        greyColorValue = Color.parseColor("#BBBBC1");

        // The circles and the grey value are assigned before the view is returned, and
        // updateIndicators needs them to be set.
        return v;
    }
}
