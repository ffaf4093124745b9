/*
 * A WebView that loads server pages by POSTing to configured service URLs. LoadModule, and Load
 * for the contact modules, put the mobile hash and a module name in the query string and post no
 * body. Every other module in Load posts a JSON body built by SyncParameter that requests a chart.
 */
package at.selteria.icm5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.SyncParameter;

public class StatisticsWebView extends WebView
{
    public StatisticsWebView(Context context)
    {
        super(context);
    }

    public StatisticsWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StatisticsWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);


    }

    public void LoadModule(String module)
    {

        String url = Globals.ServerSetting.RESPONSIVE_SERVICE_URL + "?mobilehash=" + Globals.getHash();

        String url_booking_search = url + "&module=" + module;

        postUrl(url_booking_search, null);

    }



    public void Load(String module, String filter)
    {
        // Both "contacts" and "asylum" open the same contact_search page and ignore the filter. A
        // null module throws a NullPointerException here.
        if(module.equals("contacts") || module.equals("asylum"))
        {
            String url = Globals.ServerSetting.RESPONSIVE_SERVICE_URL + "?mobilehash=" + Globals.getHash();
            String url_booking_search = url + "&module=contact_search";
            postUrl(url_booking_search, null);
        }else {


            SyncParameter param = new SyncParameter();

            String url = Globals.ServerSetting.OEKOM_STATISTICS_SERVICE_URL;

            // Only "events" switches to the events endpoint. Every other module goes to the
            // statistics endpoint with the same chart parameters.
            if (module.equals("events"))
                url = Globals.ServerSetting.OEKOM_EVENTS_SERVICE_URL;

            param.add("method", "GenerateChart");
            param.add("module", module);
            // The filter is lower-cased, so "Month" and "month" send the same request.
            param.add("dataType", filter.toLowerCase());


            postUrl(url, param.GetJson(getContext()).getBytes());
        }

    }

}
