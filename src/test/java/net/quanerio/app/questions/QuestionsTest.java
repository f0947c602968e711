/*
 * Covers the Questions tab and ShowQuestion against a stubbed questions feed. QUESTIONS holds two
 * questions, the first with two answers and the second with none, and MemberScreensTest reuses it.
 * openFirstQuestion loads the tab for country 7, checks the answer count shown in the list and
 * opens the first question. The tests then use it to check the header, the answers list, posting a
 * new answer and showing a server error on the answer field. The last test retries a failed first
 * page.
 */
package net.quanerio.app.questions;

import static net.quanerio.app.Backend.await;
import static net.quanerio.app.Backend.rows;
import static net.quanerio.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.quanerio.app.Backend;
import net.quanerio.app.R;
import net.quanerio.app.main.TabMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    public static final String QUESTIONS = "[{\"id\":\"11\",\"title\":\"Beach?\",\"detail\":\"Which one\",\"date\":\"2026-11-10\",\"member_name\":\"Mariam\","
            + "\"answers\":[{\"answer\":\"Qurum\",\"date\":\"2026-11-11\",\"member_name\":\"Salim\"},{\"answer\":\"Sawadi\",\"date\":\"2026-11-12\",\"member_name\":\"Aisha\"}]},"
            + "{\"id\":\"12\",\"title\":\"Licence?\",\"detail\":\"Where\",\"date\":\"2026-11-13\",\"member_name\":\"Salim\",\"answers\":[]}]";

    @Rule
    public Backend backend = new Backend();

    /** The Questions tab of country 7, its first question opened in ShowQuestion. */
    ShowQuestion openFirstQuestion() {
        // The trailing space keeps country_id=7 from matching a longer id such as 70; every other
        // questions request gets an empty array.
        backend.answer("GET /api/v1/questions\\?", "[]").answer("current_page=1&per_page=4&country_id=7 ", QUESTIONS);
        TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("id", "7")).setup().get();
        // Item 1 is the Questions tab.
        tabs.getSupportActionBar().setSelectedNavigationItem(1);
        Backend.settle();
        ListView list = (ListView) tabs.findViewById(R.id.questions_list);
        await(() -> rows(list) == 2);
        // Answers: 2 counts the first question's answers array.
        assertEquals("Answers: 2", text(list, 0, R.id.question_amswers_count));
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        return Robolectric.buildActivity(ShowQuestion.class, intent).setup().get();
    }


    @Test
    public void theQuestionsTabListsTheCountrysQuestions() {
        ShowQuestion show = openFirstQuestion();
        assertEquals("Beach?", ((TextView) show.findViewById(R.id.header_show_question_title)).getText().toString());
    }

    @Test
    public void aQuestionListsItsAnswersAndTakesANewOne() {
        RuntimeEnvironment.getApplication().getSharedPreferences("member", 0).edit()
                .putString("member_id", "9").putString("member_authentication_token", "tok").commit();
        backend.answer("POST /api/v1/questions/11/answer", "[{\"success\":\"true\"},{\"answer\":\"Bandar Khayran\",\"date\":\"2026-12-01\",\"member_name\":\"Omar\"}]");
        ShowQuestion show = openFirstQuestion();
        ListView answers = (ListView) show.findViewById(R.id.answers_list);
        Backend.settle();
        // There is one row more than the two answers, and the answers start at position 1, so
        // position 2 holds the second answer.
        assertEquals(1 + 2, answers.getCount());
        assertEquals("Sawadi", text(answers, 2, R.id.answer_text));
        assertEquals("At: 2026-11-12", text(answers, 2, R.id.answer_timestamp));
        assertEquals("By: Aisha", text(answers, 2, R.id.answer_member_name));

        ((TextView) show.findViewById(R.id.new_answer_text)).setText("Bandar Khayran");
        show.findViewById(R.id.new_answer_button).performClick();
        // The form fields travel in the query with the member's token and id; the brackets are
        // escaped because the argument is a regex.
        backend.request("POST /api/v1/questions/11/answer\\?access_token=YOUR_ACCESS_TOKEN&member_token=tok&answer\\[question_id\\]=11&answer\\[member_id\\]=9&answer\\[answer\\]=Bandar Khayran");
        await(() -> answers.getCount() == 1 + 3);
        Backend.settle();
        // The new answer is inserted at position 1, ahead of the older ones, and the header count
        // rises to 3.
        assertEquals("Bandar Khayran", text(answers, 1, R.id.answer_text));
        assertEquals("Answers: 3", ((TextView) show.findViewById(R.id.header_show_question_answers_count)).getText().toString());
    }

    @Test
    public void theServersErrorShowsOnTheAnswerField() {
        RuntimeEnvironment.getApplication().getSharedPreferences("member", 0).edit().putString("member_id", "9").commit();
        // A success of false comes with per-field messages; the button is pressed while the field
        // is still empty.
        backend.answer("POST /api/v1/questions/11/answer", "[{\"success\":\"false\"},{\"answer\":[\"can't be blank\"]}]");
        ShowQuestion show = openFirstQuestion();
        show.findViewById(R.id.new_answer_button).performClick();
        TextView answer = (TextView) show.findViewById(R.id.new_answer_text);
        await(() -> answer.getError() != null);
        assertTrue(answer.getError().toString().contains("can't be blank"));
    }

    @Test
    public void aFailedFirstPageIsAskedAgainByTheNextScroll() {
        // Every questions request fails until the rules are replaced after the failed page-1
        // request.
        backend.answer("GET /api/v1/questions\\?", null);
        TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("id", "7")).setup().get();
        tabs.getSupportActionBar().setSelectedNavigationItem(1);
        backend.request("current_page=1&");
        Backend.settle();
        backend.answer("GET /api/v1/questions\\?", "[]").answer("current_page=1&", QUESTIONS);
        ListView list = (ListView) tabs.findViewById(R.id.questions_list);
        // A layout pass gives the list its chance to ask for page 1 again.
        list.requestLayout();
        await(() -> rows(list) == 2);
    }
}
