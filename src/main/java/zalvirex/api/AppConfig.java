/*
 * Holds the app's process-wide settings as mutable static fields: server endpoint URLs, user and
 * session values, theme colors, display and ad flags, cache file names, delay steps and counters.
 * The URL fields are first built when the class loads, while baseUrl and apiKey are still empty.
 * configure then stores the domain, key and identity values and rebuilds every URL from them, so
 * it must run before any URL is read. initAds is separate and starts the two ad SDKs. Other
 * classes read these fields directly, for example LikeNoLikeAdapter reads nightMode, userNickname
 * and cardBackgroundColor.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

/**
 * Every member is static, so a value written by one screen or task is seen by all code in the
 * process. Static initializers run top to bottom, which is why the URL fields below read baseUrl
 * and apiKey while both are still "". Nothing here is synchronized or written to storage.
 */
public class AppConfig {
       /**
        * Prefix for every endpoint URL. It is joined with no separator, so the domain given to
        * configure must already end with the path separator.
        */
       public static String baseUrl = "";
       public static String appName = "";
       /**
        * Appended as the raw value of the key query parameter. It is not URL-encoded, so it must
        * not contain characters such as '&'.
        */
       public static String apiKey = "";
       /**
        * Starts at 0L and configure does not set it.
        */
       public static long lastUpdateTime = 0L;
       public static String clientId = "";
       public static String teamCode = "";
       /**
        * Not set by configure. The token passed to configure goes into deviceToken instead.
        */
       public static String pushToken = "";
       public static String hashedDeviceId = "";
       public static String packageName = "";
       public static String buildType = "";
       public static int appVersionCode = 0;
       /**
        * Declared without an initializer, so it stays null until something assigns it. The maps
        * below are created at class load.
        */
       public static HashMap<String,String> sharedCache;
       /**
        * Computed once, when the class loads, from AppUtils.getTimezoneOffset(). configure does
        * not refresh it.
        */
       public static String userAgent = AppUtils.getTimezoneOffset();
       /**
        * These are plain HashMaps shared by the whole process. HashMap is unsynchronized, so
        * callers must coordinate access between background tasks and the UI thread.
        */
       public static HashMap<String,String> requestParams = new HashMap<String,String>();
       public static HashMap<String,String> responseCache = new HashMap<String,String>();
       public static HashMap<String,String> pendingRequests = new HashMap<String,String>();
       public static HashMap<String,String> userPrefs = new HashMap<String,String>();
       public static HashMap<String,String> tempValues = new HashMap<String,String>();
       public static String userToken = "";
       public static String sessionId = "";

		//Urls
		
		public static String configUrl = baseUrl + "mobile_json_app_config.aspx?key=" + apiKey + "&os=android";
		
		/**
		 * These initializers run at class load, before configure, so baseUrl and apiKey are ""
		 * here. Until configure runs, each URL is a relative path with an empty key, for example
		 * "mobile_json_calendar.aspx?key=&os=android".
		 */
		public static String calendarUrl = baseUrl + "mobile_json_calendar.aspx?key=" + apiKey + "&os=android";

       public static String searchUrl = baseUrl + "mobile_json_search.aspx?key=" + apiKey + "&os=android";

       public static String latestUrl = baseUrl + "mobile_json_latest.aspx?key=" + apiKey + "&os=android";
		
		public static String popularUrl = baseUrl + "mobile_json_popular.aspx?key=" + apiKey + "&os=android";
		
		public static String nextGameUrl = baseUrl + "mobile_json_nextgame.aspx?key=" + apiKey + "&os=android";
       public static String nextGameLineupUrl = baseUrl + "mobile_json_nextgame_lineup.aspx?key=" + apiKey + "&os=android";
       /**
        * A bare page path with no key or os query, both here and after configure. Callers must add
        * any parameters themselves.
        */
       public static String lineupAnswerUrl = baseUrl + "mobile_json_nextgame_lineup_answer.aspx";
       public static String lineupPlayerUrl = baseUrl + "mobile_json_nextgame_lineup_player.aspx?key=" + apiKey + "&os=android";

