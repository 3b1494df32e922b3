/*
 * Shows a two-tab screen, a block list and an add-block page, with tabs and ViewPager kept in
 * step. onCreate creates both fragments once and the adapter hands back those same instances, or
 * the restored ones after a recreation, keeping the activity's references on the fragments shown so
 * it can call reRefresh on whichever tab is selected. Tab
 * headers get custom text views after the TabLayout is linked to the pager, and the toolbar offers
 * Up navigation and an HTML help dialog.
 */
package bg.fennevik.app.blocked;

import android.content.DialogInterface;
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

public class ActBlocked extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Created in onCreate before the adapter is set, because getItem returns these fields and
     * would return null if asked earlier.
     */
    BlockListFragment blocksListFragment;
    BlockAddFragment blocksAddFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("6666bl", "ActBlocked.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocks);

        Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.blocksToolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        blocksListFragment = new BlockListFragment();
        blocksAddFragment = new BlockAddFragment();
        viewPager = (ViewPager)findViewById(R.id.blocksViewpager);
        // A limit of 2 keeps both pages alive, so the fragment not on screen still exists when its
        // tab is selected and reRefresh is called on it.
        viewPager.setOffscreenPageLimit(2);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.blocksTabs);
        tabLayout.setupWithViewPager(viewPager);

        try {
            // Must come after setupWithViewPager, which is what creates the tabs that
            // setupTabIcons looks up.
            setupTabIcons();
        } catch (Exception e) {Log.e("6666abl", "Exception ", e);}

        Log.e("6666bl", "ActBlocked.onCreate passed setupTabIcons");

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Besides switching the page, each selection triggers reRefresh on that tab's
                // fragment so its data is reloaded every time it is shown.
                viewPager.setCurrentItem(tab.getPosition());
                switch (tab.getPosition()) {
                    case 0:
                        Log.e("6666bl", "TAB1");
                        blocksListFragment.reRefresh();
                        break;
                    case 1:
                        Log.e("6666bl", "TAB2");
                        blocksAddFragment.reRefresh();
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

        Log.e("6666bl", "ActBlocked.onCreate end");
    }

    private void setupViewPager(ViewPager viewPager) {
        Log.e("6666bl", "ActBlocked.setupViewPager");
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_questionmark, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuquestionmark:
                // The help string is parsed as HTML so its markup shows as formatting in the
                // dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(Html.fromHtml(getResources().getString(R.string.helptext_block)))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                alertDialog.show();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 are ever requested because getCount returns 2; any other
            // position would yield null.
            Fragment result = null;
            if (position == 0)
                result = blocksListFragment;
            else if (position == 1)
                result = blocksAddFragment;
            System.gc();
            return result;
        }

        /**
         * After a recreation the pager reuses the restored fragments without calling getItem, so
         * the fields are pointed at the fragments actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment result = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                blocksListFragment = (BlockListFragment) result;
            else if (position == 1)
                blocksAddFragment = (BlockAddFragment) result;
            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence result = "";
            // Titles come from the blocks_tabs array, which must hold at least two entries or the
            // lookup throws.
            if (position == 0)
                result = getResources().getStringArray(R.array.blocks_tabs)[0];
            else if (position == 1)
                result = getResources().getStringArray(R.array.blocks_tabs)[1];
            System.gc();
            return result;
        }
    }

    /**
     * Replaces each tab's default view with tab_text_layout showing the same blocks_tabs title;
     * failure on one tab is logged and the other is still attempted.
     */
    private void setupTabIcons() {
        Log.e("6666bl", "ActBlocked.setupTabIcons");
        int tabsCount = 2;
        for (int i = 0; i < tabsCount; i++) {
            try {
                if (tabLayout != null)
                    if (tabLayout.getTabAt(i) != null)
                        tabLayout.getTabAt(i).setCustomView(prepareTabView(i));
            } catch (Exception e) {Log.e("6666abl", "Exception ", e);}
        }
    }

    private View prepareTabView(int pos) {
        Log.e("6666bl", "ActBlocked.prepareTabView");
        // Inflated without a parent because the tab takes ownership of the view through
        // setCustomView.
        View view = getLayoutInflater().inflate(R.layout.tab_text_layout, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(getResources().getStringArray(R.array.blocks_tabs)[pos]);
        return view;
    }
}
