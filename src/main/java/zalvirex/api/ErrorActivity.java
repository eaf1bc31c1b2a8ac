/*
 * Lets the user add an email address to an error report passed in the launching intent, then posts
 * the report to a server. The intent supplies "appname" for the title, "error" for the report
 * text, "appurl" as the base address and "teamselector" for a request header. Tapping send runs
 * SendErrorTask, which shows a progress dialog and posts the form in the background. The server's
 * reply is stored in the result field, where the task's completion step checks for "error ok" to
 * confirm success and close the screen.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Helper activity to include email address in application error
 * report
 */
public class ErrorActivity extends Activity {
    EditText emailField;
    /**
     * Written by submitReport on the background thread and read in onPostExecute on the UI thread.
     * It holds the server's reply, or "err" after a failure.
     */
    private String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.erroractivity);
        TextView t = (TextView)findViewById(R.id.textViewtitle);


        emailField = (EditText) findViewById(R.id.erroremail);


        t.setText(getIntent().getStringExtra("appname"));

    }

    public void cancel(View v) {
        finish();
    }

    public void senderror(View V) {

        // The address may be left blank, and the report is still sent with an empty address part.
        String em = (emailField != null) ? emailField.getText().toString() :  "";

        // Report text: the intent's error text, two <br> breaks, an EMAIL banner, two more breaks,
        // then the typed address.
        String err = getIntent().getStringExtra("error") + "<br><br>************ EMAIL ************<br><br>" + em;

        new SendErrorTask(this).execute(err);
    }

    private class SendErrorTask extends AsyncTask<String,Integer,String> {

        ProgressDialog progressDialog;

        public SendErrorTask(Context context){
            progressDialog = new ProgressDialog(context);
        }

        protected void onPreExecute(){

            progressDialog.setMessage("Submitting error report...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        protected String doInBackground(String... args){
            submitReport(args[0]);
            return null;
        }

        protected void onProgressUpdate(Integer... progress){

        }

        protected void onPostExecute(String outcome){

            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // Success depends only on the exact reply "error ok". Any other reply leaves the
            // screen open so the user can try again.
            if (result.equals("error ok")) {
                Toast.makeText(getApplicationContext(), "Thank you for reporting the error to Bluefield Software", Toast.LENGTH_LONG).show();
                finish();
            } else
                Toast.makeText(getApplicationContext(), "Error has not been send. Please check your internet connection and try again", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled(){

            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Error has not been send. Please check your internet connection and try again", Toast.LENGTH_LONG).show();
        }

        public void submitReport(String errMsg) {
            HttpURLConnection connection = null;

            try {

                // Encodes the body as device=1&error=<url-encoded report>. The fixed streaming
                // length and the write both use the byte length of this same query string, so the
                // declared length matches what is sent.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("device", "1")
                        .appendQueryParameter("error", errMsg);
                String query = builder.build().getEncodedQuery();

                URL url = new URL(getIntent().getStringExtra("appurl") + "mobile_catch_error.aspx");
                connection = (HttpURLConnection)url.openConnection();
                // Waits up to 14 s to connect and 10 s on reads; going past either limit throws
                // SocketTimeoutException, which the failure path handles.
                connection.setConnectTimeout(14000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Team-Selector", getIntent().getStringExtra("teamselector"));
                connection.setFixedLengthStreamingMode(query.getBytes().length);

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(query.getBytes());

                out.flush();
                out.close();

                // Reading the reply waits for the server to answer. An HTTP error status makes
                // getInputStream throw an IOException, which takes the failure path.
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                result = HttpUtil.readStream(in);

            } catch (MalformedURLException e1){
                result = "err";
                // A failed send sets result to "err" and cancels the task, so onCancelled runs in
                // place of onPostExecute and shows the failure toast.
                this.cancel(true);
            } catch(SocketTimeoutException e2){
                result = "err";
                this.cancel(true);
            } catch(IOException e3){
                result = "err";
                this.cancel(true);
            } finally{
                // Runs on success and on every caught failure, so the connection is always
                // released.
                if(connection != null) { connection.disconnect(); }
            }
        }
    }
}
