/*
 * Checks MainActivity's country list and TabMainActivity's options menu against a stubbed feed of
 * two countries, set up before every test. Choosing a country must start the tabs with its id and
 * store that id in the countryid file that SignIn later reads. The menu must offer sign-in only
 * when no member is stored, and the three member screens once a member id is stored.
 */
package net.quanerio.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import java.io.FileInputStream;

import net.quanerio.app.Backend;
import net.quanerio.app.R;
import net.quanerio.app.user.MyClassified;
import net.quanerio.app.user.MyQuestion;
import net.quanerio.app.user.SignIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void setUp() {
        // Two countries, so position 1 is the one with id 7.
        backend.answer("GET /api/v1/countries", "[{\"id\":\"3\",\"name\":\"Oman\"},{\"id\":\"7\",\"name\":\"Qatar\"}]");
    }

    @Test
    public void choosingACountryRemembersItAndOpensItsTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView countries = (ListView) activity.findViewById(R.id.countries_list);
        Backend.await(() -> countries.getCount() == 2);
        assertEquals("Qatar", countries.getItemAtPosition(1));

        shadowOf(countries).performItemClick(1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("id"));
        // The chosen id is written to a private file named countryid, which is read back raw here.
        assertEquals("7", new String(new FileInputStream(activity.getFileStreamPath("countryid")).readAllBytes()));
        // create alone is enough for SignIn to have read the stored country id.
        assertEquals("7", Robolectric.buildActivity(SignIn.class).create().get().getCountryId());
    }

    @Test
    public void theMenuOffersSignInSignedOutAndTheMemberScreensSignedIn() {
        TabMainActivity signedOut = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("id", "7")).setup().get();
        Menu menu = new RoboMenu(signedOut);
        signedOut.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_sign_in).isVisible());
        assertFalse(menu.findItem(R.id.action_my_questions).isVisible());
        signedOut.onOptionsItemSelected(menu.findItem(R.id.action_sign_in));
        assertEquals(SignIn.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        // Only member_id is stored, which is all the menu needs to treat the member as signed in.
        signedOut.getSharedPreferences("member", 0).edit().putString("member_id", "9").commit();
        TabMainActivity signedIn = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("id", "7")).setup().get();
        menu = new RoboMenu(signedIn);
        signedIn.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_sign_in).isVisible());
        int[] items = {R.id.action_my_classifieds, R.id.action_my_favourite_classifieds, R.id.action_my_questions};
        // Both classified items open MyClassified and differ only in the favourite extra, which
        // index 1 alone carries.
        Class<?>[] screens = {MyClassified.class, MyClassified.class, MyQuestion.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            signedIn.onOptionsItemSelected(menu.findItem(items[i]));
            Intent started = shadowOf(signedIn).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Every member screen receives country id 7, taken from the tab activity's own intent.
            assertEquals("7", started.getStringExtra("id"));
            assertEquals(i == 1, started.getStringExtra("favourite") != null);
        }
    }
}