       public static String wallHashtagsUrl = baseUrl + "mobile_json_wall_hashtags.aspx?key=" + apiKey + "&os=android";
       public static String wallPostsUrl = baseUrl + "mobile_json_wall_posts.aspx?key=" + apiKey + "&os=android";
       public static String wallPostSingleUrl = baseUrl + "mobile_json_wall_posts_single.aspx?key=" + apiKey + "&os=android";
       public static String wallPostEditUrl = baseUrl + "mobile_json_wall_post_edit.aspx?key=" + apiKey + "&os=android";
       /**
        * Has no query string, unlike wallPostEditUrl just above, and configure rebuilds it the
        * same way.
        */
       public static String wallPostEditUpdateUrl = baseUrl + "mobile_json_wall_post_edit_update.aspx";
       public static String wallNewPostUrl = baseUrl + "mobile_json_wall_newpost.aspx";
       public static String wallNicknameInfoUrl = baseUrl + "mobile_json_wall_nicknameinfo.aspx?key=" + apiKey + "&os=android";
       public static String wallLikeUrl = baseUrl + "mobile_json_wall_likesnolikes.aspx";
       public static String wallViewLikesUrl = baseUrl + "mobile_json_wall_viewlikesnolikes.aspx?key=" + apiKey + "&os=android";
       public static String wallReportUrl = baseUrl + "mobile_json_wall_report.aspx";
       /**
        * The only endpoint path without the mobile_ prefix. It also carries no query.
        */
       public static String wallTermsUrl = baseUrl + "wall_terms_rules.aspx";
       public static String wallKeyUrl = baseUrl + "mobile_json_wall_key.aspx?key=" + apiKey + "&os=android";

       public static String infoTagsUrl = baseUrl + "mobile_json_infotags.aspx?key=" + apiKey + "&os=android";

       public static String infoTagsViewUrl = baseUrl + "mobile_json_infotags_view.aspx?key=" + apiKey + "&os=android";

		public static String pollsUrl = baseUrl + "mobile_json_polls.aspx?key=" + apiKey + "&os=android";
       public static String pollsAnswerUrl = baseUrl + "mobile_json_polls_answer.aspx";
       public static String pollsSuggestUrl = baseUrl + "mobile_json_polls_suggest.aspx";

		public static String playerStatsUrl = baseUrl + "mobile_json_player_stats.aspx?key=" + apiKey + "&os=android";
       /**
        * Bare here, but configure appends the key and os query. Its value therefore differs before
        * and after configure.
        */
       public static String playerStatsLikesUrl = baseUrl + "mobile_json_player_stats_likesnolikes.aspx";

       public static String statsUrl = baseUrl + "mobile_json_stats.aspx?key=" + apiKey + "&os=android";
		
		public static String videosUrl = baseUrl + "mobile_json_videos.aspx?key=" + apiKey + "&os=android";
		
		public static String fixturesUrl = baseUrl + "mobile_json_fixtures.aspx?key=" + apiKey + "&os=android";

       public static String predictionAnswerUrl = baseUrl + "mobile_json_gameprediction_answer.aspx";
		public static String topPredictorsUrl = baseUrl + "mobile_json_gameprediction_toppredictors.aspx?key=" + apiKey + "&os=android";
		public static String topPredictorsViewUrl = baseUrl + "mobile_json_gameprediction_toppredictors_view.aspx?key=" + apiKey + "&os=android";

		public static String notImageUrl = baseUrl + "mobile_get_notimg.aspx?key=" + apiKey + "&os=android";

        /**
         * Carries the key but no os parameter, both here and when configure rebuilds it.
         */
        public static String deviceNotsUrl = baseUrl + "mobile_store_android_device_nots.aspx?key=" + apiKey;
        public static String newVersionUrl = baseUrl + "mobile_json_check_app_newversion.aspx?key=" + apiKey + "&os=android";

