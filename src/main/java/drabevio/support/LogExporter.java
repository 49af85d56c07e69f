/*
 * Dumps the device log through the logcat command into a file under the app's log directory and
 * offers that file by email. sendLog starts LogSendTask, which shows a progress dialog and runs
 * exportLogcat in the background. Back on the UI thread it warns when no file was made, opens a
 * send chooser with the file attached and dismisses the dialog.
 */
package drabevio.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.noadsbillbadgenoasync.meilapp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class LogExporter {

	/**
	 * Returns a file Uri for the written log. It returns null when external storage is not mounted
	 * writable, when StorageDirs gives no directory, or when any step throws. Only lines
	 * containing filterBy are kept; an empty filterBy keeps every line, since every string
	 * contains the empty one.
	 */
	public static Uri exportLogcat(String fileName,String appName, CharSequence filterBy){
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Log.i(appName, "saving log... at (LogST.java:534)");
			BufferedWriter writer = null;
			BufferedReader reader = null;
			try{
				File dir = StorageDirs.logDirectory(appName);
				if (dir == null) return null;
				File filename = new File(dir,fileName);
				// The -d option makes logcat print the current buffer and exit, so the read loop
				// below ends; -v long selects the long output format.
				Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d","-v","long"});

				// Passing false overwrites any earlier file of the same name instead of appending
				// to it.
				writer = new BufferedWriter(new FileWriter(filename,false));
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains(filterBy)){// keep only the lines that match the filter
						writer.append(line);
						writer.newLine();
					}
				}
				writer.flush();
				writer.close();
				reader.close();

				return Uri.fromFile(filename);

			}catch(Exception e){
				e.printStackTrace();
				try {
					if (reader!=null)
						reader.close();
					if (writer!=null)
						writer.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		}

		return null;			
	}
	public static void sendLog(Activity activity){
		new LogSendTask(activity).execute();
	}

	private static class LogSendTask extends AsyncTask<Void, Void, Uri> {

		Activity activity;
		ProgressDialog progressDialog;
		LogSendTask(Activity activity){
			this.activity = activity;

		}

		@Override
		protected Uri doInBackground(Void... params) {
			return exportInBackground(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Uri result) {
			showExportResult(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog==null){
				progressDialog = new ProgressDialog(activity);
			}
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}
		protected void updateProgress(Void ...values){
			super.onProgressUpdate(values);
		}
		protected Uri exportInBackground(Void...params){
			return LogExporter.exportLogcat("logCat.txt",activity.getPackageName(),"");
		}
		/**
		 * Runs on the UI thread after the export. A null uri shows a toast, after which
		 * sendLogEmail does nothing, and the dialog is cancelled and dropped in both cases.
		 */
		protected void showExportResult(Uri uri){
			super.onPostExecute(uri);
			if (uri!=null){

			}else{
				Toast.makeText(activity, "Error with file logs, may be caused for storage mounted system", Toast.LENGTH_SHORT).show();
			}
			sendLogEmail(uri);
			if (progressDialog!=null){
				if (progressDialog.isShowing()){
					progressDialog.cancel();
				}
				progressDialog = null;
			}
		}
		/**
		 * Addresses the mail to the dev_mail string. The chooser opens only when a file was
		 * exported and some installed app can handle a message/rfc822 send.
		 */
		public void sendLogEmail(Uri path) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.dev_mail)});
			i.putExtra(Intent.EXTRA_SUBJECT, "feedback "+activity.getPackageName());
			i.putExtra(Intent.EXTRA_TEXT, "");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (path!=null){
				i.putExtra(Intent.EXTRA_STREAM, path);

				i.setType("message/rfc822");
				if (i.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(Intent.createChooser(i, "Error Logs Report"));
				}

			}

		}



	}
}
