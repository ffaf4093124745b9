/*
 * Shows one list of a record's attachments: first the server attachments of the given reference
 * and id, then any local photos for that id. Tapping a server entry downloads it to a
 * per-attachment file in the app's files directory, unless that file already exists. The entry is
 * then handed to an external viewer through a FileProvider URI. A local photo is opened directly
 * by CameraHelper.
 */
package at.selteria.icm5.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.data.AttachmentData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

/**
 * Anhänge eines Datensatzes (Argumente ATTACHMENTS_REF und REF_ID): die vom Server bekannten und,
 * mit LOCAL_DIRECTORY, die dort abgelegten, noch nicht übertragenen Fotos. Ein Anhang des Servers
 * wird beim ersten Öffnen nach ICM5/Downloads geladen und dann angezeigt.
 */
public class AttachmentsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        Bundle args = getArguments();
        AttachmentData.REFS ref = (AttachmentData.REFS) args.getSerializable("ATTACHMENTS_REF");
        long refId = args.getLong("REF_ID");
        // An empty default means no local directory was passed, so no local photos are listed.
        String localDirectory = args.getString("LOCAL_DIRECTORY", "");

        final List<AttachmentData> attachments = AttachmentData.getAttachmentsById(activity, refId, ref);
        final List<File> photos = localDirectory.isEmpty() ? new Vector<File>() : new CameraHelper(activity, localDirectory, String.valueOf(refId)).getLocalPhotos();
        // Item positions map onto the two lists in order. With 2 attachments and 3 photos there
        // are 5 items, and item 3 is photo 3 - 2 = 1.
        String[] items = new String[attachments.size() + photos.size()];
        for (int i = 0; i < attachments.size(); i++) {
            items[i] = getFileName(attachments.get(i));
        }
        for (int i = 0; i < photos.size(); i++) {
            items[attachments.size() + i] = getString(R.string.attachment_local, photos.get(i).getName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.attachments)
                .setPositiveButton(R.string.dlg_ok, null);
        if (items.length == 0) {
            builder.setMessage(R.string.no_attachments);
        } else {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the same split as when the items were built: indexes below the
                    // attachment count are server attachments, and the rest are photos.
                    if (which < attachments.size()) {
                        open(activity, attachments.get(which));
                    } else {
                        CameraHelper.openPhoto(activity, photos.get(which - attachments.size()).getAbsolutePath());
                    }
                }
            });
        }
        return builder.create();
    }

    private static String getFileName(AttachmentData attachment) {
        String name = attachment.getValue(AttachmentData.FILENAME);
        // Falls back to the attachment id when FILENAME is missing. Otherwise it keeps only the
        // last path segment, so "a/b/c.pdf" becomes "c.pdf".
        return name == null || name.isEmpty() ? String.valueOf(attachment.getId()) : new File(name).getName();
    }

    private static void open(final Activity activity, final AttachmentData attachment) {
        // The id prefix keeps two attachments with the same file name from sharing one cached
        // file.
        final File file = new File(activity.getFilesDir() + "/ICM5/Downloads/" + attachment.getId() + "_" + getFileName(attachment));
        new F5SimpleTask(activity, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String s) {
                // An existing file is reused without a download. The outcome is then posted to the
                // UI thread to show the viewer or the Toast.
                final boolean loaded = file.exists() || download(attachment.getId(), file);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            view(activity, file);
                        } else {
                            Toast.makeText(activity, R.string.attachment_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).execute();
    }

    private static boolean download(long id, File file) {
        try {
            file.getParentFile().mkdirs();
            // The server identifies the file by the attachment id and receives the hash from
            // Globals as a query parameter.
            InputStream in = new URL(Globals.ServerSetting.ATTACHMENT_URL + "?hash=" + Globals.getHash() + "&id=" + id).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int length;
                // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                // stream.
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            // keine halbe Datei liegen lassen, sonst gälte sie beim nächsten Mal als geladen
            Log.e("ICM5", "AttachmentsDialog/download", e);
            file.delete();
            return false;
        }
    }

    private static void view(Activity activity, File file) {
        try {
            // The provider authority is the package name. getUriForFile throws when the file lies
            // outside the provider's configured paths, and that case ends in the Toast below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Without this grant, the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, type == null ? "*/*" : type);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.attachment_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
