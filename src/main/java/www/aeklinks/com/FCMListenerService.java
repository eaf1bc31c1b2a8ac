package www.aeklinks.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import zalvirex.api.AppConfig;
import zalvirex.api.NewsNotifier;

import java.util.Map;

public class FCMListenerService extends FirebaseMessagingService {

	boolean linksEnabled = true;

	@Override public void onNewToken(String s) {
		Log.d("FCM", "Refreshed token");
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putString("fcmtoken",s).apply();
		}
		catch (Exception e) {

		}

	}


    @Override
    public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
        Map<String, String> data = message.getData();
        if (AppConfig.featureNote == null || AppConfig.featureNote.length()==0) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            AppConfig.featureNote = prefs.getString("welcometermsaccepted", "");

        }

        if (data!=null && !AppConfig.featureNote.equals("")) {

			if (message.getCollapseKey() != null && message.getCollapseKey().equals("polls_update") && data.containsKey("count") && !data.get("count").equals("0")) {
				AppConfig.unreadCountB = data.get("count");
			}

      if (message.getCollapseKey() != null && message.getCollapseKey().equals("forum_update") && data.containsKey("count") && !data.get("count").equals("0")) {
        AppConfig.unreadCountC = data.get("count");
      }

      if (message.getCollapseKey() != null && message.getCollapseKey().equals("wall_update") && data.containsKey("count") && !data.get("count").equals("0")) {
        AppConfig.cacheExpiryMs = 0;
        AppConfig.unreadCountD = data.get("count");
      }

      if (message.getCollapseKey() != null && message.getCollapseKey().equals("lineup_update") && data.containsKey("count") && !data.get("count").equals("0")) {
        AppConfig.unreadCountE = data.get("count");
      }


            String laid = "0";
            String lfid = "0";
            String lsflag = "0";

            if (data.containsKey("lid") && !data.get("lid").equals("0")) laid = data.get("lid");
            if (data.containsKey("fid") && !data.get("fid").equals("0")) lfid = data.get("fid");
            if (data.containsKey("sflag")) lsflag = data.get("sflag");

			if (message.getCollapseKey() != null && message.getCollapseKey().equals("links_update") && data.containsKey("count") && !data.get("count").equals("0")) {
				AppConfig.unreadCountA = data.get("count");


				if (AppConfig.tempValues == null) {
					AppConfig.unreadCountA = data.get("count");
				} else if (AppConfig.tempValues.size() > 0) {
					if (AppConfig.tempValues.containsKey(lfid)) {
						if (AppConfig.tempValues.get(lfid).equals("1")) {
							AppConfig.unreadCountA = data.get("count");
						} else {
							AppConfig.unreadCountA = "0";
						}

					} else {
						AppConfig.unreadCountA = data.get("count");
					}

				} else {
					AppConfig.unreadCountA = data.get("count");
				}

			}

   			String lfreetarget = "";
			if (message.getCollapseKey() != null && message.getCollapseKey().equals("free_text") && data.containsKey("target") && !data.get("target").equals("")) lfreetarget = data.get("target");
            //nickname
            AppConfig.savedTabIndex = 0;
            AppConfig.themeName = "";
            if (message.getCollapseKey() != null && message.getCollapseKey().equals("nickname_update")) {
                AppConfig.savedTabIndex = 1;
                AppConfig.themeName = data.get("payload");
              try {
                Intent i = new Intent("push.not.received.nicknamerequest");
                LocalBroadcastManager.getInstance(FCMListenerService.this).sendBroadcast(i);
              } catch (Exception e) {

              }
            }

			if (data.containsKey("fcmtype")) {
                if (AppConfig.showSoundAlerts) {
                    if (data.get("fcmtype").equals("message")) {
						long lastUpdateReceived = 0;
                        try {
                            String lastUpdate = data.get("sender");
                            lastUpdateReceived = Long.parseLong(lastUpdate);
                        } catch (Exception e) {

                        }
						if (AppConfig.enableAdFeatureCs && AppConfig.lastUpdateTime == lastUpdateReceived) {
							try {
								Intent i = new Intent("privatemsg." + data.get("sender"));
								i.putExtra("msg", data.get("msg"));
								i.putExtra("msgtype", data.get("msgtype"));
								i.putExtra("msgdate", data.get("msgdate"));
								long lastMsgId = Long.parseLong(data.get("msgid"));
								long msgthread = Long.parseLong(data.get("msgthread"));
								i.putExtra("msgid", lastMsgId);
								i.putExtra("msgthread", msgthread);
								LocalBroadcastManager.getInstance(FCMListenerService.this).sendBroadcast(i);
							} catch (Exception e) {

							}
						}
						else if (AppConfig.enableAdFeatureCt) {
							Intent i = new Intent("privatemsg.threads");
							LocalBroadcastManager.getInstance(FCMListenerService.this).sendBroadcast(i);
						} else {
							AppConfig.retryCountB = AppConfig.retryCountB + 1;
							try {
								Intent i = new Intent("push.not.received.updatetabs");
								LocalBroadcastManager.getInstance(FCMListenerService.this).sendBroadcast(i);

							} catch (Exception e) {

							}
							showNotification(data.get("body"), message.getCollapseKey(), laid, lfid, lsflag, lfreetarget, data.get("sender"), data.get("fcmtype"));
						}
                    } else {
						if (data.get("fcmtype").equals("newfriendrequest")) {
							AppConfig.retryCountA = AppConfig.retryCountA + 1;
						}
                        try {
                            Intent i = new Intent("push.not.received.updatetabs");
							LocalBroadcastManager.getInstance(FCMListenerService.this).sendBroadcast(i);
                        } catch (Exception e) {

                        }
                        showNotification(data.get("payload"), message.getCollapseKey(), laid, lfid, lsflag, lfreetarget, "", "");
                    }
                }

            }// plain push
            else {
				try {
					Intent i = new Intent("push.not.received.updatetabs");
					LocalBroadcastManager.getInstance(FCMListenerService.this).sendBroadcast(i);

				} catch (Exception e) {

				}
				showNotification(data.get("payload"), message.getCollapseKey(), laid, lfid, lsflag, lfreetarget, "", "");

            }
        }

    }


    private void showNotification(String messageBody, String msgType, String laid, String lfid, String lsflag, String lfreetarget, String sender, String fcmtype) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FCMListenerService.this);

		if (fcmtype.equals("")) {
			if (msgType.equals("links_update")) {

				linksEnabled = true;
				if (AppConfig.tempValues == null) {
					linksEnabled = true;
				} else if (AppConfig.tempValues.size() > 0) {
					if (AppConfig.tempValues.containsKey(lfid)) {
						if (AppConfig.tempValues.get(lfid).equals("1")) {
							linksEnabled = true;
						} else {
							linksEnabled = false;
						}

					} else {
						linksEnabled = true;
					}

				} else {
					linksEnabled = true;
				}


				if (prefs.getBoolean("pushnots", true) && linksEnabled) {


					Intent notificationIntent = new Intent(this, MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.setAction("DEFAULT_ACTION");
					Intent intent2 = new Intent(this, MainActivity.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent2.setAction("OPENAPP_ACTION");
					Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131689472");
					int backint = ContextCompat.getColor(this, R.color.noticonback);
					boolean showSoundAlerts = prefs.getBoolean("pushnotssound", true);
					boolean showImageAlerts = prefs.getBoolean("pushnotsimg", true);
					String appName = getResources().getString(R.string.app_name);

					boolean singlelinkbrowser = prefs.getBoolean("singlelinkbrowser", true);

					NewsNotifier not = new NewsNotifier(R.drawable.icon50, R.drawable.icon50n, backint, mNotificationManager, notificationIntent, intent2, showSoundAlerts, uri, showImageAlerts, laid, this, messageBody, appName, lsflag, singlelinkbrowser, prefs);


				}
			}

			if (msgType.equals("wall_update")) {

				if (prefs != null) {
					prefs.edit().putString("linkid", "").apply();
					prefs.edit().putString("linktitle", "").apply();
				}

				if (prefs.getBoolean("pushnotswall", true)) {
					String channelId = AppConfig.apiKey + "_links_wall";
					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this, channelId)
									.setAutoCancel(true)
									.setTicker(messageBody)
									.setWhen(System.currentTimeMillis());

					if (prefs.getBoolean("pushnotssound", true)) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL);
					else {
						builder.setDefaults(Notification.FLAG_AUTO_CANCEL);
						builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"));
					}


					builder.setContentTitle(getResources().getString(R.string.app_name_wall));
					builder.setContentText(messageBody);


					Intent notificationIntent2 = new Intent(this, MainActivity.class);
					notificationIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent2.putExtra("fragment", "wall");

					PendingIntent contentIntent2  = PendingIntent.getActivity(this, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(contentIntent2);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
						bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_wall));
						bigTextStyle.bigText(messageBody);

						builder.setStyle(bigTextStyle);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder.setColor(ContextCompat.getColor(this, R.color.noticonback));

						if (messageBody.contains("mentioned") || messageBody.contains("ανέφερε")) builder.setSmallIcon(R.drawable.ic_chat_bubble_white_24dp);
						else builder.setSmallIcon(R.drawable.ic_wall_white_24dp);

						Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
						builder.setLargeIcon(largeIcon);
					} else {
						if (messageBody.contains("mentioned") || messageBody.contains("ανέφερε")) builder.setSmallIcon(R.drawable.ic_chat_bubble_white_24dp);
						else builder.setSmallIcon(R.drawable.ic_wall_white_24dp);
					}


					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						channelId = AppConfig.apiKey + "_links_wall";
						NotificationChannel channel = new NotificationChannel(channelId, "Wall", NotificationManager.IMPORTANCE_DEFAULT);
						mNotificationManager.createNotificationChannel(channel);
					}

					mNotificationManager.notify(1, builder.build());
				}
			}

			if (msgType.equals("polls_update")) {

				if (prefs != null) {
					prefs.edit().putString("linkid", "").apply();
					prefs.edit().putString("linktitle", "").apply();
				}

				if (prefs.getBoolean("pushnotspoll", true)) {
					String channelId = AppConfig.apiKey + "_links_polls";
					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this, channelId)
									.setAutoCancel(true)
									.setTicker(messageBody)
									.setWhen(System.currentTimeMillis());

					if (prefs.getBoolean("pushnotssound", true)) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL);
					else {
						builder.setDefaults(Notification.FLAG_AUTO_CANCEL);
						builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"));
					}


					builder.setContentTitle(getResources().getString(R.string.app_name_polls));
					builder.setContentText(messageBody);


					Intent notificationIntent2 = new Intent(this, MainActivity.class);
					notificationIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent2.putExtra("fragment", "polls");

					PendingIntent contentIntent2  = PendingIntent.getActivity(this, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(contentIntent2);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
						bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_polls));
						bigTextStyle.bigText(messageBody);

						builder.setStyle(bigTextStyle);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder.setColor(ContextCompat.getColor(this, R.color.noticonback));

						builder.setSmallIcon(R.drawable.tab_polls_24dp_white);

						Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
						builder.setLargeIcon(largeIcon);
					} else {
						builder.setSmallIcon(R.drawable.tab_polls_24dp_white);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						channelId = AppConfig.apiKey + "_links_polls";
						NotificationChannel channel = new NotificationChannel(channelId, "Polls", NotificationManager.IMPORTANCE_DEFAULT);
						mNotificationManager.createNotificationChannel(channel);
					}

					mNotificationManager.notify(1, builder.build());
				}
			}
			//lineup
			if (msgType.equals("lineup_update")) {

				if (prefs != null) {
					prefs.edit().putString("linkid", "").apply();
					prefs.edit().putString("linktitle", "").apply();
				}

				if (prefs.getBoolean("pushnotslineup", true)) {
					String channelId = AppConfig.apiKey + "_links_ratelineup";
					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this, channelId)
									.setAutoCancel(true)
									.setTicker(messageBody)
									.setWhen(System.currentTimeMillis());

					if (prefs.getBoolean("pushnotssound", true)) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL);
					else {
						builder.setDefaults(Notification.FLAG_AUTO_CANCEL);
						builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"));
					}


					builder.setContentTitle(getResources().getString(R.string.app_name_lineup));
					builder.setContentText(messageBody);


					Intent notificationIntent2 = new Intent(this, MainActivity.class);
					notificationIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent2.putExtra("fragment", "lineup");

					PendingIntent contentIntent2  = PendingIntent.getActivity(this, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(contentIntent2);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
						bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_lineup));
						bigTextStyle.bigText(messageBody);

						builder.setStyle(bigTextStyle);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder.setColor(ContextCompat.getColor(this, R.color.noticonback));

						builder.setSmallIcon(R.drawable.tab_lineup_24dp_5white);

						Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
						builder.setLargeIcon(largeIcon);
					} else {
						builder.setSmallIcon(R.drawable.tab_lineup_24dp_5white);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						channelId = AppConfig.apiKey + "_links_ratelineup";
						NotificationChannel channel = new NotificationChannel(channelId, "RateLineup", NotificationManager.IMPORTANCE_DEFAULT);
						mNotificationManager.createNotificationChannel(channel);
					}

					mNotificationManager.notify(1, builder.build());
				}
			}

			if (msgType.equals("free_text")) {

				if (prefs != null) {
					prefs.edit().putString("linkid", "").apply();
					prefs.edit().putString("linktitle", "").apply();
				}

				if (prefs.getBoolean("pushnots", true)) {
					String channelId = AppConfig.apiKey + "_links_freetext";
					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this, channelId)
									.setAutoCancel(true)
									.setTicker(messageBody)
									.setWhen(System.currentTimeMillis());

					if (prefs.getBoolean("pushnotssound", true)) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL);
					else {
						builder.setDefaults(Notification.FLAG_AUTO_CANCEL);
						builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"));
					}


					builder.setContentTitle(getResources().getString(R.string.app_name));
					builder.setContentText(messageBody);


					Intent notificationIntent2 = new Intent(this, MainActivity.class);
					notificationIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					if (lfreetarget != null && !lfreetarget.equals("")) {
						notificationIntent2.putExtra("fragment", lfreetarget);
						if (lsflag.equals("1")) notificationIntent2.putExtra("freemsg", messageBody);
						else notificationIntent2.putExtra("freemsg", "");
					}

					PendingIntent contentIntent2  = PendingIntent.getActivity(this, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(contentIntent2);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
						bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name));
						bigTextStyle.bigText(messageBody);

						builder.setStyle(bigTextStyle);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder.setColor(ContextCompat.getColor(this, R.color.noticonback));

						builder.setSmallIcon(R.drawable.ic_geninfo);

						Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
						builder.setLargeIcon(largeIcon);
					} else {
						builder.setSmallIcon(R.drawable.ic_geninfo);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						channelId = AppConfig.apiKey + "_links_freetext";
						NotificationChannel channel = new NotificationChannel(channelId, "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
						mNotificationManager.createNotificationChannel(channel);
					}

					mNotificationManager.notify(1, builder.build());
				}
			}
		}


				//private msg
				if (fcmtype.equals("message") && prefs.getBoolean("pushnotsprivatemsg", true)) {
					String channelId = AppConfig.apiKey + "_links_privatemsg";
					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this, channelId)
									.setAutoCancel(true)
									.setTicker(messageBody)
									.setWhen(System.currentTimeMillis());

						if (prefs.getBoolean("pushnotssound", true)) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL);
					else {
						builder.setDefaults(Notification.FLAG_AUTO_CANCEL);
						builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"));
					}


					builder.setContentTitle(getResources().getString(R.string.app_name_privatemsg));
					builder.setContentText(messageBody);


					Intent notificationIntent2;
						notificationIntent2 = new Intent(this, MainActivity.class);
					notificationIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent2;
          contentIntent2  = PendingIntent.getActivity(this, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

					builder.setContentIntent(contentIntent2);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
						bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_privatemsg));
						bigTextStyle.bigText(messageBody);

						builder.setStyle(bigTextStyle);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder.setColor(ContextCompat.getColor(this, R.color.noticonback));

						builder.setSmallIcon(R.drawable.round_chat_bubble_outline_white_24);

						Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
						builder.setLargeIcon(largeIcon);
					} else {
						builder.setSmallIcon(R.drawable.round_chat_bubble_outline_white_24);
					}


					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						channelId = AppConfig.apiKey + "_links_privatemsg";
						NotificationChannel channel = new NotificationChannel(channelId, "Private Messaging", NotificationManager.IMPORTANCE_DEFAULT);
						mNotificationManager.createNotificationChannel(channel);
					}

					// one notification per sender
					mNotificationManager.notify(Integer.parseInt(sender), builder.build());
				}
    }




}
