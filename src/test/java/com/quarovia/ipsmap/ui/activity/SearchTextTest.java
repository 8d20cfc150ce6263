package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.SearchSupport.MAP_ID;
import static com.quarovia.ipsmap.SearchSupport.startProviders;
import static com.quarovia.ipsmap.SearchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTextTest {

    static IpsSearchActivity open(String type) {
        Intent intent = IpsSearchActivity.createIntent(RuntimeEnvironment.getApplication(), MAP_ID, type);
        return Robolectric.buildActivity(IpsSearchActivity.class, intent).setup().get();
    }

    static void submit(IpsSearchActivity activity, String text) {
        EditText input = activity.findViewById(R.id.et_search);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static List<String> names(Intent result) {
        List<String> names = new ArrayList<>();
        for (LocationRegionData data : result.<LocationRegionData>getParcelableArrayListExtra("result_search_result")) {
            names.add(data.getName() + "@" + data.getFloorName());
        }
        return names;
    }

    @Before
    public void setUp() {
        startProviders();
    }

    @Test
    public void synonymSearchReturnsPoisAndMapRegionsOnceAndNoMatchShowsMessage() {
        // the map screen stores its regions before it opens the search
        LocationRegionStore.getInstance().setRegions(new ArrayList<>(Arrays.asList(
                new LocationRegionData("洗手间(卫生间)", "", "1", "facility", "23", 121.47, 31.23),
                new LocationRegionData("内科", "", "2", "store", "21", 121.47, 31.23))));
        IpsSearchActivity activity = open("target");
        submit(activity, "厕所");
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("卫生间", result.getStringExtra("result_search_content"));
        assertEquals("target", result.getStringExtra("type"));
        // the synonym's first term finds both toilets; the local region matches two terms but comes once
        assertEquals(Arrays.asList("1F卫生间@1", "2F卫生间@2", "洗手间(卫生间)@1"), names(result));

        IpsSearchActivity second = open("start");
        submit(second, "天文台");
        String message = second.getString(R.string.ipsmap_no_search_result, "天文台");
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
    }
}
