/*
 * Shows one game's details in a window sized like a dialog and can add the game to the device
 * calendar. onCreate reads the game fields from the launching intent's extras into the views. It
 * hides the time row when the date text is empty and the channel row when the channel text is
 * empty. tocal then builds a calendar edit intent from the stored start time and the name and
 * type.
 */
package www.aeklinks.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;

import java.util.Calendar;

public class NextGameInfo extends Activity {
	TextView gameView;
	TextView typeView;
	TextView timeView;
	TextView channelView;
	ImageView tvIcon;
	String gameType = "";
	String gameName = "";
	String tvInfo = "";
	String channelName = "";
	String gameDate = "";

	Long gameTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nextgameinfo);

		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Uses 90% of the screen width, so a 1080 px wide screen gives a window 972 px wide;
			// the height follows the content.
			int screenWidth = (int) (metrics.widthPixels * 0.90);
			getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {

		}

		gameView = (TextView) findViewById(R.id.ngame);
		typeView = (TextView) findViewById(R.id.ntype);
		timeView = (TextView) findViewById(R.id.ntime);
		channelView = (TextView) findViewById(R.id.ntvchannel);
		tvIcon = (ImageView) findViewById(R.id.ntv);


		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			// The type, name and date are shown as HTML, while the channel is shown as plain text.
			gameType = bd.getString("gtype");
			gameName = bd.getString("game");
			tvInfo = bd.getString("tv");
			channelName = bd.getString("channel");
			gameDate = bd.getString("gamedate");
			// Bundle.getLong gives 0 when the key is missing, so gameTime is then the epoch
			// instant.
			gameTime = bd.getLong("time");

			if (gameDate.length() > 0) {
				gameView.setText(Html.fromHtml(gameName));
				timeView.setText(Html.fromHtml(gameDate));
				timeView.setVisibility(View.VISIBLE);
			}
			else {
				gameView.setText(Html.fromHtml(gameName));
				timeView.setVisibility(View.GONE);
			}


			typeView.setText(Html.fromHtml(gameType));
			if (!channelName.equals("")) {
				channelView.setText(channelName);
			}
			else {
				channelView.setVisibility(View.GONE);
			}

      // The TV icon is always hidden, whatever the tv extra holds.
      tvIcon.setVisibility(View.GONE);
		}
	}

  public void cancel(View v) {
    finish();
  }

  public void tocal(View view) {
    // The shared flag is set before the attempt, so it stays set even when no calendar app opens.
    AppConfig.enableFeatureCi = true;
    try {
      Calendar cal = Calendar.getInstance();
      Intent i = new Intent(Intent.ACTION_EDIT);
      i.setType("vnd.android.cursor.item/event");
      i.putExtra("beginTime", gameTime);
      i.putExtra("allDay", false);
      // The event ends two hours after it starts: 60*60*1000*2 = 7,200,000 ms added to the start
      // time.
      i.putExtra("endTime", gameTime+60*60*1000*2);
      // Removes only the bold tags, since the calendar title is plain text.
      i.putExtra("title", gameName.replace("<b>", "").replace("</b>", ""));
      i.putExtra("description", gameType);
      startActivity(i);
      finish();
    } catch (Exception e) {
      Log.d("dsafsdf", e.toString());
      AppUtils.showShortToast("Calendar is not available on your device", this);
    }
  }
}
