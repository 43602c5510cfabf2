/*
 * Exports the weigh-in summary list as an HTML table to external storage and offers to send it by
 * email. A tap on the export button asks for storage and network permissions. Once they are
 * granted, exportHtml shows a progress dialog, builds the HTML on a worker thread from the adapter
 * installed by setData, and posts saveAndShare back through the handler. saveAndShare writes the
 * page to a timestamped file in a WeighIn folder, then asks whether to share it through a chooser,
 * attaching the file by a FileProvider URI. The exporting flag, the html buffer, itemCount and
 * filePath carry state between these steps, so setData must run before any export.
 */
package com.Health.WeighIn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.permissions.helper.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SynthesisExporter {

    /**
     * Keeps exports from overlapping; set on the UI thread in exportHtml and cleared by the worker
     * thread once the page is built and the save is queued.
     */
    private boolean exporting = false;
    /**
     * Filled by the worker in buildHtmlRows and read later by saveAndShare when the file is
     * written.
     */
    private StringBuffer html;
    private ArrayList<HashMap<String, String>> rows;
    /**
     * Created by setData; buildHtmlRows reads rows through it, so it is null until setData has
     * run, and an export started before then fails inside the worker.
     */
    private SimpleAdapter adapter;
    private Activity activity;
    private Context context;
    private ListView listView;
    private LinearLayout summaryLayout;
    private ProgressDialog progressDialog;
    /**
     * Path relative to the storage root; set when the file is written and read again when the
     * share button builds the attachment.
     */
    private String filePath;
    /**
     * Written by the worker thread and checked by the posted save step; zero skips the save
     * entirely.
     */
    private int itemCount;

    public SynthesisExporter(Activity mainActivity)
    {
        this.activity = mainActivity;
        // The cast requires the activity passed in to be a MainActivity; any other activity throws
        // here.
        this.context = ((MainActivity)activity).appContext;

        // The views are looked up at once, so the summary layout must already be set on the
        // activity when this constructor runs.
        listView = ((ListView) activity.findViewById(R.id.ListViewSynthese));
        summaryLayout = ((LinearLayout) activity.findViewById(R.id.LayoutSynthese));

        ((Button) activity.findViewById(R.id.btExportSynthese)).setOnClickListener(new ExportClickListener());

        ((ImageView) activity.findViewById(R.id.imageViewMenuSynthese)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppState.debugMode) {
                    // Report the screen as large instead of xlarge
                    Configuration config = context.getResources().getConfiguration();
                    // The size is one value packed into a shared field, so the xlarge bits are
                    // cleared before the large bits are set; otherwise the two would combine.
                    config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
                    config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
                }
                activity.openOptionsMenu();
            }
        });

        Typeface btExportFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto_black.ttf");
        ((TextView) activity.findViewById(R.id.btExportSynthese)).setTypeface(btExportFont);

        Typeface primaryNiveauFont = Typeface.createFromAsset((activity.getAssets()), "fonts/Roboto_medium.ttf");
        ((TextView) activity.findViewById(R.id.primaryNiveauSynthese)).setTypeface(primaryNiveauFont);

    }


    /**
     * The export starts once the permissions are granted, at once when they are already held. The
     * other callbacks only log the outcome, except a system denial, which opens the app settings
     * screen.
     */
    private void requestPermissions(int code) {
        // Replaces any helper kept earlier in AppState.storage; the code is passed on as the
        // permission request code.
        AppState.storage = new Storage((MainActivity)activity, new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE
        }, code);
        AppState.storage.request(new Storage.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                Log.d("weighInDeLuxe", "onPermissionGranted() called");
                // Calling exportHtml directly still goes through its exporting check, so a grant
                // during a running export starts nothing new.
                exportHtml();                   // save & send email
            }

            @Override
            public void onIndividualPermissionGranted(String[] strings) {

                Log.d("weighInDeLuxe", "onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(",", strings) + "]");
            }

            @Override
            public void onPermissionDenied() {
                Log.d("weighInDeLuxe", "onPermissionDenied() called");
            }

            @Override
            public void onPermissionDeniedBySystem() {
                Log.d("weighInDeLuxe", "onPermissionDeniedBySystem() called");
                AppState.storage.openAppSettings();
            }
        });


    }

    private class ExportClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 105 is the request code handed to the permission helper for this export.
            requestPermissions(105);
        }

    }

    /**
     * Writes the header, one table row per adapter item and the closing tags into html, advancing
     * the progress dialog once per item. Returns the adapter count minus one, which exportHtml
     * stores in itemCount.
     */
    private int buildHtmlRows() {

        SimpleAdapter adapter = this.adapter;

        // This is the last index, not the count: with 5 items it is 4, the loop below writes
        // indexes 0 to 4, and the caller sees 4. With a single item it is 0, so no row is written
        // and the save step is skipped.
        int itemCount = adapter.getCount()-1;
        Boolean doLoop = itemCount>0;

        progressDialog.setMax(itemCount);
        writeHtmlHeader();

        try {
            int i = -1;
            while (doLoop) {
                // The pre-increment walks i up from 0; once i passes the last index the loop ends
                // without reading past the adapter.
                if (++i < itemCount+1){
                    progressDialog.incrementProgressBy(1);
                    // Each item is one of the row maps given to setData, keyed by the same names
                    // the adapter binds.
                    HashMap<String,String> datum = (HashMap<String,String>) adapter.getItem(i);
                    String title  = datum.get("titre");
                    String texte  = datum.get("texte");
                    String valeur = datum.get("valeur");
                    int taille = 2;

                    html.append("<TR>\n");
                    // A row with a title becomes a blank spacer row, then the bold title spanning
                    // both columns; every other row puts texte on the left and valeur on the
                    // right.
                    if (title != null && title.length() > 0) {
                        html.append(String.format("<TD align=center colspan=%s>%s</TD>\n", taille, "&nbsp;"));
                        html.append("</TR>\n");
                        html.append("<TR>\n");
                        html.append(String.format("<TD align=center colspan=%s><B>%s</B></TD>\n", taille, title + "&nbsp;"));
                    }
                    else {
                        // The trailing non-breaking space keeps an empty cell from collapsing; a
                        // missing key prints as the word null, because string concatenation turns
                        // null into that text.
                        html.append(String.format("<TD align=left>%s</TD>\n",  texte + "&nbsp;"));
                        html.append(String.format("<TD align=right>%s</TD>\n", valeur + "&nbsp;"));
                    }

                    html.append("</TR>\n");
                }
                else{
                    doLoop = false;
                }

            }

        } catch (Exception error) {
            // Any failure ends the row loop early, but the closing tags below are still appended,
            // so the page holds the rows written so far.
            Log.w("WEIGH-IN", "error CursorToHTML : " + error.toString());
        }

        // Closes the table and body opened in writeHtmlHeader.
        html.append("</TABLE>\n");
        html.append("</BR>\n");
        html.append("</body>");

        return itemCount;

    }

    private void writeHtmlHeader(){
        // Opens the page, the body and a borderless two-column table 350 and 100 wide, with the
        // localized title as caption; buildHtmlRows then adds the rows and closes the table.
        html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
        html.append("<head>\n");
        html.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
        html.append("</head>\n");
        html.append("<body>\n");
        html.append("<TABLE BORDER=0 align=center cellspacing=\"0\" cellpadding=\"0\">\n");
        html.append("<CAPTION><font size=\"12\" color=\"green\"><B><U>" + activity.getString(R.string.TextTitreSyntheseHTML) + "</U></B></font></CAPTION>\n");
        html.append("<TR BGCOLOR=\"#FFFFFF\">\n");
        html.append("\t<TH align=center WIDTH=350></TH>\n");
        html.append("\t<TH align=center WIDTH=100></TH>\n");
        html.append("</TR>\n");
    }

    public void exportHtml() {

        // exporting is set here and cleared by the worker, so a tap during an export does nothing.
        if (!exporting) {
            exporting = true;
            // A fresh buffer for each export, so pages never pile up across taps.
            html = new StringBuffer();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(activity.getString(R.string.DlgBoxConvertHTML));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();

        }
        else
            return;

        // Posted to the handler after the build, so saveAndShare and its dialogs run on the thread
        // that created this object.
        Runnable saveRunnable = new Runnable() {

            @Override
            public void run() {

                if (itemCount > 0) {
                    saveAndShare();                  // save & send email
                }
            }

        };

        new Thread() {
            public void run() {

                // Assigned before the post, so the queued save step sees this export's count.
                itemCount = buildHtmlRows();
                progressDialog.dismiss();
                handler.post(saveRunnable);
                exporting = false;
            }
        }.start();


    }

    /**
     * A Handler made with no argument binds to the looper of the thread that constructs it, which
     * is the UI thread since the constructor works with views.
     */
    final Handler handler = new Handler();

    public void setData(ArrayList<HashMap<String, String>> dataSyntheseRows) {
        this.rows = dataSyntheseRows;

        // Binds the titre, texte and valeur keys to the three item views; buildHtmlRows later
        // reads the same keys from each row map.
        adapter = new SyntheseListAdapter(context,
                this.rows,
                R.layout.syntheselistitem,
                new String[] {"titre","texte","valeur"},
                new int[]    {R.id.ItemSyntheseTitre,R.id.ItemSyntheseTexte,R.id.ItemSyntheseValeur}
        );
        listView.setAdapter(adapter);
    }

    /**
     * Returns true once the file is written and the share question is shown, before the user
     * answers it.
     */
    public boolean saveAndShare() {

        String storageState = Environment.getExternalStorageState();
        try {
            if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                File sdCard = Environment.getExternalStorageDirectory();

                File dir = new File(sdCard, "WeighIn");
                // mkdir returns false both on failure and when the folder already exists, so the
                // exists check tells the two apart; a folder that cannot be made returns false
                // with no message.
                if (!dir.mkdir()) {
                    if (!dir.exists()) {
                        return false;
                    }
                }

                // The name is the localized prefix plus the activity's timestamp, so each export
                // writes a new file rather than overwriting the last.
                filePath = "/WeighIn/" + activity.getString(R.string.nom_fichierHTML_Synthese) + ((MainActivity)activity).timestampFor(1) + ".html";
                FileOutputStream os = new FileOutputStream("/sdcard" + filePath);
                try {
                    // getBytes uses the platform default charset, UTF-8 on Android, which matches
                    // the meta tag written in the header.
                    os.write(html.toString().getBytes());
                } finally {
                    // The stream is closed even when the write throws; that IOException then
                    // reaches the catch at the end.
                    os.close();
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setIcon(R.drawable.infos);
                dialog.setTitle(R.string.menu_information);
                dialog.setMessage(String.format(activity.getString(R.string.TextSaveFilehtmlSynthese),"/sdcard" + filePath));
                dialog.setPositiveButton(activity.getString(R.string.ButtonYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.subject_send_synthese));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        emailIntent.setType("plain/text");
                        File root = Environment.getExternalStorageDirectory();
                        File fileIn = new File(root, "");
                        // Rebuilds the path written above from the storage root and the saved
                        // relative path.
                        File file = new File(fileIn, filePath);

                        // If the file is gone, the chooser still opens, only without an
                        // attachment.
                        if (file.exists()) {
                            try {
                                // setFlags replaces the new-task flag added earlier, leaving only
                                // the read grant that lets the receiving app open the content URI.
                                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // If the authority does not match a FileProvider declared for the
                                // app, getUriForFile throws and the catch leaves the mail without
                                // the file.
                                emailIntent.putExtra(Intent.EXTRA_STREAM,  FileProvider.getUriForFile(context, "com.Health.WeighIn.fileprovider", file));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.html_send)));

                        } catch (ActivityNotFoundException ex) {
                            // When no app can handle the send, the failure is only logged.
                            ex.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(activity.getString(R.string.ButtonNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog.show();

            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setIcon(R.drawable.infos);
                dialog.setTitle(R.string.menu_information);
                dialog.setMessage(activity.getString(R.string.TextNosdcard));
                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
                // Returns false when external storage is not mounted, after telling the user; an
                // IOException also gives false, told in a toast.
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Write failures are reported with a toast and give false.
            Toast.makeText(activity, R.string.SaveKO, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;

    }


}
