/*
 * Dispatches push payloads, delivered as a Bundle, by their "event" string to log upload, profile
 * key updates, sync runs, dialing, signal-recording service control, photo capture, or one of
 * several notification builders. Handle makes a new NotificationHelper for each message and stores
 * it in a field. The notification methods fill that helper with title, style, actions and content
 * intent, and displayNotification then sets the id and raises it. Text and dispo notifications run
 * a sync first and build the notification inside the callback, so the field is read only after
 * Handle has returned. A missing or unlisted event runs no handler.
 */
package at.selteria.icm5.classes;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.AssignmentIntent_Call;
import at.selteria.icm5.activities.AssignmentIntent_Confirm;
import at.selteria.icm5.activities.AssignmentIntent_Decline;
import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.Bookings;
import at.selteria.icm5.activities.MyICM;
import at.selteria.icm5.activities.NotificationUserIntent;
import at.selteria.icm5.activities.PictureActivity;
import at.selteria.icm5.activities.ServiceAssignmentsActivity;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.AnswerData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.NotificationAnswerData;
import at.selteria.icm5.data.NotificationData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.NotificationHelper;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.services.SignalQualityService;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Vector;

public class HandlePush {
	/**
	 * Shared by every notification path. Sync callbacks read it when they fire, so they use
	 * whichever helper was last assigned on this instance.
	 */
	private NotificationHelper notification;

	/**
	 * The whole bundle is logged as JSON before dispatch. extras must be non-null, since getString
	 * is called on it.
	 */
	public void Handle(Context context, Bundle extras) {
		new LH.Builder(this, "Handle")
				.build(Functions.bundleToJsonString(extras));

		// Assigned before the switch so each notification path starts from an empty helper rather
		// than one left over from an earlier push.
		notification = new NotificationHelper(context);

		String job = extras.getString("event");
		if (job != null) {
			switch (job) {
				case "send_hyperlog":
					LH.pushLogs(context);
					break;
				case "notification":
					createNotification(context, extras);
					break;
				case "set_global":
					setGlobal(context, extras);
					break;
				case "dispo":
					handleDispoNotification(context, extras);
					break;
				case "syncAssignments":
					MultiSyncer.SyncAssignments(context, false, null);
					break;
				case "syncForNfc":
					MultiSyncer.SyncForNFC(context, false, null);
					break;
				case "syncNotifications":
					MultiSyncer.SyncNotifications(context, false, null);
					break;
				case "textNotification":
					createTextNotification(context, extras);
					break;
				case "dial":
					dialNumber(context, extras);
					break;
				case "startSignalRecording":
					startSignalRecording(context, extras);
					break;
				case "stopSignalRecording":
					// startSignalRecording sets restart_service to true when it stops a running
					// service. Clearing it here first marks this stop as one that is not part of a
					// restart.
					Functions.setSharedBoolean(context, "restart_service", false);
					context.stopService(new Intent(context, SignalQualityService.class));
					break;
				case "syncSignalQualityRecords":
					MultiSyncer.SyncSignalQualityRecords(context, null);
					break;
				case "photoRequest":
					Intent intent = new Intent(context, PictureActivity.class);
					// The context here is not necessarily an Activity, so starting an activity
					// from it needs FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("module", extras.getString("module"));
					intent.putExtra("refId", extras.getString("refId"));
					context.startActivity(intent);
					break;
				case "syncCashRegister":
					MultiSyncer.SyncCashRegister(context, false, false, null);
					break;
				case "syncTrips":
					MultiSyncer.SyncTrips(context, false, null);
					break;
				case "syncTimeManagement":
					MultiSyncer.SyncTimemanagement(context, true, false, null);
					break;
			}
		}
	}

