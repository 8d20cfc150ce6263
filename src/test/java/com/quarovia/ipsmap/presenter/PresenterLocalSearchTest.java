/*
 * Checks MapDataPresenter's local search. Given a MapItemInfo marked for local search, searchPois
 * shows the regions whose type equals the item's name. Once the item has a code, it shows only
 * those that also carry that code. Shown keeps only the names passed to showPois and ignores every
 * other callback, so results delivered any other way leave names empty.
 */
package com.quarovia.ipsmap.presenter;

import static org.junit.Assert.assertEquals;

import com.quarovia.ipsmap.presenter.view.RegionView;
import com.quarovia.location.ipsmap.model.bean.FloorGroup;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.quarovia.location.ipsmap.utils.IpsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenterLocalSearchTest {

    /** Collects the region names that the presenter shows. */
    static class Shown implements RegionView {
        /**
         * Names in the order showPois received them, kept across calls until cleared.
         */
        final List<String> names = new ArrayList<>();

        public void showPois(MapItemInfo info, ArrayList<LocationRegionData> datas) {
            for (LocationRegionData data : datas) {
                names.add(data.getName());
            }
        }

        public void showSearchNames(List<String> names, List<MapItemInfo> locations) {
        }

        public void showLocations(List<MapItemInfo> locations) {
        }

        public void showGroups(List<FloorGroup> genreGroups) {
        }

        public void showRegionResults(String name, String source, ArrayList<LocationRegionData> datas) {
        }

        public void showError(IpsException ex) {
        }
    }

    @Test
    public void mapGenreFiltersMapRegionsByTypeAndByCodeWhenItHasOne() {
        // The two parking regions differ only in code, P1 and P2. The third region shares P1 but
        // has another type, so it drops out of both searches.
        ArrayList<LocationRegionData> regions = new ArrayList<>(Arrays.asList(
                new LocationRegionData("东停车场", "", "1", "parking", "P1", 0, 0),
                new LocationRegionData("西停车场", "", "1", "parking", "P2", 0, 0),
                new LocationRegionData("卫生间", "", "1", "facility", "P1", 0, 0)));
        MapItemInfo parking = new MapItemInfo();
        parking.setName("parking");
        parking.setLocalSearch(true);
        MapDataPresenter presenter = new MapDataPresenter();
        Shown shown = new Shown();
        presenter.attachView(shown);

        // With no code set, both parking regions match by type alone. The first argument is the
        // same in both calls.
        presenter.searchPois("BmWlsPE3JH", parking, regions);
        assertEquals(Arrays.asList("东停车场", "西停车场"), shown.names);

        // Cleared so the second assertion sees only the second search.
        shown.names.clear();
        parking.setCode("P1");
        presenter.searchPois("BmWlsPE3JH", parking, regions);
        assertEquals(Arrays.asList("东停车场"), shown.names);
    }
}