       //Authentication
       public static String checkNicknameUrl = baseUrl + "mobile_json_checkuser_nickname.aspx?key=" + apiKey + "&os=android";
       public static String checkUserUrl = baseUrl + "mobile_json_checkuser.aspx?key=" + apiKey + "&os=android";
       /**
        * These account endpoints start bare. configure appends "?key=…&os=android" to register,
        * activate, authenticate, logout, delete-account, forgot-password and saveuser.
        */
       public static String userRegisterUrl = baseUrl + "mobile_json_app_user_register.aspx";
       public static String userActivateUrl = baseUrl + "mobile_json_app_user_activate.aspx";
       public static String userAuthUrl = baseUrl + "mobile_json_app_user_authenticate.aspx";
       public static String userLogoutUrl = baseUrl + "mobile_json_app_user_logout.aspx";
       public static String deleteAccountUrl = baseUrl + "mobile_json_app_user_delete_account.aspx";
       public static String forgotPassUrl = baseUrl + "mobile_json_app_user_forgotpass.aspx";
       public static String saveUserUrl = baseUrl + "mobile_json_saveuser.aspx";
	    /**
	     * Already carries the key and os query here, like pairUserUrl after configure.
	     */
	    public static String pairUserUrl = baseUrl + "mobile_json_pairuser.aspx?key=" + apiKey + "&os=android";
       //Users
       public static String usersUrl = baseUrl + "mobile_json_app_users.aspx?key=" + apiKey + "&os=android";
       public static String userInfoUrl = baseUrl + "mobile_json_app_user_info.aspx?key=" + apiKey + "&os=android";
       public static String userDownloadInfoUrl = baseUrl + "mobile_json_app_user_download_info.aspx?key=" + apiKey + "&os=android";
       public static String userFriendsUrl = baseUrl + "mobile_json_app_user_friends.aspx?key=" + apiKey + "&os=android";
       //Friends
       public static String friendNewRequestUrl = baseUrl + "mobile_json_friends_newrequest.aspx";
       /**
        * The friend action endpoints stay bare paths after configure too, so parameters must come
        * from the caller.
        */
       public static String friendAcceptUrl = baseUrl + "mobile_json_friends_acceptrequest.aspx";
       public static String friendDeleteRequestUrl = baseUrl + "mobile_json_friends_newrequest_delete.aspx";
       public static String friendNewMessageUrl = baseUrl + "mobile_json_friends_newmessage.aspx";
       public static String messageThreadsUrl = baseUrl + "mobile_json_friends_messages_threads.aspx?key=" + apiKey + "&os=android";
       public static String messagesUrl = baseUrl + "mobile_json_friends_messages.aspx?key=" + apiKey + "&os=android";
       public static String messagesInfoUrl = baseUrl + "mobile_json_friends_messages_geninfo.aspx?key=" + apiKey + "&os=android";
       public static String friendMessageReadUrl = baseUrl + "mobile_json_friends_newmessage_readstate.aspx";
       public static String blockUrl = baseUrl + "mobile_json_friends_block.aspx";
       public static String unblockUrl = baseUrl + "mobile_json_friends_unblock.aspx";
       public static String friendReportUrl = baseUrl + "mobile_json_friends_report.aspx";
       public static String unfriendUrl = baseUrl + "mobile_json_friends_unfriend.aspx";
       /**
        * Stays a bare path in configure as well.
        */
       public static String deviceRegisterUrl = baseUrl + "mobile_store_android_device.aspx";

       /**
        * A string field separate from the int appVersionCode above. configure sets neither one.
        */
       public static String versionCode = "";
       /**
        * Defaults to the string "2" rather than a number.
        */
       public static String defaultSourceType = "2";
       public static String languageCode = "en";
       public static String userNickname = "";
       public static String userName = "";
       public static String sessionToken = "";
       /**
        * Defaults to the literal "guest".
        */
       public static String guestUserName = "guest";
       /**
        * Starts false, and nothing in this class changes it.
        */
       public static boolean isLoggedIn = false;
       public static String selectedCategory = "";
       public static String userId = "";
       /**
        * savedScrollPosition and savedTabIndex both start at 0.
        */
       public static int savedScrollPosition = 0;
       public static int savedTabIndex = 0;

               public static String themeName = "";
               /**
                * Color.parseColor runs during class initialization. If one of these literals were
                * malformed, it would throw IllegalArgumentException, and the first use of
                * AppConfig would fail.
                */
               public static int mainTextColor = Color.parseColor("#5f5f5f");
               /**
                * primaryColor and accentColor default to Color.BLACK.
                */
               public static int primaryColor = Color.BLACK;
               public static int accentColor = Color.BLACK;
               public static int dividerColor = Color.LTGRAY;
               public static int hintColor = Color.parseColor("#cacaca");
               public static int backgroundDarkColor = Color.parseColor("#121212");
               /**
                * LikeNoLikeAdapter uses this as the row background when nightMode is true.
                */
               public static int cardBackgroundColor = Color.parseColor("#1d1d1d");
               public static int lightTextColor = Color.parseColor("#ffffff");


