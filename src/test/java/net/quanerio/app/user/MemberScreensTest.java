/*
 * Tests the member screens: sign-in, sign-up, MyClassified in its own-ads and favourites modes,
 * MyQuestion, and the forms that add an advertisement or a question. Each test stubs Backend
 * answers and drives the form or list. It then checks the request that was sent, through sent,
 * which waits for a matching request and looks for each field in it. It also checks what the
 * screen shows or does next. setUp keeps the member preferences so signedIn can store member 9 and
 * its token before a screen is built, and started builds each follow-on screen from the intent
 * that launched it.
 */
package net.quanerio.app.user;

import static net.quanerio.app.Backend.await;
import static net.quanerio.app.Backend.rows;
import static net.quanerio.app.Backend.scrollToEnd;
import static net.quanerio.app.classified.ClassifiedFragementTest.ads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.quanerio.app.Backend;
import net.quanerio.app.R;
import net.quanerio.app.main.TabMainActivity;
import net.quanerio.app.questions.QuestionsTest;
import net.quanerio.app.questions.ShowQuestion;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest {

    /**
     * A create reply: a success marker followed by the new record's id.
     */
    static final String CREATED = "[{\"success\":\"true\"},{\"id\":\"30\"}]";

    @Rule
    public Backend backend = new Backend();

    SharedPreferences member;

    @Before
    public void setUp() {
        member = RuntimeEnvironment.getApplication().getSharedPreferences("member", 0);
    }

    void signedIn() {
        member.edit().putString("member_id", "9").putString("member_authentication_token", "tok").commit();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int id) {
        // Waits until the field has an error rather than reading it once, because the reply
        // arrives later.
        return await(() -> ((TextView) activity.findViewById(id)).getError());
    }

    /** Waits for the request that the regex finds and checks that it holds each form field. */
    void sent(String regex, String... fields) {
        String request = backend.request(regex);
        for (String field : fields)
            assertTrue(request + " lacks " + field, request.contains(field));
    }

    <T extends Activity> T started(Activity from, Class<T> screen) {
        // Waits for the next started intent, checks its target class and builds that screen from
        // the same intent, so extras such as the country id carry over.
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void signInKeepsTheMemberAndOpensTheCountryOrRefusesBadCredentials() throws Exception {
        // Writes the countryid file that MainActivity writes when a country is chosen, so a
        // successful sign-in can open country 7.
        RuntimeEnvironment.getApplication().openFileOutput("countryid", 0).write("7".getBytes());
        // Any sessions POST fails unless the password is good, which returns a full member record.
        backend.answer("POST /api/v1/sessions", "{\"success\":false}")
                .answer("POST /api/v1/sessions.*session\\[password\\]=good", "{\"success\":true,\"id\":\"9\",\"member_name\":\"Omar\","
                        + "\"member_email\":\"o@x\",\"member_phone\":\"1\",\"member_token\":\"tok\"}");
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        type(signIn, R.id.sign_in_email, "o@x");
        type(signIn, R.id.sign_in_password, "bad");
        signIn.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Invalid email or password", error(signIn, R.id.sign_in_email).toString());
        // A refused sign-in stores no member.
        assertFalse(member.contains("member_id"));

        // This reply reports success but has no member fields; the test only waits for the latest
        // dialog to be hidden.
        backend.answer("POST /api/v1/sessions.*session\\[password\\]=odd", "{\"success\":true}");
        type(signIn, R.id.sign_in_password, "odd");
        signIn.findViewById(R.id.btnSignIn).performClick();
        await(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().getVisibility() == View.GONE);

        type(signIn, R.id.sign_in_password, "good");
        signIn.findViewById(R.id.btnSignIn).performClick();
        Intent tabs = await(() -> shadowOf(signIn).getNextStartedActivity());
        assertEquals(TabMainActivity.class.getName(), tabs.getComponent().getClassName());
        // The tabs' country id comes from the countryid file written above.
        assertEquals("7", tabs.getStringExtra("id"));
        assertEquals("9", member.getString("member_id", null));
        assertEquals("tok", member.getString("member_authentication_token", null));
        // In the recorded request, the space after the access token separates the query from the
        // body, where the email and password fields are found.
        sent("POST /api/v1/sessions\\?access_token=YOUR_ACCESS_TOKEN .*session\\[password\\]=good", "session[email]=o@x");
    }

    @Test
    public void signUpShowsTheServersMessageOnItsFieldThenCreatesTheAccount() {
        // Every members POST first reports the email as taken.
        backend.answer("POST /api/v1/members", "[{\"success\":\"false\"},{\"email\":[\"has already been taken\"]}]");
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        signIn.findViewById(R.id.link_to_sign_up).performClick();
        SignUp signUp = started(signIn, SignUp.class);
        type(signUp, R.id.sign_up_name, "Omar");
        type(signUp, R.id.sign_up_email, "taken@x");
        type(signUp, R.id.sign_up_phone, "555");
        type(signUp, R.id.sign_up_password, "pw");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals("has already been taken", error(signUp, R.id.sign_up_email).toString());
        // A refused sign-up keeps the screen open.
        assertFalse(signUp.isFinishing());
        sent("POST /api/v1/members\\?access_token=YOUR_ACCESS_TOKEN ", "member[name]=Omar", "member[email]=taken@x", "member[phone]=555", "member[password]=pw");

        // Only the changed email is accepted; the other fields stay as typed.
        backend.answer("POST /api/v1/members.*member\\[email\\]=new@x", CREATED);
        type(signUp, R.id.sign_up_email, "new@x");
        signUp.findViewById(R.id.btnSignUp).performClick();
        // The screen finishing is the only sign of success that is checked.
        await(signUp::isFinishing);
    }

    @Test
    public void myClassifiedsListTheMembersAdsAndMakeOneDone() {
        signedIn();
        // The page-1 rule must find the member token in the query, and PUT done on ad 1 succeeds.
        backend.answer("GET /api/v1/memberads/9\\?", "[]").answer("memberads/9\\?.*current_page=1&.*member_token=tok", ads(1, 2))
                .answer("PUT /api/v1/memberadvertisements/1/done", "{\"success\":\"true\"}");
        MyClassified my = Robolectric.buildActivity(MyClassified.class, new Intent().putExtra("id", "7")).setup().get();
        ListView list = (ListView) my.findViewById(R.id.classified_list);
        await(() -> rows(list) == 2);
        assertEquals("My Classified", my.getSupportActionBar().getTitle());
        // Row 1 is ad 2, the one that ads marks Done, so its button shows Done and is disabled;
        // row 0, ad 1, still offers Make Done.
        Button done = (Button) list.getChildAt(1).findViewById(R.id.make_classified_done);
        assertEquals("Done", done.getText().toString());
        assertFalse(done.isEnabled());
        Button makeDone = (Button) list.getChildAt(0).findViewById(R.id.make_classified_done);
        assertEquals("Make Done", makeDone.getText().toString());
        makeDone.performClick();
        backend.request("PUT /api/v1/memberadvertisements/1/done\\?access_token=YOUR_ACCESS_TOKEN&member_token=tok");
        // Once the PUT has been sent, the button reads Done and is disabled.
        assertEquals("Done", makeDone.getText().toString());
        assertFalse(makeDone.isEnabled());
    }

    @Test
    public void myFavouriteClassifiedsListTheFavouredAdsWithoutDoneOrAdd() {
        signedIn();
        // The favourite extra switches the feed to memberfavads and the title to the favourite
        // one.
        backend.answer("GET /api/v1/memberfavads/9\\?", "[]").answer("memberfavads/9\\?.*current_page=1&.*member_token=tok", ads(1));
        MyClassified favourites = Robolectric.buildActivity(MyClassified.class,
                new Intent().putExtra("id", "7").putExtra("favourite", "true")).setup().get();
        ListView list = (ListView) favourites.findViewById(R.id.classified_list);
        await(() -> rows(list) == 1);
        assertEquals("My Favourite Classified", favourites.getSupportActionBar().getTitle());
        // Favourites hide the done button and the add item in the menu.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.make_classified_done).getVisibility());
        Menu menu = new RoboMenu(favourites);
        favourites.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_add_advertisement).isVisible());
    }

    @Test
    public void aFailedNextPageStopsMyClassifiedsPaging() {
        signedIn();
        // Page 2 fails and is never answered again.
        backend.answer("GET /api/v1/memberads/9\\?", "[]").answer("current_page=1&", ads(1, 2, 3, 4)).answer("current_page=2&", null);
        MyClassified my = Robolectric.buildActivity(MyClassified.class, new Intent().putExtra("id", "7")).setup().get();
        ListView list = (ListView) my.findViewById(R.id.classified_list);
        await(() -> rows(list) == 4);
        scrollToEnd(list);
        backend.request("current_page=2&");
        Backend.settle();
        scrollToEnd(list);
        // After the failed page 2, a further scroll must not go on to request page 3.
        assertEquals(0, backend.count("current_page=3&"));
    }

    @Test
    public void addAnAdvertisementInTheCountryOfMyClassifieds() {
        signedIn();
        backend.answer("GET /api/v1/memberads/9\\?", "[]").answer("POST /api/v1/memberads/9", CREATED);
        MyClassified my = Robolectric.buildActivity(MyClassified.class, new Intent().putExtra("id", "7")).setup().get();
        // The add item is selected directly on the activity, with no menu shown.
        my.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_advertisement));
        AddAdvertisement add = started(my, AddAdvertisement.class);
        type(add, R.id.advertisement_title, "Bike");
        type(add, R.id.advertisement_detail, "Red");
        type(add, R.id.advertisement_city_name, "Sur");
        type(add, R.id.advertisement_phone, "555");
        add.findViewById(R.id.btnAddAdvertisement).performClick();
        // The country id 7 among the sent fields is carried by the intent that started
        // AddAdvertisement.
        sent("POST /api/v1/memberads/9\\?access_token=YOUR_ACCESS_TOKEN&member_token=tok ", "advertisement[title]=Bike",
                "advertisement[detail]=Red", "advertisement[city_name]=Sur", "advertisement[phone]=555", "advertisement[country_id]=7");
        await(add::isFinishing);
    }

    @Test
    public void myQuestionsOpenAQuestion() {
        signedIn();
        backend.answer("GET /api/v1/memberquestions/9\\?", "[]").answer("memberquestions/9\\?.*current_page=1&.*member_token=tok", QuestionsTest.QUESTIONS);
        MyQuestion my = Robolectric.buildActivity(MyQuestion.class, new Intent().putExtra("id", "7")).setup().get();
        ListView list = (ListView) my.findViewById(R.id.questions_list);
        await(() -> rows(list) == 2);
        // Position 1 is the second question, which has no answers.
        shadowOf(list).performItemClick(1);
        ShowQuestion show = started(my, ShowQuestion.class);
        assertEquals("Licence?", ((TextView) show.findViewById(R.id.header_show_question_title)).getText().toString());
        assertEquals("Answers: 0", ((TextView) show.findViewById(R.id.header_show_question_answers_count)).getText().toString());
    }

    @Test
    public void myQuestionsShowWhatAMalformedPageHeldAndAskAFailedPageAgain() {
        signedIn();
        // Replacing the second question's answers array with a string makes page 1 malformed from
        // that question on; page 2 starts out failing.
        backend.answer("GET /api/v1/memberquestions/9\\?", "[]").answer("current_page=2&", null)
                .answer("current_page=1&", QuestionsTest.QUESTIONS.replace("\"answers\":[]", "\"answers\":\"none\""));
        MyQuestion my = Robolectric.buildActivity(MyQuestion.class, new Intent().putExtra("id", "7")).setup().get();
        ListView list = (ListView) my.findViewById(R.id.questions_list);
        // Only the first question of the malformed page is listed.
        await(() -> rows(list) == 1);
        assertEquals(list.getAdapter().getCount(), list.getCount());
        scrollToEnd(list);
        backend.request("current_page=2&");
        Backend.settle();
        backend.answer("current_page=2&", QuestionsTest.QUESTIONS);
        scrollToEnd(list);
        // Three rows: the one kept from page 1 plus the two questions that page 2 now returns.
        await(() -> rows(list) == 3);
    }

    @Test
    public void addAQuestionInTheCountryOfMyQuestions() {
        signedIn();
        backend.answer("GET /api/v1/memberquestions/9\\?", "[]").answer("POST /api/v1/questions", CREATED);
        MyQuestion my = Robolectric.buildActivity(MyQuestion.class, new Intent().putExtra("id", "7")).setup().get();
        my.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_question));
        AddQuestion add = started(my, AddQuestion.class);
        type(add, R.id.new_question_title, "Visa?");
        type(add, R.id.new_question_detail, "How long");
        add.findViewById(R.id.btnAddQuestion).performClick();
        // The question carries the stored member id 9 and the country id 7 from MyQuestion's
        // intent.
        sent("POST /api/v1/questions\\?access_token=YOUR_ACCESS_TOKEN&member_token=tok ", "question[title]=Visa?",
                "question[detail]=How long", "question[member_id]=9", "question[country_id]=7");
        await(add::isFinishing);
    }
}
