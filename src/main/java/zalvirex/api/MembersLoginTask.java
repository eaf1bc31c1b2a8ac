/*
 * Background task that asks the server for the current member record and then stores its
 * pipe-separated fields. Back on the main thread, it writes them to the "app_members" preferences
 * and to AppConfig, then notifies the listener. AppConfig.enableFeatureCn stays true from
 * onPreExecute until saveMembers runs.
 */
package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class MembersLoginTask extends AsyncTask {

	private Context context;
	public interface MembersSavedListener {
		public void onMembersSaved();
	}

	MembersSavedListener listener;

	@Override
	protected Object doInBackground(Object[] params) {
		String r = requestMembers((String[]) params);
		return r;
	}

	@Override
	protected void onPostExecute(Object o) {
		saveMembers((String) o);
	}

	public void setListener(MembersSavedListener listener) {
		this.listener = listener;
	}

	public MembersLoginTask(Context context) {
		this.context = context;
	}

	/**
	 * Returns an empty string when offline, and saveMembers treats that as no data.
	 */
	protected String requestMembers(String... params) {
		boolean internet = AppUtils.isNetworkAvailable(context);
		String res="";
		if (internet)
			res = HttpUtil.requestWithLongTimeout(AppConfig.checkUserUrl + "&vcode=" + AppConfig.versionCode,AppConfig.teamCode);
		return res;
	}

	@Override
	protected void onPreExecute() {
		AppConfig.enableFeatureCn = true;
		super.onPreExecute();
	}

	protected void saveMembers(String res) {
		AppConfig.enableFeatureCn = false;
		if (res.equals("")) return;
		try {
			// The response is split on '|' and fields 0 to 5 are read. With fewer than six fields,
			// the exception is caught before apply, so the preferences edit is dropped, the
			// AppConfig user fields are not set and the listener is not called.
			String[] aa = res.split("[|]");
			SharedPreferences members = context.getSharedPreferences("app_members", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = members.edit();
			ed.putString("app_uid", aa[0]);
			ed.putString("app_uname", aa[1]);
			ed.putString("app_upass", aa[2]);
			// The nickname is taken from the response only if none is set yet and field 3 is
			// non-empty.
			if(AppConfig.userNickname.equals("") && aa.length > 3) {
				if(aa[3].length() > 0) {
					AppConfig.userNickname = aa[3];
					ed.putString("app_nickname", aa[3]);
				}
			}
			ed.putString("app_ustatus", aa[4]);
			ed.putString("app_utoken", aa[5]);
			ed.apply();
			AppConfig.userId = aa[0];
			AppConfig.userName = aa[1];
			AppConfig.selectedCategory = aa[2];
			AppConfig.guestUserName = aa[4];
			AppConfig.sessionToken = aa[5];
			listener.onMembersSaved();
		} catch (Exception e) {
		}
    }

}