               /**
                * Kept as the string "0", not as a number.
                */
               public static String defaultBadgeCount = "0";
               public static boolean showAds = true;
               public static boolean showBanners = true;
               public static boolean isDarkTheme = false;
               /**
                * Defaults to "internal".
                */
               public static String playerType = "internal";
               /**
                * feedFilter, listLayout and viewMode are strings that default to "1".
                */
               public static String feedFilter = "1";
               public static String listLayout = "1";
               public static String viewMode = "1";
               public static String ownTeamId = "";
               /**
                * configure sets this from its type argument. Its default is 0.
                */
               public static int appType = 0;
               public static int loadState = 0;
               public static String lastError = "";
               public static String lastMessageText = "";

	        //cache filenames

	        public static String latestCacheFile = "app_latest.json";
	        /**
	         * These are bare file names with a .json extension and no directory part. Code
	         * elsewhere decides where they are stored.
	         */
	        public static String linksCacheFile = "app_linksred.json";
	        public static String wallPostsCacheFile = "app_wallposts.json";
	        public static String pollsCacheFile = "app_polls.json";
	        public static String fixturesCacheFile = "app_fixtures.json";
	        public static String statsCacheFile = "app_stats.json";
	        public static String playerStatsCacheFile = "app_playerstats.json";
	        public static String videoCacheFile = "app_video.json";
	        public static String nextGameCacheFile = "app_nextgame.json";
	        public static String nextGameLineupCacheFile = "app_nextgamelineup.json";
	        public static String videoSourcesCacheFile = "app_video_sources.json";
           public static String sourcesCacheFile = "app_sources.json";
           public static String userSourcesCacheFile = "app_usersources.json";
           public static String userSavedSourcesCacheFile = "app_usersavedsources.json";
           public static String infoTagsCacheFile = "app_infotags.json";
           public static String usersCacheFile = "app_users.json";
           public static String hashtagsCacheFile = "app_hashtags.json";
           public static String tapActionsCacheFile = "app_tapactions.json";
           public static String wallAlertsCacheFile = "app_wallalerts.json";
           public static String ographLinksCacheFile = "app_ographlinks.json";
           public static String userInfoCacheFile = "app_userinfo.json";
           public static String calendarCacheFile = "app_calendar.json";
           public static String friendsCacheFile = "app_friends.json";
           public static String friendsMsgThreadsCacheFile = "app_friends_msg_threads.json";

           /**
            * The values rise from 100 at step 1 to 8000 at step 17. They are evenly spaced by 100
            * up to step 10, then spaced unevenly: 2000, 2500, 3000, 4000, 6000, 7000, 8000.
            */
           public static int delayStep1 = 100;
           public static int delayStep2 = 200;
           public static int delayStep3 = 300;
           public static int delayStep4 = 400;
           public static int delayStep5 = 500;
           public static int delayStep6 = 600;
           public static int delayStep7 = 700;
           public static int delayStep8 = 800;
           public static int delayStep9 = 900;
           public static int delayStep10 = 1000;
           public static int delayStep11 = 2000;
           public static int delayStep12 = 2500;
           public static int delayStep13 = 3000;
           public static int delayStep14 = 4000;
           public static int delayStep15 = 6000;
           public static int delayStep16 = 7000;
           public static int delayStep17 = 8000;

           /**
            * In this group, only enableFeatureCl, enableFeatureCq and enableFeatureCr default to
            * true.
            */
           public static boolean enableFeatureCc = false;
           public static boolean enableFeatureCd = false;
           public static boolean enableFeatureCe = false;
           public static boolean enableFeatureCf = false;
           public static boolean enableFeatureCg = false;
           public static boolean enableFeatureCh = false;
           public static boolean enableFeatureCi = false;
           public static boolean enableFeatureCj = false;
           public static boolean enableFeatureCk = false;
           public static boolean enableFeatureCl = true;
           public static boolean enableFeatureCm = false;
           public static boolean enableFeatureCn = false;
           /**
            * A string that sits among the boolean flags and defaults to "".
            */
           public static String featureNote = "";
           public static boolean enableFeatureCp = false;
           public static boolean enableFeatureCq = true;
           public static boolean enableFeatureCr = true;
           public static boolean enableFeatureCs = false;

