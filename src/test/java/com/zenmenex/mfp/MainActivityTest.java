package com.zenmenex.mfp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.zenmenex.mfp.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static int icon(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsWithThreePagesAndTheBottomBarFollowsThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vpMain);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(R.drawable.freq_en, icon(activity, R.id.imgPlay));

        activity.findViewById(R.id.imgInfo).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.info_en, icon(activity, R.id.imgInfo));
        assertEquals(R.drawable.freq, icon(activity, R.id.imgPlay));

        activity.findViewById(R.id.imgSettings).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.settings_en, icon(activity, R.id.imgSettings));

        pager.setCurrentItem(0);
        assertEquals(R.drawable.freq_en, icon(activity, R.id.imgPlay));
        assertEquals(R.drawable.settings, icon(activity, R.id.imgSettings));
    }
}
