/*
 * Supplies the database screen's tab pages to a ViewPager. getItem builds a new fragment for
 * positions 0 to 4 (queries, tables, views, indices, triggers), while the page count and titles
 * come from the database_activity_tab_titles string array. FragmentPagerAdapter asks getItem only
 * for positions whose fragment the FragmentManager does not already hold.
 */
package com.ralberia.sqliteprime.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.sections.view_database.IndicesPageFragment;
import com.ralberia.sqliteprime.sections.view_database.QueriesPageFragment;
import com.ralberia.sqliteprime.sections.view_database.TablesPageFragment;
import com.ralberia.sqliteprime.sections.view_database.TriggersPageFragment;
import com.ralberia.sqliteprime.sections.view_database.ViewsPageFragment;

/**
 * Pager adapter for the database tabs.
 */
public class DatabaseTabsAdapter extends FragmentPagerAdapter {

    private Context context;
    private String[] tabTitles;

    public DatabaseTabsAdapter(FragmentManager supportFragmentManager, Context context) {
        super(supportFragmentManager);

        this.context = context;
        this.tabTitles = this.context.getResources().getStringArray
                (R.array.database_activity_tab_titles);

    }

    @Override
    public Fragment getItem(int position) {
        // Case order must match the order of titles in the array, since getPageTitle reads the
        // same index.
        switch (position) {
            case 0:
                return QueriesPageFragment.newInstance();

            case 1:
                return TablesPageFragment.newInstance();

            case 2:
                return ViewsPageFragment.newInstance();

            case 3:
                return IndicesPageFragment.newInstance();

            case 4:
                return TriggersPageFragment.newInstance();

        }
        // Any position outside 0 to 4 yields no fragment.
        return null;
    }

    /**
     * The count comes from the title array, so every index below this length needs a case in getItem.
     */
    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside the array.
        return tabTitles[position];
    }
}