           /**
            * LikeNoLikeAdapter reads this when it creates a holder and again when it binds one. A
            * change only reaches rows created or bound after it.
            */
           public static boolean nightMode = false;
           public static int adLoadCount = 0;
           /**
            * These times are stored as 24-hour "HH:mm" strings.
            */
           public static String eveningNotifyTime = "19:00";
           public static String morningNotifyTime = "07:00";
           public static boolean showNotifications = true;
           public static boolean showSoundAlerts = true;
           public static boolean showVibrateAlerts = true;
           public static boolean showLedAlerts = true;
           /**
            * The default label is the literal "Sponsored".
            */
           public static String sponsoredLabel = "Sponsored";
           public static boolean showSponsoredLabel = true;
           public static String adPosition = "middle";
           /**
            * In this group, every flag defaults to true except enableAdFeatureCp,
            * enableAdFeatureCs and enableAdFeatureCt.
            */
           public static boolean enableAdFeatureCe = true;
           public static boolean enableAdFeatureCf = true;
           public static boolean enableAdFeatureCg = true;
           public static boolean enableAdFeatureCh = true;
           public static boolean enableAdFeatureCi = true;
           public static boolean enableAdFeatureCj = true;
           public static boolean enableAdFeatureCk = true;
           /**
            * adIntervalA defaults to 6 and adIntervalB defaults to 5.
            */
           public static int adIntervalA = 6;
           public static int adIntervalB = 5;
           public static boolean enableAdFeatureCn = true;
           public static boolean enableAdFeatureCo = true;
           public static boolean enableAdFeatureCp = false;
           public static boolean enableAdFeatureCq = true;
           public static boolean enableAdFeatureCr = true;
           public static boolean enableAdFeatureCs = false;
           public static boolean enableAdFeatureCt = false;


           /**
            * The unread counts are strings that start at "0".
            */
           public static String unreadCountA = "0";
           public static String unreadCountB = "0";
           public static String unreadCountC = "0";
           public static String unreadCountD = "0";
           public static String unreadCountE = "0";

           public static String lastSyncA = "";
           public static String lastSyncB = "";
           public static String lastSyncC = "";
           public static String lastSyncD = "";
           /**
            * Empty until something assigns it. configure and initAds do not set it.
            */
           public static String interstitialAdUnitId = "";
           public static String lastSyncF = "";
           public static String bannerAdUnitId = "";
           public static String lastSyncH = "";
           public static String lastSyncI = "";

           /**
            * Starts at 0L, and configure does not set it.
            */
           public static long cacheExpiryMs = 0L;
           /**
            * maxRetries defaults to 3, while retryCountA and retryCountB below start at 0.
            */
           public static int maxRetries = 3;
           /**
            * mediaFolderName is a literal default. mediaPathA and mediaPathB stay "" until
            * assigned.
            */
           public static String mediaFolderName = "sampleco_media";
           public static String mediaPathA = "";
           public static String mediaPathB = "";
           /**
            * cacheDays defaults to 90, imageCacheLimit to 200 and hoursBeforeRefresh to 24.
            */
           public static int cacheDays = 90;
           public static int imageCacheLimit = 200;
           public static int hoursBeforeRefresh = 24;
           public static int retryCountA = 0;
           public static int retryCountB = 0;

           /**
            * configure sets this from its last argument, token. It is not used in any URL.
            */
           public static String deviceToken = "";
           public static String deviceModel = "";
           /**
            * Starts at 0.
            */
           public static int deviceState = 0;

           /**
            * fixturesShown, statsShown, teamTabOpened and userDataChanged all start false.
            */
           public static boolean fixturesShown = false;
           public static boolean statsShown = false;
           public static boolean teamTabOpened = false;
           public static boolean userDataChanged = false;
           /**
            * A separate flag from showAds and showBanners above. All three default to true.
            */
           public static boolean adsEnabled = true;
           public static boolean showPoweredBy = false;
           /**
            * Separate from baseUrl, and configure does not set it.
            */
           public static String websiteDomain = "";