	private void setGlobal(Context context, Bundle extras) {
		String global = extras.getString("global");
		// If "value" is absent, "0" is stored. The key is written under the profile id currently
		// held in Globals.
		String value = extras.getString("value", "0");
		ProfileKeyData.setKeyValue(context, at.selteria.icm5.global.Globals.getProfileId(), global, value);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; it does not place the call. When
	 * "number" is absent, nothing happens.
	 */
	private void dialNumber(Context context, Bundle extras) {
		String n = extras.getString("number", null);
		if (n != null) {
			Uri number = Uri.parse("tel:" + n);
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
			dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// The dial is first sent through a one-shot PendingIntent. If that send is
				// cancelled, or building the PendingIntent throws, control falls through to the
				// direct startActivity below.
				PendingIntent pi = PendingIntent.getActivity(context, 0, dialIntent, PendingIntent.FLAG_ONE_SHOT);
				try {
					pi.send();
					return;
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// ignored: the dialer is still started directly below
			}
			context.startActivity(dialIntent);
		}
	}

	private void startSignalRecording(Context context, Bundle extras) {
		// When the interval is missing or tryParseInt gives null, -1 is stored instead.
		Integer i = Functions.tryParseInt(extras.getString("signal_recording_interval_seconds"));

		Functions.setSharedInteger(context, "signal_recording_interval_seconds", i == null ? -1 : i);

		// A service that is not running is simply started. A running one is stopped with
		// restart_service set to true, so it picks up the new interval when it is restarted.
		if (!Functions.getSharedBoolean(context, "is_signal_quality_service_running", false)) {
			context.startService(new Intent(context, SignalQualityService.class));
		} else {
			Functions.setSharedBoolean(context, "restart_service", true);
			context.stopService(new Intent(context, SignalQualityService.class));
		}
	}

	/**
	 * Builds the tap target for one answer button. For example, notification 12 and answer 3 give
	 * the action "12_3", so every button gets a distinct PendingIntent even though all share
	 * request code 0.
	 */
	private PendingIntent getPendingAction(Context context, long note_id, long answer_id, int wf) {
		Intent intent = new Intent(context, NotificationUserIntent.class);
		// Intents that differ only in extras resolve to the same PendingIntent, so the action, made
		// of the notification's and the answer's id, gives each answer button its own.
		intent.setAction(note_id + "_" + answer_id);
		intent.putExtra("notificationId", note_id);
		intent.putExtra("answerId", answer_id);
		intent.putExtra("wf", wf);

		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Only one content intent is chosen, and quickLink takes precedence over module. For example,
	 * a quickLink together with module "bookings" opens the link. A module with no matching branch
	 * leaves the notification without a content intent.
	 */
	private void createNotification(Context context, Bundle extras) {
		PendingIntent pi = null;
		String title = extras.getString("title");
		String text = extras.getString("text");
		String targetModule = extras.getString("module");
		String refId = extras.getString("refId");
		String quickLink = extras.getString("quickLink");
		Intent targetIntent = null;
		// This is read as an int under the key exactly as spelled. If the key is absent, the value
		// is 0, so all such notifications share id 0 and replace one another.
		int notificationId = extras.getInt("noficiationId");

		notification.setContentTitle(title);
		notification.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		notification.setContentText(text);

		if (quickLink != null && !quickLink.isEmpty()) {
			Intent in = new Intent(Intent.ACTION_VIEW);
			in.setData(Uri.parse(quickLink));
			pi = PendingIntent.getActivity(context, 0, in, 0);
		} else if (targetModule != null && targetModule.equals("myicm")) {
			pi = PendingIntent.getActivity(context, 0,
					new Intent(context, MyICM.class), 0);
		} else if (targetModule != null && targetModule.equals("bookings")) {
			pi = PendingIntent.getActivity(context, 0,
					new Intent(context, Bookings.class), 0);
		} else if (targetModule != null && targetModule.equals("assignments")) {
			pi = PendingIntent.getActivity(context, 0,
					new Intent(context, AssignmentsDrawer.class), 0);
		} else if (targetModule != null && targetModule.equals("assignmentrequest")) {
			// refId must be a decimal long. A null or non-numeric value makes Long.valueOf throw,
			// and then no notification is raised.
			long assignmentId = Long.valueOf(refId);

			targetIntent = new Intent(context, AssignmentsDrawer.class);
			targetIntent.putExtra("assignmentId", assignmentId);
			targetIntent.putExtra("notificationId", notificationId);

			// Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT. A later
			// assignment request therefore overwrites the extras of earlier pending intents that
			// target the same activity.
			pi = PendingIntent.getActivity(context, 0,
					targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			Intent confirm = new Intent(context, AssignmentIntent_Confirm.class);
			confirm.putExtra("assignmentId", assignmentId);
			Intent decline = new Intent(context, AssignmentIntent_Decline.class);
			decline.putExtra("assignmentId", assignmentId);
			Intent call = new Intent(context, AssignmentIntent_Call.class);
			call.putExtra("assignmentId", assignmentId);
			call.putExtra("phone", extras.getString("phone"));
			PendingIntent pi_confirm = PendingIntent.getActivity(context, 0,
					confirm, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pi_decline = PendingIntent.getActivity(context, 0,
					decline, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pi_call = PendingIntent.getActivity(context, 0,
					call, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.getNotificationBuilder().addAction(R.drawable.ic_action_done,
					context.getResources().getString(R.string.request_ok), pi_confirm);
			notification.getNotificationBuilder().addAction(R.drawable.quit,
					context.getResources().getString(R.string.request_cancel), pi_decline);

			// The call button is added only when a non-empty phone number was sent. Confirm and
			// decline buttons are always added.
			if (extras.getString("phone") != null && !extras.getString("phone").equals(""))
				notification.getNotificationBuilder().addAction(R.drawable.ic_menu_call,
						context.getResources().getString(R.string.request_call), pi_call);
		}

		if (pi != null) {
			notification.setContentIntent(pi);
		}
		displayNotification(context, notificationId);
	}

	private void createTextNotification(final Context context, final Bundle extras) {
		// Syncing first brings the notification and its answers into the local database. The
		// notification is built only when the sync reports no error and the row for
		// "notificationId" exists.
		MultiSyncer.SyncNotifications(context, false, new Syncer.OnCallback() {
			@Override
			public void onCallback(F5Return fr) {
				if (!fr.isError()) {
					String noteIdString = extras.getString("notificationId");
					Vector<NotificationData> not = BaseData.getList(NotificationData.class, context,
							"_id=?", new String[]{noteIdString}, "");
					if (not != null && !not.isEmpty()) {
						String text = not.get(0).getText();
						String title = extras.getString("userName");
						// Only answers whose status_id is "1" become action buttons, one per row,
						// in the order the list returns them.
						Vector<NotificationAnswerData> possible = BaseData.getList(
								NotificationAnswerData.class, context,
								"notification_id=? AND status_id=?",
								new String[]{noteIdString, "1"}, "");
						for (NotificationAnswerData notificationAnswer : possible) {
							AnswerData ad = BaseData.getList(AnswerData.class, context, "_id=?", new String[]{notificationAnswer.getAnswerId().toString()}, "").get(0);
							// Each button carries the notification id, the answer's id and its
							// type as "wf". These are read back in NotificationUserIntent.
							PendingIntent action = getPendingAction(context, Long.parseLong(noteIdString), ad.getId(), ad.getType());
							notification.getNotificationBuilder().addAction(0, ad.getTitle(), action);
						}

						notification.setContentTitle(title);
						notification.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
						notification.setContentText(text);
						// The notification id is the same numeric string used for the lookup, so
						// "notificationId" must parse as an int here and as a long above.
						displayNotification(context, Integer.parseInt(noteIdString));
					}
				}
			}
		});
	}

	private void displayNotification(Context context, int id) {
		displayNotification(context, id, true);
	}

	/**
	 * Both dispo paths pass false and skip setupCustomSound. The id must be set before raise,
	 * because raise shows the notification under that id.
	 */
	private void displayNotification(Context context, int id, boolean customizeSound) {
		if (customizeSound)
			notification.setupCustomSound();
		notification.setNotificationId(id);
		notification.raise();
	}

	/**
	 * Step 1 may sync service assignments. Step 2 runs from its callback and builds the
	 * notification from local data.
	 */
	private void handleDispoNotification(final Context context, final Bundle extras) {
		handleDispoNotification_step1(context, extras, new Syncer.OnCallback() {
			@Override
			public void onCallback(F5Return fr) {
				handleDispoNotification_step2(context, extras);
			}
		});
	}

	/**
	 * Returns without calling the callback when the profile lacks the serviceassignments module,
	 * so step 2 never runs and nothing is shown.
	 */
	private void handleDispoNotification_step1(Context context, Bundle extras,
	                                           final Syncer.OnCallback callback) {
		// makes sure we have a clean environment, i.e. this request
		// could also have been called when the application is not running
		if (Globals.Uninitialized()) {
			Globals.init(context);
		}

		Globals.initProfile(context);

		// if the user has module serviceassignments disabled, we don't do anything.
		java.util.List<String> modules = at.selteria.icm5.data.ProfileKeyData.GetModules(context, Globals.getProfileId());
		if (!modules.contains("serviceassignments"))
			return;

		// Boolean.parseBoolean is true only for "true", in any letter case. Anything else,
		// including a missing value, skips the sync and calls back at once with null.
		boolean sync = Boolean.parseBoolean(extras.getString("sync"));
		if (sync) {
			MultiSyncer.SyncServiceAssignments(
					context, true, new Syncer.OnCallback() {
						@Override
						public void onCallback(F5Return fr) {
							// The sync result is passed on, but step 2 ignores it, so the
							// notification is built even after a failed sync.
							callback.onCallback(fr);
						}
					}, true);
		} else {
			callback.onCallback(null);
		}
	}

	private void handleDispoNotification_step2(Context context, Bundle extras) {
		Boolean cancelOnTouch = true;
		Intent intent;
		long dispoPosId;
		// Periodic pushes show the text from the payload. Other pushes read the dispo position
		// from the database.
		boolean periodic = Boolean.parseBoolean(extras.getString("periodic"));
		if (periodic) {
			String title = context.getString(R.string.sa_got_periodic);

			String txt = extras.getString("text");
			notification.setContentTitle(title);
			notification.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
			notification.setAutoCancel(cancelOnTouch);
			intent = new Intent(context, ServiceAssignmentsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(
					context,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.getNotificationBuilder().addAction(
					R.drawable.ic_launcher,
					context.getString(R.string.open_icm),
					pi);

			notification.setContentIntent(pi);
			// GenerateId gives a fresh id cast to int, so periodic pushes appear as separate
			// notifications instead of replacing each other.
			displayNotification(context, (int) Functions.GenerateId(), false);
		} else {
			/*
				Try to get the to-be-handled pos from the local database
				 */

			// Rules:
			// 1. if the notification is about a NEW request/assignment, we pop up with "company has assigned..."
			// 2. if the notification is about a CHANGE, we pop up with "company has changed ..."
			//
			dispoPosId = Long.parseLong(extras.getString("dispoPositionId"));
			DispoPositionData dpd = BaseData.load(DispoPositionData.class, context, dispoPosId);
			if (dpd != null) {
				boolean isNew = Boolean.parseBoolean(extras.getString("isNew"));
				// #1 determine the text we're going to show:
				String title = (dpd.isRequest()
						? context.getString(R.string.sa_got_request)
						: (isNew
							? context.getString(R.string.sa_got_position)
							: context.getString(R.string.sa_position_changed)));

				String content = dpd.getTitle();
				String customer = dpd.getCustomerName();
				String date = DF.CalendarToText(
						DF.FromLong(dpd.getDateFrom()),
						DF.FromLong(dpd.getDateTo()),
						DF.TextMode.DATETIME_SHORTEST);

				// builds a display in the Notification like
				//
				// date range
				// CustomerName
				// Title
				//
				String bigStyleText = date + "\n" + customer + "\n" + content;

				notification.setContentTitle(title);
				notification.setStyle(new NotificationCompat.BigTextStyle().bigText(bigStyleText));
				notification.setAutoCancel(cancelOnTouch);
				intent = new Intent(context, ServiceAssignmentsActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				if (dpd.isRequest()) {
					// Only requests get the "goto" extra, and its value is "requests".
					intent.putExtra("goto", "requests");
				}

				intent.putExtra("dispoPositionId", dispoPosId);

				// The position id, cast to int, is both the request code and the notification id.
				// A second push about the same position replaces the shown notification and
				// updates the intent's extras.
				PendingIntent pi = PendingIntent.getActivity(context, (int) dispoPosId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.getNotificationBuilder().addAction(R.drawable.ic_launcher, context.getString(R.string.open_icm), pi);
				notification.setContentIntent(pi);
				displayNotification(context, (int) dispoPosId, false);
			}
		}
	}

}
