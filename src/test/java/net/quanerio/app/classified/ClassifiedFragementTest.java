/*
 * Exercises the Classifieds tab of TabMainActivity and ShowClassified against a stubbed Backend.
 * It covers paging on scroll until an empty page, the category feed, opening an ad with its call
 * and message actions, and the picture slider. It also covers favourites for a signed-in member,
 * retrying a failed page, restarting on return to the tab, row recycling and a malformed page. The
 * static ads helper builds feed JSON that other test classes reuse, and countryTab and tab wire
 * the stub and build the activity, so each test only adds its own answers and checks.
 */
package net.quanerio.app.classified;

import static net.quanerio.app.Backend.await;
import static net.quanerio.app.Backend.rows;
import static net.quanerio.app.Backend.scrollToEnd;
import static net.quanerio.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassifiedFragementTest {

    @Rule
    public Backend backend = new Backend();

    /** Ads as the feeds give them; member 9 favours the odd ones. */
    public static String ads(int... ids) {
        // A comma goes before every object but the first, because right after the opening bracket
        // the length is 1; ads(1, 2) gives two objects separated by one comma.
        StringBuilder json = new StringBuilder("[");
        // Each id fills every field. ads(1) gives title "Ad 1", read_count "10", a phone ending in
        // 1, favourite_members [9] because 1 is odd, and Done "false"; only id 2 gets Done "true".
        for (int id : ids)
            json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(id).append("\",\"title\":\"Ad ").append(id)
                    .append("\",\"detail\":\"Detail ").append(id).append("\",\"date\":\"2026-11-0").append(id)
                    .append("\",\"image\":\"http://img.example/").append(id).append(".png\",\"read_count\":\"").append(id * 10)
                    .append("\",\"city_name\":\"Muscat\",\"phone\":\"555-01").append(id).append("\",\"favourite_members\":")
                    .append(id % 2 == 1 ? "[9]" : "[]").append(",\"Done\":\"").append(id == 2).append("\"}");
        return json.append("]").toString();
    }

    /** Country 7's Classifieds tab, whose feed gives firstPage and then an empty page. */
    ListView countryTab(String firstPage) {
        // The catch-all countryads/7 rule answers empty, and the first-page rule added after it is
        // expected to take precedence for page 1.
        backend.answer("countryads/7", "[]").answer("current_page=1&", firstPage);
        return tab(new Intent().putExtra("id", "7"));
    }

    ListView tab(Intent intent) {
        // setup runs the activity through create, start and resume, so the Classifieds list exists
        // before it is looked up.
        TabMainActivity activity = Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
        return (ListView) activity.findViewById(R.id.classified_list);
    }

    @Test
    public void listsTheCountrysAdsAndPagesOnScrollUntilAnEmptyPage() {
        // The catch-all GET rule serves page 1 with four ads; the page 2 and page 3 rules give two
        // ads and then an empty array.
        backend.answer("GET /api/v1/countryads/7\\?", ads(1, 2, 3, 4))
                .answer("countryads/7\\?.*current_page=2&", ads(5, 6))
                .answer("countryads/7\\?.*current_page=3&", "[]");
        ListView list = tab(new Intent().putExtra("id", "7"));
        await(() -> rows(list) == 4);
        assertEquals("Ad 1", text(list, 0, R.id.classified_title));
        scrollToEnd(list);
        await(() -> rows(list) == 6);
        scrollToEnd(list);
        // An empty page removes the loading footer, and a further scroll must then send no page 4
        // request.
        await(() -> list.getFooterViewsCount() == 0);
        scrollToEnd(list);
        assertEquals(0, backend.count("current_page=4"));
    }

    @Test
    public void aCategoryGivesTheCategoryFeed() {
        backend.answer("GET /api/v1/categoryads/7/2\\?", "[]").answer("current_page=1&", ads(3));
        // With a category_id extra the request path becomes categoryads/7/2; one row shows the
        // page-1 rule matched on that path.
        ListView list = tab(new Intent().putExtra("id", "7").putExtra("category_id", "2"));
        await(() -> rows(list) == 1);
    }

    @Test
    public void anAdOpensItsDetailWithCallAndMessage() {
        ListView list = countryTab(ads(1));
        await(() -> rows(list) == 1);
        shadowOf(list).performItemClick(0);
        // The item click starts ShowClassified from the tab activity, which is the list's context.
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        ShowClassified show = Robolectric.buildActivity(ShowClassified.class, intent).setup().get();
        Backend.settle();
        assertEquals("Ad 1", ((TextView) show.findViewById(R.id.show_classified_title)).getText().toString());
        // Seen: 10 comes from read_count, which ads sets to ten times the id.
        assertEquals("Seen: 10", ((TextView) show.findViewById(R.id.show_classified_read_count)).getText().toString());
        assertEquals("City: Muscat", ((TextView) show.findViewById(R.id.show_classified_city_name)).getText().toString());

        show.findViewById(R.id.call_now).performClick();
        Intent call = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone that ads builds is a fixed prefix followed by the id, so ad 1's tel: URI ends
        // in 1.
        assertEquals("tel:555-011", call.getDataString());
        show.findViewById(R.id.message_now).performClick();
        assertEquals("smsto:555-011", shadowOf(show).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPictureTapOpensTheSliderWithTheFetchedLinks() {
        backend.answer("GET /api/v1/ads/5/images\\?", "[{\"image\":\"http://img.example/a.png\"},{\"image\":\"http://img.example/b.png\"}]");
        ShowClassified show = Robolectric.buildActivity(ShowClassified.class, new Intent().putExtra("id", "5")).setup().get();
        // ShowClassified is built straight from an intent carrying id 5, so the slider's links
        // come only from the ads/5/images rule.
        show.findViewById(R.id.classified_image_show).performClick();
        Intent slider = await(() -> shadowOf(show.getApplication()).getNextStartedActivity());
        assertEquals(FullScreenViewActivity.class.getName(), slider.getComponent().getClassName());
        ViewPager pager = (ViewPager) Robolectric.buildActivity(FullScreenViewActivity.class, slider).setup().get().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void aSignedInMemberFavoursAnAdAndTheBoxShowsTheMark() {
        SharedPreferences member = RuntimeEnvironment.getApplication().getSharedPreferences("member", 0);
        // Signing in here needs only the member id and token in the member preferences. Ad 1 lists
        // member 9 as a favourite and ad 2 does not.
        member.edit().putString("member_id", "9").putString("member_authentication_token", "tok").commit();
        ListView list = countryTab(ads(1, 2));
        await(() -> rows(list) == 2);
        CheckBox favoured = (CheckBox) list.getChildAt(0).findViewById(R.id.classified_favourite);
        CheckBox other = (CheckBox) list.getChildAt(1).findViewById(R.id.classified_favourite);
        assertTrue(favoured.isChecked());
        assertFalse(other.isChecked());
        other.performClick();
        // Ticking ad 2's unchecked box must post favourite=true with the stored token and member
        // id; request waits for that exact request.
        backend.request("POST /api/v1/memberadvertisements/2/favourite\\?access_token=YOUR_ACCESS_TOKEN&member_token=tok&favourite=true&member_id=9");
    }

    @Test
    public void signedOutTheFavouriteBoxIsHidden() {
        ListView list = countryTab(ads(1));
        await(() -> rows(list) == 1);
        // With no member preferences stored, the row hides the box altogether.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.classified_favourite).getVisibility());
    }

    @Test
    public void aFailedPageIsAskedAgainByTheNextScroll() {
        // Pages 1 and 2 both start out failing; the page-1 rule is replaced only after its failed
        // request has been seen.
        backend.answer("countryads/7", "[]").answer("current_page=1&", null).answer("current_page=2&", null);
        ListView list = tab(new Intent().putExtra("id", "7"));
        backend.request("current_page=1&");
        Backend.settle();
        backend.answer("current_page=1&", ads(1, 2, 3, 4));
        // Nothing has been scrolled yet, so a layout pass is what lets the list ask for page 1
        // again.
        list.requestLayout();
        await(() -> rows(list) == 4);
        scrollToEnd(list);
        backend.request("current_page=2&");
        Backend.settle();
        backend.answer("current_page=2&", ads(5));
        scrollToEnd(list);
        await(() -> rows(list) == 5);
    }

    @Test
    public void comingBackToTheTabStartsAgainAtTheFirstPage() {
        ListView list = countryTab(ads(1, 2, 3, 4));
        await(() -> rows(list) == 4);
        scrollToEnd(list);
        // Paging has reached the empty page before the tab is left.
        await(() -> list.getFooterViewsCount() == 0);
        TabMainActivity activity = (TabMainActivity) list.getContext();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        Backend.settle();
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        Backend.settle();
        ListView again = (ListView) activity.findViewById(R.id.classified_list);
        // The tab's list is looked up again after switching away and back; four rows shows that
        // page 1 was loaded again.
        await(() -> rows(again) == 4);
    }

    @Test
    public void aRowKeepsItsFavouriteBoxAfterShowingAnAdWithoutOne() {
        backend.answer("countryads/7", "[]").answer("current_page=1&", ads(1, 2, 3, 4)).answer("current_page=2&", ads(5));
        ListView list = tab(new Intent().putExtra("id", "7"));
        await(() -> rows(list) == 4);
        // The member id is stored only after the first page has loaded, and the fifth ad then
        // arrives with it in place.
        RuntimeEnvironment.getApplication().getSharedPreferences("member", 0).edit().putString("member_id", "9").commit();
        scrollToEnd(list);
        await(() -> rows(list) == 5);
        // A row built for position 0 is handed back as the recycled view for position 4, and the
        // favourite box must come out visible.
        View recycled = list.getAdapter().getView(4, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.classified_favourite).getVisibility());
    }

    @Test
    public void aMalformedAdDropsTheRestOfItsPage() {
        backend.answer("countryads/7", "[]").answer("current_page=1&", ads(1, 2, 3, 4))
                .answer("current_page=2&", ads(5, 6, 7).replace("\"id\":\"6\"", "\"id\":\"six\""));
        ListView list = tab(new Intent().putExtra("id", "7"));
        await(() -> rows(list) == 4);
        scrollToEnd(list);
        // Five rows: ad 5 is kept, and ads 6 and 7 are dropped with the rest of that page.
        await(() -> rows(list) == 5);
        assertEquals(list.getAdapter().getCount(), list.getCount());
        scrollToEnd(list);
        // A further scroll adds nothing.
        assertEquals(5, rows(list));
    }
}