       /**
        * Stores domain in baseUrl, key in apiKey, caller in clientId, team in teamCode, hashedId
        * in hashedDeviceId, name in appName, type in appType and token in deviceToken. It then
        * rebuilds every URL field from the new baseUrl and apiKey. With key "k", configUrl becomes
        * baseUrl + "mobile_json_app_config.aspx?key=k&os=android". A null domain or key is
        * concatenated as the text "null". Strings copied from the URL fields before a later call
        * keep their old values.
        */
       public static void configure(String domain, String key, String caller, String team,
                                    String hashedId, String name, int type, String token) {
           // baseUrl and apiKey must be assigned before the rebuild below, because each URL line
           // reads them. Moving these assignments after the rebuild would build the URLs from the
           // old values.
           baseUrl = domain;
           appName = name;
           apiKey = key;
           clientId = caller;
           teamCode = team;
           hashedDeviceId = hashedId;
           appType = type;
           //Assigning urls
           configUrl = baseUrl + "mobile_json_app_config.aspx?key=" + apiKey + "&os=android";

           // Each rebuild repeats its field initializer's expression, with the differences noted
           // at those fields. A new endpoint needs both a field initializer and a line here, or it
           // keeps its empty-prefix value.
           calendarUrl = baseUrl + "mobile_json_calendar.aspx?key=" + apiKey + "&os=android";

           searchUrl = baseUrl + "mobile_json_search.aspx?key=" + apiKey + "&os=android";

           latestUrl = baseUrl + "mobile_json_latest.aspx?key=" + apiKey + "&os=android";

           popularUrl = baseUrl + "mobile_json_popular.aspx?key=" + apiKey + "&os=android";

           infoTagsUrl = baseUrl + "mobile_json_infotags.aspx?key=" + apiKey + "&os=android";

           infoTagsViewUrl = baseUrl + "mobile_json_infotags_view.aspx?key=" + apiKey + "&os=android";

           wallHashtagsUrl = baseUrl + "mobile_json_wall_hashtags.aspx?key=" + apiKey + "&os=android";

           wallPostsUrl = baseUrl + "mobile_json_wall_posts.aspx?key=" + apiKey + "&os=android";

           wallPostSingleUrl = baseUrl + "mobile_json_wall_posts_single.aspx?key=" + apiKey + "&os=android";

           wallPostEditUrl = baseUrl + "mobile_json_wall_post_edit.aspx?key=" + apiKey + "&os=android";

           wallPostEditUpdateUrl = baseUrl + "mobile_json_wall_post_edit_update.aspx";

           wallNewPostUrl = baseUrl + "mobile_json_wall_newpost.aspx";

           wallNicknameInfoUrl = baseUrl + "mobile_json_wall_nicknameinfo.aspx?key=" + apiKey + "&os=android";

           wallLikeUrl = baseUrl + "mobile_json_wall_likesnolikes.aspx";

           wallViewLikesUrl = baseUrl + "mobile_json_wall_viewlikesnolikes.aspx?key=" + apiKey + "&os=android";

           wallReportUrl = baseUrl + "mobile_json_wall_report.aspx";

           wallTermsUrl = baseUrl + "wall_terms_rules.aspx";

           wallKeyUrl = baseUrl + "mobile_json_wall_key.aspx?key=" + apiKey + "&os=android";

           pollsUrl = baseUrl + "mobile_json_polls.aspx?key=" + apiKey + "&os=android";

           pollsAnswerUrl = baseUrl + "mobile_json_polls_answer.aspx";

           pollsSuggestUrl = baseUrl + "mobile_json_polls_suggest.aspx";

           playerStatsUrl = baseUrl + "mobile_json_player_stats.aspx?key=" + apiKey + "&os=android";

           // This rebuild adds the key and os query, which the field initializer leaves out.
           playerStatsLikesUrl = baseUrl + "mobile_json_player_stats_likesnolikes.aspx?key=" + apiKey + "&os=android";

           statsUrl = baseUrl + "mobile_json_stats.aspx?key=" + apiKey + "&os=android";

           videosUrl = baseUrl + "mobile_json_videos.aspx?key=" + apiKey + "&os=android";

           fixturesUrl = baseUrl + "mobile_json_fixtures.aspx?key=" + apiKey + "&os=android";

           nextGameUrl = baseUrl + "mobile_json_nextgame.aspx?key=" + apiKey + "&os=android";

           nextGameLineupUrl = baseUrl + "mobile_json_nextgame_lineup.aspx?key=" + apiKey + "&os=android";

           lineupAnswerUrl = baseUrl + "mobile_json_nextgame_lineup_answer.aspx";

           lineupPlayerUrl = baseUrl + "mobile_json_nextgame_lineup_player.aspx?key=" + apiKey + "&os=android";

           predictionAnswerUrl = baseUrl + "mobile_json_gameprediction_answer.aspx";

           topPredictorsUrl = baseUrl + "mobile_json_gameprediction_toppredictors.aspx?key=" + apiKey + "&os=android";

           topPredictorsViewUrl = baseUrl + "mobile_json_gameprediction_toppredictors_view.aspx?key=" + apiKey + "&os=android";

           notImageUrl = baseUrl + "mobile_get_notimg.aspx?key=" + apiKey + "&os=android";

           // Like the field initializer, this has no os parameter.
           deviceNotsUrl = baseUrl + "mobile_store_android_device_nots.aspx?key=" + apiKey;

           newVersionUrl = baseUrl + "mobile_json_check_app_newversion.aspx?key=" + apiKey + "&os=android";

           checkNicknameUrl = baseUrl + "mobile_json_checkuser_nickname.aspx?key=" + apiKey + "&os=android";

           checkUserUrl = baseUrl + "mobile_json_checkuser.aspx?key=" + apiKey + "&os=android";

           // This rebuild appends the key and os query, which the field initializer leaves out.
           saveUserUrl = baseUrl + "mobile_json_saveuser.aspx?key=" + apiKey + "&os=android";

           pairUserUrl = baseUrl + "mobile_json_pairuser.aspx?key=" + apiKey + "&os=android";

           usersUrl = baseUrl + "mobile_json_app_users.aspx?key=" + apiKey + "&os=android";

           userInfoUrl = baseUrl + "mobile_json_app_user_info.aspx?key=" + apiKey + "&os=android";

           userDownloadInfoUrl = baseUrl + "mobile_json_app_user_download_info.aspx?key=" + apiKey + "&os=android";

           userFriendsUrl = baseUrl + "mobile_json_app_user_friends.aspx?key=" + apiKey + "&os=android";

           friendNewRequestUrl = baseUrl + "mobile_json_friends_newrequest.aspx";

           friendAcceptUrl = baseUrl + "mobile_json_friends_acceptrequest.aspx";

           friendDeleteRequestUrl = baseUrl + "mobile_json_friends_newrequest_delete.aspx";

           friendNewMessageUrl = baseUrl + "mobile_json_friends_newmessage.aspx";

           messageThreadsUrl = baseUrl + "mobile_json_friends_messages_threads.aspx?key=" + apiKey + "&os=android";

           messagesUrl = baseUrl + "mobile_json_friends_messages.aspx?key=" + apiKey + "&os=android";

           messagesInfoUrl = baseUrl + "mobile_json_friends_messages_geninfo.aspx?key=" + apiKey + "&os=android";

           friendMessageReadUrl = baseUrl + "mobile_json_friends_newmessage_readstate.aspx";

           blockUrl = baseUrl + "mobile_json_friends_block.aspx";

           unblockUrl = baseUrl + "mobile_json_friends_unblock.aspx";

           friendReportUrl = baseUrl + "mobile_json_friends_report.aspx";

           unfriendUrl = baseUrl + "mobile_json_friends_unfriend.aspx";

           // The account endpoints from here to deleteAccountUrl gain the key and os query in this
           // rebuild.
           userRegisterUrl = baseUrl + "mobile_json_app_user_register.aspx?key=" + apiKey + "&os=android";

           userActivateUrl = baseUrl + "mobile_json_app_user_activate.aspx?key=" + apiKey + "&os=android";

           userAuthUrl = baseUrl + "mobile_json_app_user_authenticate.aspx?key=" + apiKey + "&os=android";

           userLogoutUrl = baseUrl + "mobile_json_app_user_logout.aspx?key=" + apiKey + "&os=android";

           forgotPassUrl = baseUrl + "mobile_json_app_user_forgotpass.aspx?key=" + apiKey + "&os=android";

           deleteAccountUrl = baseUrl + "mobile_json_app_user_delete_account.aspx?key=" + apiKey + "&os=android";

           // Stays a bare path, matching its field initializer.
           deviceRegisterUrl = baseUrl + "mobile_store_android_device.aspx";
           // Assigned after the URL rebuild. No URL uses it.
           deviceToken = token;

       }

       /**
        * Independent of configure, which does not call it, so the two can run in either order. It
        * initializes the Google Mobile Ads SDK with the given app ID, then the Audience Network
        * SDK.
        */
       public static void initAds(Context context, String appId) {
           // This MobileAds.initialize overload takes the AdMob app ID as its second argument.
           MobileAds.initialize(context, appId);
           // Audience Network initialization needs only the Context.
           AudienceNetworkAds.initialize(context);
       }

}
