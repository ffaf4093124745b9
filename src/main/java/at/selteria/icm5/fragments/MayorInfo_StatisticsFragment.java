/*
 * Builds one statistics page as a StatisticsWebView: the title resource id passed to newInstance
 * is also turned into the topic, and the data type gives the module name, both handed to Load when
 * the view is created.
 */
package at.selteria.icm5.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.selteria.icm5.activities.MayorInfo_Statistics;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.views.StatisticsWebView;

/**
 * Eine Seite der Bürgerstatistik: das Diagramm des Statistik-Service für den Datenbestand
 * (Modul) und das Thema der Seite (aus dem Namen des Titels, z.B. mayorinfo_statistics_age = "age").
 */
public class MayorInfo_StatisticsFragment extends F5Fragment {

    public static MayorInfo_StatisticsFragment newInstance(int title, MayorInfo_Statistics.DataType dataType) {
        MayorInfo_StatisticsFragment f = new MayorInfo_StatisticsFragment();
        Bundle b = new Bundle();
        b.putInt("title", title);
        b.putSerializable("dataType", dataType);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MayorInfo_Statistics.DataType dataType = (MayorInfo_Statistics.DataType) getArguments().getSerializable("dataType");
        // getResourceEntryName gives the resource name, so the title must be a resource named with
        // this prefix; a name without it is used whole as the topic.
        String topic = getResources().getResourceEntryName(getArguments().getInt("title")).replace("mayorinfo_statistics_", "");
        StatisticsWebView webView = new StatisticsWebView(getContext());
        // The module is the enum constant's name in lower case.
        webView.Load(dataType.name().toLowerCase(), topic);
        rootView = webView;
        return rootView;
    }

    @Override
    public void SendAction(Integer action, Object... values) {}
}
