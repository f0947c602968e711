package net.quanerio.app.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import net.quanerio.app.R;
import net.quanerio.app.UsefulInformaitons.UsefulInformations;
import net.quanerio.app.classified.ClassifiedFragement;
import net.quanerio.app.questions.Questions;
import net.quanerio.app.user.MyClassified;
import net.quanerio.app.user.MyQuestion;
import net.quanerio.app.user.SignIn;

/**
 * A country's tabs: Classifieds, Questions and Useful Informations. Its menu opens the member
 * screens.
 */
public class TabMainActivity extends ActionBarActivity implements ClassifiedFragement.OnFragmentInteractionListener,
        Questions.OnFragmentInteractionListener, UsefulInformations.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Each tab gets this activity's extras: "id", and "category_id" where a caller gave one.
        Bundle args = getIntent().getExtras();
        tabHost.addTab(tabHost.newTabSpec("classifieds").setIndicator("Classifieds"), ClassifiedFragement.class, args);
        tabHost.addTab(tabHost.newTabSpec("questions").setIndicator("Questions"), Questions.class, args);
        tabHost.addTab(tabHost.newTabSpec("useful_informations").setIndicator("Useful Informations"), UsefulInformations.class, args);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_main, menu);

        // Sign In while no member is stored, the member screens after.
        boolean signedIn = getSharedPreferences("member", 0).contains("member_id");
        menu.findItem(R.id.action_sign_in).setVisible(!signedIn);
        menu.findItem(R.id.action_my_classifieds).setVisible(signedIn);
        menu.findItem(R.id.action_my_favourite_classifieds).setVisible(signedIn);
        menu.findItem(R.id.action_my_questions).setVisible(signedIn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_sign_in:
                intent = new Intent(this, SignIn.class);
                break;
            case R.id.action_my_classifieds:
            case R.id.action_my_favourite_classifieds:
                intent = new Intent(this, MyClassified.class);
                if (item.getItemId() == R.id.action_my_favourite_classifieds)
                    intent.putExtra("favourite", "true");
                break;
            case R.id.action_my_questions:
                intent = new Intent(this, MyQuestion.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        intent.putExtra("id", getIntent().getStringExtra("id"));
        startActivity(intent);
        return true;
    }
}
