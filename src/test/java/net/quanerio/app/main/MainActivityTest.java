package net.quanerio.app.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.FileInputStream;

import net.quanerio.app.Backend;
import net.quanerio.app.R;
import net.quanerio.app.user.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().answer("GET /api/v1/countries", "[{\"id\":\"3\",\"name\":\"Oman\"},{\"id\":\"7\",\"name\":\"Qatar\"}]");
    }

    @After
    public void tearDown() {
        backend.stop();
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
        assertEquals("7", new String(new FileInputStream(activity.getFileStreamPath("countryid")).readAllBytes()));
        assertEquals("7", Robolectric.buildActivity(SignIn.class).create().get().getCountryId());
    }
}
