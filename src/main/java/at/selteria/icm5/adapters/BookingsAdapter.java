/*
 * Groups bookings and calendar markers into one section per day for a sectioned list view. The
 * constructor steps day by day from dateFrom to dateTo and places each object whose day key from
 * DF.CalendarToInt matches that day into the day's Section, which also totals the hours of
 * balance-relevant bookings. The item view method renders each booking row with its times, hours,
 * colour and attachment icon, and renders every other entry blank. The header view method shows
 * each day's date and total. A profile setting read at construction sets editable.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.SectionedBaseAdapter;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.global.Globals;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class BookingsAdapter extends SectionedBaseAdapter
{
	private IOnSectionClicked	sectionClicked;
	public interface IOnSectionClicked {
		void SectionClicked(BookingsAdapter.Section section);
		void SectionFooterClicked(Calendar date);
	}
	private final Context		context;
	private final List<Object>	objects;
	private List<Section>		sections	= null;
	private Calendar			dateFrom;
	private Calendar			dateTo;
	private boolean				editable = true;

	public class Section
	{
		/**
		 * These are the day this section covers, its bookings and markers in insertion order, and
		 * the running total of counted hours.
		 */
		Calendar		date;
		List<Object>	entries	= new Vector<>();
		double			hours	= 0;

		public Section(Calendar date) {
			this.date = date;
		}

		public Calendar getDate() {
			return date;
		}

		/**
		 * Only BookingData with isBalance_hour() true adds to the total. For example, bookings of
		 * 2.5 h (balance) and 1 h (not balance) give a header total of 2.5 h, while Calendar
		 * entries are listed but never counted.
		 */
		public void addEntry(Object data) {
			entries.add(data);
			if ((data instanceof BookingData) && ((BookingData) data).isBalance_hour())
				hours += ((BookingData) data).getHours();
		}

		public double getHours() {
			return hours;
		}

		public int getCount() {
			return entries.size();
		}

		public List<Object> getEntries() {
			return entries;
		}
	}

	public BookingsAdapter(Context context, List<Object> objects, Calendar dateFrom, Calendar dateTo) {
		this.context = context;
		this.objects = objects;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;

		ProfileKeyData profileKeyData = ProfileKeyData.Get(context, Globals.getProfileId(), "MOBP_BOOKINGS_EDIT");
		// The current default is passed encoded as "-1" or "0", and editable ends up true only
		// when the resulting value equals "-1".
		editable = profileKeyData.getValue("0", editable ? "-1" : "0").equals("-1");

		sections = new Vector<>();

		// Sections erfassen
		Calendar c = Calendar.getInstance();
		// c is a copy, so advancing it day by day leaves the caller's dateFrom unchanged.
		c.setTimeInMillis(dateFrom.getTimeInMillis());
		// Days are compared by their CalendarToInt keys, both ends inclusive, and the loop stops
		// once c's key passes dateTo's.
		while (DF.CalendarToInt(c) <= DF.CalendarToInt(dateTo)) {
			// Each section gets its own Calendar, because c keeps being advanced after this.
			Calendar cnew = Calendar.getInstance();
			cnew.setTimeInMillis(c.getTimeInMillis());
			Section sec = new Section(cnew);
			// Every object is scanned for every day. Since && binds tighter than ||, an object
			// matches when it is a BookingData on this day or a Calendar on this day.
			for (Object obj : objects) {
				if ((obj instanceof BookingData) && (DF.CalendarToInt(cnew) == DF.CalendarToInt(((BookingData) obj).getDate())) || (obj instanceof Calendar) && (DF.CalendarToInt(cnew) == DF.CalendarToInt((Calendar) obj)))
					sec.addEntry(obj);
			}
			sections.add(sec);
			
			// Calendar.add rolls the month and year over as needed, so ranges that cross month
			// ends work.
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public void setOnSectionClickedListener(IOnSectionClicked sectionClicked) {
		this.sectionClicked = sectionClicked;
	}
	
	public Object getSection(int i) {
		return sections.get(i);
	}

	@Override
	public Object getItem(int section, int row) {
		// An out-of-range section or row yields null instead of throwing, and getItemView then
		// treats it as a blank row.
		try {
			return sections.get(section).getEntries().get(row);
		} catch (Exception ignored) {}
		return null;
	}

	@Override
	public long getItemId(int section, int row) {
		// Returns the booking's id, or -1 for Calendar entries and out-of-range positions.
		try {
			Object o = sections.get(section).getEntries().get(row);
			if (o instanceof BookingData) {
				return ((BookingData) o).getId();
			}
		} catch (Exception ignored) {}
		return -1;
	}

	@Override
	public int getSectionCount() {
		return sections.size();
	}

	@Override
	public int getCountForSection(int section) {
		// Unlike getItem, there is no guard here, so an out-of-range section index throws.
		return sections.get(section).getCount();
	}
	
	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {

		// convertView is not reused, so a fresh view is inflated on every call.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = null;
		Object obj = getItem(section, position);

		if (obj instanceof BookingData) {
			BookingData d = (BookingData) obj;
			Section s = (Section) getSection(section);
			view = inflater.inflate(R.layout.listitem_booking, parent, false);
			TextView tvTitle = view.findViewById(R.id.text_title);
			TextView tvassignment = view.findViewById(R.id.text_assignment_nr);
			TextView tvComment = view.findViewById(R.id.text_comment);
			TextView tvBegin = view.findViewById(R.id.text_begin);
			TextView tvEnd = view.findViewById(R.id.text_end);
			TextView tvHours = view.findViewById(R.id.text_hours);
			ImageView ivattachments = view.findViewById(R.id.icon_attachments);

			tvTitle.setText(d.getTitle());
			tvassignment.setText(d.getAssignmentNr());
			// A null or empty comment hides the comment line entirely instead of showing blank
			// text.
			if ((d.getComment() == null) || (d.getComment().equals("")))
				tvComment.setVisibility(View.GONE);
			else
				tvComment.setText(d.getComment());
			if (d.getBegin() != null)
				tvBegin.setText(DF.CalendarToString(d.getBegin(), "HH:mm"));
			if (d.getEnd() != null)
				tvEnd.setText(" - " + DF.CalendarToString(d.getEnd(), "HH:mm"));
			else
				tvEnd.setText("");
			// The hours column is chosen as follows: with no times it is empty; with a begin but
			// no end it shows the running label in the warning colour; otherwise absence bookings
			// keep the layout's text, and other bookings show their duration in the ok colour when
			// balance-relevant and in the light colour otherwise.
			if ((d.getBegin() == null) && (d.getEnd() == null)) {
				tvHours.setText("");
			} else if (!(d.getBegin() == null) && (d.getEnd() == null)) {
				tvHours.setText(context.getResources().getString(R.string.booking_running));
				tvHours.setTextColor(context.getResources().getColorStateList(R.color.text_warning));
			} else if (d.isBalance_hour()) {
				if (d.getBookingType() != BookingData.BookingType.ABSENCE) {
					tvHours.setText(d.getHoursAsTime());
					tvHours.setTextColor(context.getResources().getColorStateList(R.color.text_ok));
				}
			} else {
				if (d.getBookingType() != BookingData.BookingType.ABSENCE) {
					tvHours.setText(d.getHoursAsTime());
					tvHours.setTextColor(context.getResources().getColorStateList(R.color.text_light));
				}
			}
			// Set Background color
			if ((d.getColor() != null) && (!d.getColor().isEmpty())) {
				// Color.parseColor throws on an unrecognised string, and catching it leaves the
				// row with the layout's background.
				try {
					View llBackground = view.findViewById(R.id.linearLayout);
					llBackground.setBackgroundColor(Color.parseColor(d.getColor()));
				} catch (Exception ignored) {}
			}
			// Show attachments icon
			if (d.hasDownloadableAttachments()) {
				ivattachments.setVisibility(View.VISIBLE);
			}
		} else if ((obj instanceof Calendar) && editable) {
			view = inflater.inflate(R.layout.blank, parent, false);
		}  else {
			view = inflater.inflate(R.layout.blank, parent, false);
			return view;
		}
		return view;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		Section sec = (Section) getSection(section);

		view = inflater.inflate(R.layout.header_bookings, parent, false);
		TextView tv = (TextView) view.findViewById(R.id.text_date);
		tv.setText(DF.CalendarToString(sec.getDate(), "EEE, dd.MM."));
		TextView tvHours = (TextView) view.findViewById(R.id.text_hours);
		// The day total is formatted by DF.HoursToTime and set in bold through HTML, and a zero
		// total is dimmed to the light text colour.
		tvHours.setText(Html.fromHtml("<b>" + DF.HoursToTime(sec.getHours()) + "</b>"));
		if (sec.getHours() == 0)
			tvHours.setTextColor(view.getResources().getColor(R.color.text_light));

		return view;
	}
}
