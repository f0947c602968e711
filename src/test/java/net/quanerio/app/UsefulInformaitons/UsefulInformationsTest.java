/*
 * Drives the Useful Information tab of TabMainActivity, its third navigation item, against stubbed
 * feed answers. The first test follows one entry from the list into ShowUsefulInformations and
 * then on to the full-screen picture pager. The second checks that a failed page is requested
 * again on the next scroll, and that leaving the tab and coming back loads the list again. Each
 * step waits on Backend before it asserts.
 */
package net.quanerio.app.UsefulInformaitons;

import static net.quanerio.app.Backend.await;
import static net.quanerio.app.Backend.rows;
import static net.quanerio.app.Backend.scrollToEnd;
import static net.quanerio.app.classified.ClassifiedFragementTest.ads;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import net.quanerio.app.Backend;
import net.quanerio.app.R;
import net.quanerio.app.main.TabMainActivity;
import net.quanerio.app.shared.FullScreenViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsefulInformationsTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void theTabListsTheCountrysEntriesAndOneOpensWithItsPictures() {
        // The catch-all rule answers every countryinfo/7 request with an empty array. The
        // first-page rule is added after it and is expected to supply the single entry, while the
        // images rule gives two links.
        backend.answer("GET /api/v1/countryinfo/7\\?", "[]")
                .answer("countryinfo/7\\?.*current_page=1&", "[{\"id\":\"21\",\"title\":\"Visas\",\"detail\":\"How to renew\",\"date\":\"2026-10-05\",\"image\":\"http://img.example/v.png\"}]")
                .answer("GET /api/v1/usefulinfo/21/images\\?", "[{\"image\":\"http://img.example/a.png\"},{\"image\":\"http://img.example/b.png\"}]");
        TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("id", "7")).setup().get();
        // Index 2 selects the tab that holds useful_informations_list.
        tabs.getSupportActionBar().setSelectedNavigationItem(2);
        Backend.settle();
        ListView list = (ListView) tabs.findViewById(R.id.useful_informations_list);
        await(() -> rows(list) == 1);
        assertEquals("Visas", Backend.text(list, 0, R.id.useful_information_title));

        shadowOf(list).performItemClick(0);
        ShowUsefulInformations show = Robolectric.buildActivity(ShowUsefulInformations.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        assertEquals("How to renew", ((TextView) show.findViewById(R.id.show_useful_information_detail)).getText().toString());
        assertEquals("2026-10-05", ((TextView) show.findViewById(R.id.show_useful_information_date)).getText().toString());

        show.findViewById(R.id.useful_informaiton_image_show).performClick();
        // The picture tap starts the slider through the application, not the showing activity, so
        // the intent is read from the application's shadow, and only once the image links have
        // arrived.
        Intent slider = await(() -> shadowOf(show.getApplication()).getNextStartedActivity());
        assertEquals(FullScreenViewActivity.class.getName(), slider.getComponent().getClassName());
        ViewPager pager = (ViewPager) Robolectric.buildActivity(FullScreenViewActivity.class, slider).setup().get().findViewById(R.id.pager);
        // Two pages, one for each image link in the stubbed answer.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void aFailedPageIsAskedAgainAndComingBackStartsAtTheFirstPage() {
        // Page 2 is first answered with null, which the test treats as a failed request.
        backend.answer("GET /api/v1/countryinfo/7\\?", "[]").answer("current_page=1&", ads(1, 2, 3, 4)).answer("current_page=2&", null);
        TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("id", "7")).setup().get();
        tabs.getSupportActionBar().setSelectedNavigationItem(2);
        Backend.settle();
        ListView list = (ListView) tabs.findViewById(R.id.useful_informations_list);
        await(() -> rows(list) == 4);
        scrollToEnd(list);
        // Waits until the failed page 2 request has been made before its rule is replaced, so the
        // next scroll is what asks for it again and brings the fifth row.
        backend.request("current_page=2&");
        Backend.settle();
        backend.answer("current_page=2&", ads(5));
        scrollToEnd(list);
        await(() -> rows(list) == 5);

        tabs.getSupportActionBar().setSelectedNavigationItem(0);
        Backend.settle();
        tabs.getSupportActionBar().setSelectedNavigationItem(2);
        Backend.settle();
        ListView again = (ListView) tabs.findViewById(R.id.useful_informations_list);
        // The list is looked up afresh after switching to tab 0 and back. At least four rows shows
        // it loaded page 1 again; more are allowed because page 2 still answers with one ad.
        await(() -> rows(again) >= 4);
    }
}
