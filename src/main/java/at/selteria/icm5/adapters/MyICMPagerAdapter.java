/*
 * getItem turns the shared MyICMData list into display lines for one page and hands them to a new
 * PageFragment, together with the result callback. An entry is kept when it matches the page's
 * type and its lowercased searchable text contains the search string. The lines are built again on
 * each getItem call, so a page created later uses the list as it is at that time.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.MyICMPage;
import at.selteria.icm5.data.MyICMData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Seiten von MyICM: je Seite die Einträge ihres Typs (Typ null = alle), gefiltert mit dem
 * Suchtext. Die Seiten bekommen die fertigen Zeilen als Argument, damit sie sich selbst
 * wiederherstellen können; jeder neue Adapter baut sie neu.
 */
public class MyICMPagerAdapter extends FragmentStatePagerAdapter {

    private Vector<MyICMPage> pages;
    private Vector<MyICMData> list;
    private String searchString;
    private F5Fragment.IFragmentResult result;

    public MyICMPagerAdapter(FragmentManager fm, Context context, Vector<MyICMPage> pages, Vector<MyICMData> list, String searchString, F5Fragment.IFragmentResult result) {
        super(fm);
        this.pages = pages;
        this.list = list;
        // The search string is lowercased once here and the searched text is lowercased in
        // getItem, so matching ignores case. Null becomes the empty string, which every text
        // contains, so nothing is filtered out.
        this.searchString = searchString == null ? "" : searchString.toLowerCase();
        this.result = result;
    }

    @Override
    public Fragment getItem(int position) {
        MyICMPage page = pages.get(position);
        ArrayList<String> lines = new ArrayList<>();
        for (MyICMData entry : list) {
            // A page with a null type takes entries of every type; any other page takes only
            // entries of its own type.
            if (page.getType() != null && entry.getType() != page.getType()) continue;
            JSONObject jo = entry.getJson();
            String title = Functions.optString(jo, "TITLE", "");
            // The second line holds the date, or stays empty when DATE is missing or not positive.
            // The line break is added either way, so an entry without a date gives "Title\n".
            String text = title + "\n" + (jo.optLong("DATE", 0) > 0 ? DF.CalendarToString(jo.optLong("DATE"), "dd.MM.yyyy HH:mm") : "");
            // Project and company must not be null, because equals is called on them. Each
            // non-empty one is appended after a middle dot, as in "Title\n<date> · Project ·
            // Company".
            for (String s : new String[]{entry.getProject(), entry.getCompany()})
                if (!s.equals("")) text += " · " + s;
            // The search covers the title, TEXT, project and company but not the date. TEXT is
            // searched but never shown.
            String search = (title + " " + Functions.optString(jo, "TEXT", "") + " " + entry.getProject() + " " + entry.getCompany()).toLowerCase();
            if (search.contains(searchString)) lines.add(text);
        }
        // The lines travel in the arguments bundle, which the fragment system keeps when it
        // recreates a page. handleResult is a plain field and is set only on this new instance.
        PageFragment f = PageFragment.newInstance(lines);
        f.handleResult = result;
        return f;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }

    /** Eine Seite: Liste der Zeilen. */
    public static class PageFragment extends F5Fragment {

        public static PageFragment newInstance(ArrayList<String> lines) {
            PageFragment f = new PageFragment();
            Bundle b = new Bundle();
            b.putStringArrayList("lines", lines);
            f.setArguments(b);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = new ListView(getContext());
            // An ArrayAdapter given only a layout id needs listitem_myicm to be a TextView, and it
            // shows each line in one row.
            listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.listitem_myicm, getArguments().getStringArrayList("lines")));
            rootView = listView;
            return rootView;
        }

        @Override
        public void SendAction(Integer action, Object... values) {}
    }
}
