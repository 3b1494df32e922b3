/*
 * Hosts three fragment pages in a ViewPager tied to a TabLayout with custom text tabs, and
 * refreshes a page each time its tab is selected. The pages come from one adapter that hands out
 * fragments held in fields and keeps those fields on the fragments the pager actually shows. A
 * notification extra on the starting or new intent can switch to the third page. The extra is
 * removed once read, so it acts only once. The toolbar offers a help dialog and an up button that
 * acts as back.
 */
package bg.fennevik.app.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.fennevik.app.R;

public class ActFriends extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    FriendsListFragment friendsListFragment;
    FriendsAddFragment friendsAddFragment;
    FriendsRequestFragment friendsRequestFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        Toolbar toolbar = (Toolbar) findViewById(R.id.friendsToolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Fragments are created here and handed out by ViewPagerAdapter.getItem; instantiateItem
        // keeps the fields on the fragments the pager shows (restored ones after a recreation), so
        // tab listeners can call them directly.
        friendsListFragment = new FriendsListFragment();
        friendsAddFragment = new FriendsAddFragment();
        friendsRequestFragment = new FriendsRequestFragment();

        viewPager = (ViewPager) findViewById(R.id.friendsViewpager);
        // With three pages, a limit of three keeps every page alive, so a reRefresh call from the
        // tab listener reaches a fragment that is still held by the pager.
        viewPager.setOffscreenPageLimit(3);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.friendsTabs);
        // setupWithViewPager builds the tabs from getPageTitle, so it has to run before
        // setupTabIcons replaces their views. An error in that step is only logged.
        tabLayout.setupWithViewPager(viewPager);
        try{
            setupTabIcons();
        } catch(Exception ex)
        {
            Log.e("6666afr","Exception ",ex);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions 0, 1 and 2 match the adapter positions, so each selection
                // refreshes the fragment on that page. Any other position only moves the pager.
                viewPager.setCurrentItem(tab.getPosition());
                switch (tab.getPosition()) {
                    case 0:
                        Log.e("6666fr", "TAB1");
                        friendsListFragment.reRefresh();
                        break;
                    case 1:
                        Log.e("6666fr", "TAB2");
                        friendsAddFragment.reRefresh();
                        break;
                    case 2:
                        Log.e("6666fr", "TAB3");
                        friendsRequestFragment.reRefresh();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        // getIntent still returns the previous intent at this point, so the log shows the old
        // extras.
        Log.e("6666fr", "ActFriends.onNewIntent" + getIntent().getExtras());
        super.onNewIntent(intent);
        // Storing the new intent lets later getIntent calls, including the one in onResume, see
        // it.
        setIntent(intent);
        System.gc();
        if (intent.hasExtra("NotificationActivatedTo")) {
            try {
                String notificationActivatedTo = intent.getStringExtra("NotificationActivatedTo");
                // Removing the extra before handling it means onResume, which runs after
                // onNewIntent, finds nothing and does not repeat the switch.
                intent.removeExtra("NotificationActivatedTo");
                setIntent(intent);
                // The first four characters are skipped and the rest is parsed as an int. For
                // example, "abcd1" gives 1 and selects page index 2. A shorter string, a missing
                // value or a non-number throws, and the exception is only logged.
                int frnd=Integer.parseInt(notificationActivatedTo.substring(4));
                Log.e("6666fr", "ActFriends.onNewIntent: intent has NotificationActivatedTo=" + notificationActivatedTo+" frnd="+frnd);
                if (frnd==1)
                    viewPager.setCurrentItem(2);
            } catch(Exception ex){
                Log.e("6666afr","Exception ",ex);
            }
        }

    }

    @Override
    public void onResume(){
        Log.e("6666fr", "ActFriends.onResume");
        super.onResume();
        final Intent intent = getIntent();
        // Handles the same extra when the intent that started the activity carries it, rather than
        // one delivered through onNewIntent.
        if (intent.hasExtra("NotificationActivatedTo")) {
            try {
                String notificationActivatedTo = intent.getStringExtra("NotificationActivatedTo");
                intent.removeExtra("NotificationActivatedTo");
                setIntent(intent);
                int frnd=Integer.parseInt(notificationActivatedTo.substring(4));
                Log.e("6666fr", "ActFriends.onResume: intent has NotificationActivatedTo=" + notificationActivatedTo+" frnd="+frnd);
                if (frnd==1)
                    viewPager.setCurrentItem(2);
            } catch (Exception ex) {
                Log.e("6666afr","Exception ",ex);
            }
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_questionmark, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The help text is HTML read from resources, and OK only closes the dialog.
            case R.id.menuquestionmark: {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(Html.fromHtml(getResources().getString(R.string.helptext_friends)))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
                alertDialog.show();
                handled = true;
                break;
            }

            // The up arrow behaves like back.
            case android.R.id.home: {
                handled = true;
                onBackPressed();
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return (handled);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions beyond the three pages return null.
            Fragment result = null;
            if (position == 0)
                result = friendsListFragment;
            else if (position == 1)
                result = friendsAddFragment;
            else if (position == 2)
                result = friendsRequestFragment;
            System.gc();
            return (result);
        }

        /**
         * After a recreation the pager reuses the restored fragments without calling getItem, so
         * the fields are pointed at the fragments actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment result = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                friendsListFragment = (FriendsListFragment) result;
            else if (position == 1)
                friendsAddFragment = (FriendsAddFragment) result;
            else if (position == 2)
                friendsRequestFragment = (FriendsRequestFragment) result;
            return (result);
        }

        @Override
        public int getCount() {
            // Must stay at three to match the fragment fields, the tab title array indexes and the
            // loop in setupTabIcons.
            return (3);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence result = "";
            // Any other position keeps the empty title.
            if (position == 0)
                result = getResources().getStringArray(R.array.friends_tabs)[0];
            else if (position == 1)
                result = getResources().getStringArray(R.array.friends_tabs)[1];
            else if (position == 2)
                result = getResources().getStringArray(R.array.friends_tabs)[2];
            System.gc();
            return result;
        }
    }

    // replacing each tab with a custom text view
    private void setupTabIcons() {
        // Tabs that do not exist are skipped, and an error on one tab is logged without stopping
        // the others.
        for(int i=0;i<3;i++) {
            try{
                if ((tabLayout!=null) && (tabLayout.getTabAt(i)!=null))
                    tabLayout.getTabAt(i).setCustomView(prepareTabView(i));
            } catch(Exception ex){
                Log.e("6666afr","Exception ",ex);
            }
        }
    }


    // Builds the custom tab view showing the title at the given index
    private View prepareTabView(int pos) {
        // Inflating without a parent leaves the layout parameters to the tab that receives the
        // view.
        View view = getLayoutInflater().inflate(R.layout.tab_text_layout, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(getResources().getStringArray(R.array.friends_tabs)[pos]);
        return view;
    }

}
