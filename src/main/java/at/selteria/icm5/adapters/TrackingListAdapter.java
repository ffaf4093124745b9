/*
 * Shows a mixed list of tracking events in one layout. Items may be recorded activities, location
 * visits, photos or article movements, and the row type is chosen with instanceof. Every row
 * starts with all icons hidden and the no-image text shown. Each branch then fills the timestamp
 * and title and shows its icon. Recorded activities without a fixed label look up the
 * TrackingActivityData with that id to get a title. A new row is inflated for each position.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.data.TrackingActivityData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.data.UserFotosMetaData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.FormatHelper;

import java.util.List;

/**
 * Items are held as Object because one list carries several record types.
 */
public class TrackingListAdapter extends ArrayAdapter<Object> {
    private final Context context;
    private final List<Object> objects;

    public TrackingListAdapter(Context context, List<Object> objects) {
        super(context, R.layout.listitem_tracking, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Object o = objects.get(position);
        View rowView = inflater.inflate(R.layout.listitem_tracking, parent, false);

        ImageView imageStart = (ImageView) rowView.findViewById(R.id.imageStart);
        ImageView imageStop = (ImageView) rowView.findViewById(R.id.imageStop);
        ImageView imageEntry = (ImageView) rowView.findViewById(R.id.imageEntry);
        ImageView imageExit = (ImageView) rowView.findViewById(R.id.imageExit);
        ImageView imageLocation = (ImageView) rowView.findViewById(R.id.imageLocation);
        ImageView imageFoto = (ImageView) rowView.findViewById(R.id.imageFoto);
        TextView textNoImage = (TextView) rowView.findViewById(R.id.textNoImage);
        TextView textTimestamp = (TextView) rowView.findViewById(R.id.textTimestamp);
        TextView textTitle = (TextView) rowView.findViewById(R.id.textTitle);

        // Resetting every icon first means each branch only has to switch on the one it needs.
        imageStart.setVisibility(View.GONE);
        imageStop.setVisibility(View.GONE);
        imageEntry.setVisibility(View.GONE);
        imageExit.setVisibility(View.GONE);
        imageLocation.setVisibility(View.GONE);
        imageFoto.setVisibility(View.GONE);
        textNoImage.setVisibility(View.VISIBLE);

        if (o instanceof TrackingActivityRecordedData) {
            TrackingActivityRecordedData data = (TrackingActivityRecordedData) o;
            String timestamp = data.getTime();
            String text = "";
            // Stop, start and NFC get a fixed label, with " - " and the location title added when
            // that title is not empty, e.g. "Start - Depot".
            if (data.getActivityId() == TrackingActivityRecordedData.ACTIVITY_STOP) {
                textNoImage.setVisibility(View.GONE);
                imageStop.setVisibility(View.VISIBLE);
                text += "Stop";
                if (!data.getLocationTitle().isEmpty())
                    text += " - " + data.getLocationTitle();
            }
            else if (data.getActivityId() == TrackingActivityRecordedData.ACTIVITY_START) {
                textNoImage.setVisibility(View.GONE);
                imageStart.setVisibility(View.VISIBLE);
                text += "Start";
                if (!data.getLocationTitle().isEmpty())
                    text += " - " + data.getLocationTitle();
            }
            else if (data.getActivityId() == TrackingActivityRecordedData.ACTIVITY_NFC) {
                textNoImage.setVisibility(View.GONE);
                imageStart.setVisibility(View.INVISIBLE);
                text += "NFC";
                if (!data.getLocationTitle().isEmpty())
                    text += " - " + data.getLocationTitle();
            }
            else {
                // Any other activity id is looked up as a stored activity. If nothing is found,
                // the title stays empty.
                TrackingActivityData trackingData = TrackingActivityRecordedData.load(TrackingActivityData.class, context, data.getActivityId());
                if (trackingData != null)
                    text += trackingData.getTitle();
            }

            textTimestamp.setText(timestamp);
            textTitle.setText(text);

            // Only the first row, and only when its record is from today, is shown in bold.
            if (position == 0 && data.isToday()) {
                textTimestamp.setTypeface(null, Typeface.BOLD);
                textTitle.setTypeface(null, Typeface.BOLD);
            }
            else {
                // The normal typeface is set explicitly for every other row.
                textTimestamp.setTypeface(null, Typeface.NORMAL);
                textTitle.setTypeface(null, Typeface.NORMAL);
            }
        }
        else if (o instanceof GeoLocationEntriesData) {
            // Locationseintrag
            GeoLocationEntriesData data = (GeoLocationEntriesData) o;
            // Shows the entry time, and the exit time when there is one, e.g. "08:15 - 09:40".
            // Without an exit, only "08:15" is shown.
            String timestamp = DF.CalendarToString(data.getEntry(), "HH:mm");
            if (data.getExit() != null)
                timestamp += " - " + DF.CalendarToString(data.getExit(), "HH:mm");
            // The empty-string prefix turns the location into text through string concatenation.
            String text = "" + data.getLocation();
            textTimestamp.setText(timestamp);
            textTitle.setText(text);
            textNoImage.setVisibility(View.GONE);
            imageLocation.setVisibility(View.VISIBLE);
        }
        else if (o instanceof UserFotosMetaData) {
            // Fotoeintrag
            UserFotosMetaData data = (UserFotosMetaData) o;
            String timestamp = "";
            String text = "";
            // For today's photos the time is enough. For older ones the short date becomes the
            // timestamp and the time moves into the title, e.g. "14:05: Foto (info)".
            if (data.isToday())
                timestamp = data.getTime();
            else {
                timestamp = data.getDateShort();
                text = data.getTime() + ": ";
            }
            text += "Foto";
            // The brackets are added only when the info text is not empty.
            if (!data.getInfo().isEmpty())
                text += " (" + data.getInfo() + ")";
            textTimestamp.setText(timestamp);
            textTitle.setText(text);
            textNoImage.setVisibility(View.GONE);
            imageFoto.setVisibility(View.VISIBLE);
        }
        else if (o instanceof ArticleMovementData) {
            // Artikelbewegung
            ArticleMovementData data = (ArticleMovementData) o;
            // Joins the article title, the amount formatted by FormatHelper with argument 1, and
            // the unit.
            String text = data.getArticleTitle() + " - " + FormatHelper.toString(data.getAmount(), 1) + " " + data.getArticleUnit();
            // Article rows turn on no icon, so the no-image text stays visible.
            textTimestamp.setText(DF.CalendarToString(data.getMovementDate(), "HH:mm"));
            textTitle.setText(text);
        }

        return rowView;
    }
}
