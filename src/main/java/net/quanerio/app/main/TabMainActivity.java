/*
 * Builds three action-bar tabs, each showing one fragment in the tab_content container. A tab's
 * fragment is created the first time the tab is selected, with this activity's extras as its
 * arguments. After that it is detached and reattached as the user switches tabs, so each tab keeps
 * a single instance. The options menu shows different items depending on whether a member id is
 * stored. Every menu choice starts a member screen that carries the same "id" extra this activity
 * received.
 */
package net.quanerio.app.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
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

        ActionBar actionBar = getSupportActionBar();
        // Tab navigation is set before any tab is added. The first addTab also selects its tab,
        // which is why Classifieds shows at start.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(actionBar, "Classifieds", ClassifiedFragement.class);
        addTab(actionBar, "Questions", Questions.class);
        addTab(actionBar, "Useful Informations", UsefulInformations.class);
    }

    /**
     * fragmentClass needs a public no-argument constructor, because Fragment.instantiate creates
     * it by reflection from the class name.
     */
    private void addTab(ActionBar actionBar, String title, final Class<? extends Fragment> fragmentClass) {
        actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
            // Each listener owns its own tab's fragment, which stays null until that tab is first
            // selected.
            Fragment fragment;

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // The fragment is added only on the first selection. Later selections reattach the
                // same object, which rebuilds its view but keeps the instance and its arguments.
                if (fragment == null) {
                    // Each tab gets this activity's extras: "id", and "category_id" where a caller
                    // gave one.
                    fragment = Fragment.instantiate(TabMainActivity.this, fragmentClass.getName(), getIntent().getExtras());
                    ft.add(R.id.tab_content, fragment);
                } else {
                    ft.attach(fragment);
                }
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Detach tears down the view but keeps the fragment in the manager, ready for
                // attach on the next selection.
                ft.detach(fragment);
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        }));
    }

    /**
     * Required by the three fragments' listener interfaces. A message from a fragment changes
     * nothing here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_main, menu);

        // Sign In while no member is stored, the member screens after.
        boolean signedIn = getSharedPreferences("member", Context.MODE_PRIVATE).contains("member_id");
        // The check runs when the menu is built, so the items match whatever member was stored at
        // that moment.
        menu.findItem(R.id.action_sign_in).setVisible(!signedIn);
        menu.findItem(R.id.action_my_classifieds).setVisible(signedIn);
        menu.findItem(R.id.action_my_favourite_classifieds).setVisible(signedIn);
        menu.findItem(R.id.action_my_questions).setVisible(signedIn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each case only picks the target screen. The shared lines after the switch add the
        // country id and start it. The default case hands unknown items to the superclass and
        // starts nothing.
        switch (item.getItemId()) {
            case R.id.action_sign_in:
                intent = new Intent(this, SignIn.class);
                break;
            case R.id.action_my_classifieds:
            case R.id.action_my_favourite_classifieds:
                intent = new Intent(this, MyClassified.class);
                // The favourites item reuses MyClassified with "favourite" set to the string
                // "true". The plain My Classifieds item sends no such extra.
                if (item.getItemId() == R.id.action_my_favourite_classifieds)
                    intent.putExtra("favourite", "true");
                break;
            case R.id.action_my_questions:
                intent = new Intent(this, MyQuestion.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Passes on the country id this activity was started with. It is null if the activity was
        // started without one.
        intent.putExtra("id", getIntent().getStringExtra("id"));
        startActivity(intent);
        return true;
    }
}
