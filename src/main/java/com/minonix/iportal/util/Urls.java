/*
 * Holds the app's process-wide configuration in mutable static fields: a table of integer feature
 * switches keyed by deployment number, the base server addresses for one deployment, and a long
 * set of endpoint URLs derived from those bases. Class initialization picks one CONFIGS row and
 * one server branch by TargetType. It then calls reset(), which appends fixed paths to the bases,
 * and reset() ends with initUrlCode(), which records each resulting URL against a three-digit code
 * in URL_CODE. init() can later replace the bases from persisted preferences and rerun reset().
 * isHostOf compares a URL's host with a |-separated address list.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import com.minonix.iportal.util.constant.ConfigConstant;

/**
 * Every member is static, so all callers share one copy of each flag and URL. A base address
 * changed by init() is seen everywhere as soon as reset() has rebuilt the derived fields, and
 * nothing notifies callers that already copied an old string.
 */
public class Urls {


    // Feature switches per TargetType, read in order into the flag fields in the static block below
    public static SparseArray<int[]> CONFIGS = new SparseArray<int[]>() {
        private static final long serialVersionUID = -1603174736627610353L;

        {
            // The anonymous subclass's instance initializer runs these put calls while CONFIGS is
            // being constructed, so the table is complete before the static block reads it. That
            // relies on this field initializer coming before the static block in the source.
            // SparseArray keys are ints, and a second put with an existing key would replace the
            // earlier row.
            put(42, new int[]{1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(46, new int[]{1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0,
                    3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(49, new int[]{1, 1, 0, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(32, new int[]{1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 1, 0, 1, 0,
                    0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(35, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(101, new int[]{1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(201, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(301, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(401, new int[]{0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1,
                    0, 1, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(501, new int[]{1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(601, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(701, new int[]{1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(801, new int[]{1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            // In row 901, index 16 (copied into AppStyle) is 3 and index 21 (copied into
            // DifferentThemeNum) is 0, while row 231 has 0 and 4 at those positions. Values are
            // copied as they stand, and nothing in this class checks their range.
            put(901, new int[]{1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 1, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1});
            put(111, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 2, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(121, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(131, new int[]{1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(141, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(151, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(161, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(171, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(181, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(191, new int[]{1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0,
                    1, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(211, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(221, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            // Row for the current TargetType 231, traced through the static block: config[0]=1
            // gives IndexCardType 1, config[5]=0 gives NewAppType 0, config[16]=0 gives AppStyle
            // 0, config[21]=4 gives DifferentThemeNum 4, config[31]=0 gives AppBadge 0 and
            // config[32]=1 gives MandatoryLogin 1.
            put(231, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(241, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 0, 1, 0, 1, 4, 0, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(251, new int[]{1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(261, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 0, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(271, new int[]{1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 2, 1, 0, 0, 0, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(281, new int[]{1, 2, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 0, 0,
                    0, 1, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(291, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(311, new int[]{1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(312, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(313, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 2, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(314, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(315, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            // Row 316 ends with 1, 0, so AppBadge (index 31) becomes 1 and MandatoryLogin (index
            // 32) becomes 0, the reverse of row 231. Row 328 ends the same way.
            put(316, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1,
                    0, 2, 0, 0, 0, 0, 4, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0});
            put(317, new int[]{1, 2, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(318, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1});
            put(319, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(320, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(321, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(322, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 0, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(323, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(324, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(325, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 2, 1, 0, 0, 1, 4, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1});
            put(326, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 2, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(327, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1});
            put(328, new int[]{1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1,
                    0, 3, 1, 0, 0, 1, 4, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 0});
        }
    };

    /**
     * Maps a full endpoint URL string to a three-digit code, and is filled by initUrlCode() at the
     * end of every reset(). It must be created before the static block runs, which holds because
     * its initializer comes earlier in the source. A static initializer placed above this line
     * that reached initUrlCode() would find URL_CODE still null.
     */
    public static Map<String, String> URL_CODE = new HashMap<>();
    /**
     * Chooses both the CONFIGS row and the server branch in the static block, so changing it
     * changes the feature flags and every URL together. The value must be a key in CONFIGS, or
     * class initialization fails as described at the CONFIGS.get call. It is read again in
     * reset(), so assigning it at run time affects which login and article paths later reset()
     * calls build.
     */
    public static int TargetType = 231;

    /**
     * These initial values never survive class loading. Java runs static initializers in source
     * order, so these assignments run first and the static block then overwrites each one from the
     * chosen CONFIGS row. Moving the static block above these declarations would make these
     * literals win instead.
     */
    public static int IndexCardType = 1;
    public static int IndexBarType = 1;
    public static int ContactShowType = 1;
    public static int RssShowType = 1;
    public static int NaviShowType = 1;
    public static int NewAppType = 0;
    public static int userRightBarType = 0;
    public static int AppItemHasDelete = 1;
    public static int UserNewMsgPage = 1;
    public static int NeedMsg = 1;
    public static int NeedContact = 1;
    public static int YiBan = 0;
    public static int NeedWifiWidget = 1;
    /**
     * Row 111 sets this to 2 (config[13]), so LoginType is not limited to 0 and 1.
     */
    public static int LoginType = 0;
    public static int Need_Suggest = 1;
    public static int NanWaiTeacher = 1;
    public static int AppStyle = 1;
    public static int ChangeSkin = 1;
    public static int RemoveAddFriend = 1;
    public static int HasRange = 1;
    public static int InCollect = 1;
    public static int DifferentThemeNum = 1;
    public static int SendMsg = 1;
    public static int DeleteAppCategory = 1;
    public static int NewsSearch = 1;
    public static int RecommendAndRank = 1;
    public static int SortByServer = 1;
    public static int newAddCard = 1;
    public static int indexListReuse = 1;
    public static int SetCommponet = 1;
    public static int AppSetCom = 1;
    public static int AppBadge = 1;
    public static int MandatoryLogin = 1;

    /**
     * Base addresses from here to HTTPPORT are set by the static block's branch or by init(), and
     * reset() reads them to build every derived URL below. A base left null ends up as the text
     * "null" in front of the paths that use it.
     */
    public static String URL_APP_STORE;
    public static String URL_APP_INITCONFIG;
    public static String URL_MIDS_SERVER;
    public static String URL_PUB_SERVER;
    public static String URL_MAKE_SERVER;
    /**
     * Assigned only in the branches that list it, and otherwise left null. When it is non-null and
     * non-empty, reset() uses it instead of URL_MIDS_SERVER for the login URLs only.
     */
    public static String URL_MIDS_SERVER_SSL;
    /**
     * The XMPP host comes from a branch or from the host part of the persisted "im_host" value in
     * init(). The port next to it starts at 5222 and is overwritten by the branch or by the number
     * after the colon in "im_host".
     */
    public static String URL_IM_XMPP_IP;
    public static int URL_IM_XMPP_PORT = 5222;

    public static String URL_IM_SERVER;
    public static String URL_UCP_SERVER;
    /**
     * May hold several login addresses joined by "|" (see the seu, fudan, nju and gench branches).
     * That is the list format isHostOf splits.
     */
    public static String URL_IDS_LOGIN;
    /**
     * Base for the contact, friend and user-attribute endpoints. Most branches copy another base
     * into it, such as URL_MIDS_SERVER or URL_UCP_SERVER, and init() replaces it only when
     * "ucp_server_url" is non-empty.
     */
    public static String URL_AB_SERVER;
    /**
     * Only the branches that assign it change it. In the others, such as the 44, 46 and 49
     * branches, it keeps the int default 0.
     */
    public static int HTTPPORT;

    /**
     * Built in reset() from URL_MIDS_SERVER_SSL when that is non-empty, otherwise from
     * URL_MIDS_SERVER. The path suffix differs between the sjtu target and the rest.
     */
    public static String MI_Login_URL;
    /**
     * Assigned only in reset()'s non-sjtu branch. For the sjtu target it stays null at class load,
     * or keeps a value from an earlier reset() if TargetType was changed later.
     */
    public static String MI_LOGIN_URL_WEB;
    public static String Serial_Login;
    public static String SERIAL_VITIATEDEVICE;
    public static String Get_Logined_User_URL;
    public static String RemoteContactSearch;
    public static String Update_User_Photo_URL;
    // 更新用户基本信息的URL
    public static String Update_User_Phone_URL;
    // 默认获取主页推荐文章的URL
    public static String Default_HomePageArticle_URL;
    public static String Get_Dept_User_URL;
    // 检测某应用是否有更新的URL
    public static String QUERY_APP_UPDATE_TEST_URL;
    /**
     * The favorite endpoints below are built on URL_APP_STORE, except MyFavorite_Detail_Url, which
     * is built on URL_PUB_SERVER.
     */
    public static String Add_MyFavorite_URL;
    public static String Get_MyFavorite_URL;
    public static String Delete_MyFavorite_URL;
    public static String MyFavorite_Detail_Url;
    public static String Site_URL;
    public static String Article_Site_URL;
    public static String ColumnByParentId_URL;
    public static String ArticlesByColumnId_URL;
    public static String CommentsByArticleId_URL;
    public static String AppsCommentsByAppId_URL;
    public static String CreateCommentByArticleId_URL;
    public static String CreateCommentNoUserByArticleId_URL;
    public static String CreateFeedBack_URL;
    public static String GetArticleById_URL;

    /**
     * The navigation endpoints are built on URL_APP_STORE, and the folder and article endpoints
     * after them are built on URL_PUB_SERVER or URL_MAKE_SERVER. The article create, update and
     * delete paths differ for the fvti target.
     */
    public static String GetNavigationRss_URL;
    public static String GetSysNavigationRss_URL;
    public static String AddNavigationRss_URL;
    public static String DeleteNavigationRss_URL;
    public static String GetSubFoldersAndArticlessByFolderId_URL;
    public static String CreateArticle_URL;
    public static String UpdateArticle_URL;
    public static String DeleteArticle_URL;
    public static String AddGroup_URL;
    public static String DeleteGroups_URL;
    public static String DeleteFriend_URL;
    public static String MoveFriend_URL;
    public static String UpdateArticleState_URL;

    /**
     * The fields ending in Anony_URL point at the anonymous variants of the same store queries, so
     * a caller picks one of each pair depending on whether it sends a user session.
     */
    public static String Query_Apps_URL;
    public static String Query_Apps_Like_URL;
    public static String Query_Index_App_URL;
    public static String Query_Category_ReApp_URL;
    public static String Query_Apps_Anony_URL;
    public static String Query_Apps_Like_Anony_URL;
    public static String Query_Index_App_Anony_URL;
    public static String Query_Category_ReApp_Anony_URL;
    public static String Query_App_Category_URL;
    public static String Query_AppDetails_URL;
    public static String Install_App_URL;
    public static String CheckForUpdate_App_URL;
    public static String Secret_CheckForUpdate_App_URL;
    public static String CommentAndRank_App_URL;
    public static String Query_Column_Rss_URL;
    public static String Sort_Navigation_Rss_URL;
    public static String Get_App_Component_URL;
    public static String Query_Friend_List_URL;
    public static String Update_Friend_By_Id_URL;
    public static String Check_Friend_By_Id_URL;
    public static String Get_App_Valid_Code;
    public static String Save_Vistit_Statistic_URL;
    public static String Save_User_Mobile_URL;
    public static String Cancel_UserSubscription_ByColumn;

    /**
     * Friend-group fields here use URL_AB_SERVER, and the default-app and subscription fields use
     * URL_APP_STORE. CancelUserSub_URL receives the same string as
     * Cancel_UserSubscription_ByColumn, and QueryRecAndUserSub_URL the same as
     * Query_Column_Rss_URL.
     */
    public static String Update_Group_Name_URL;
    public static String Move_Friend_From_Blacklist;
    public static String AdjustFriendGroup_URL;
    public static String Get_Default_App_URL;
    public static String Get_Default_App_Anony_URL;
    public static String UpdateSysRssColumns_URL;
    public static String QueryRecAndUserSub_URL;
    public static String CancelUserSub_URL;
    public static String AddUserSub_URL;
    public static String FavoriteContacts_URL;
    public static String RoleDepartment_URL;
    public static String RecentContacts_URL;
    /**
     * These contact and organisation fields are split between URL_AB_SERVER and URL_UCP_SERVER.
     * Where a branch gives those two bases different hosts, neighbouring endpoints here go to
     * different servers.
     */
    public static String FetchOrg17_5_Url;
    public static String FetchUser17_5_Url;
    public static String FetchPerChannel_URL;
    public static String GroupSend_URL;
    public static String QueryGroupMessage_URL;
    public static String QueryOrgUser_URL;
    public static String UpdateUserAttribute_URL;
    public static String FindUserAttributeAuth_URL;
    public static String FindUserAttribute_URL;
    public static String ShowUserAttribute_URL;
    public static String FindShtvuUserAttribute_URL;
    public static String AddUserRemark_URL;
    public static String SaveErrorLog_URL;
    public static String CheckBlack_URL;
    public static String AddUserSelfDefinAttribute_URL;
    public static String DeleteSelfDefinAttributeType_URL;
    public static String DeleteUserSelfDefinAttribute_URL;
    public static String QueryUserDevice_URL;
    public static String DeleteUserDevice_URL;
    public static String ShowNormalHeader_Url;
    public static String ShowHeaderIcon_Url;
    public static String Open_App_Method_Url;
    public static String Submit_Error_Log_Url;
    public static String Submit_Error_Log_Anony_Url;
    public static String Get_Error_Log_ValidCode_Url;
    public static String Query_New_Apps;
    public static String Query_SubColumn_Article;
    /**
     * Get_Wifi_Recharge, Get_Wifi_Acct, Get_Wifi_Bill and Wifi_Login, Wifi_Logout and Wifi_State
     * are set to fixed absolute addresses in reset() and do not follow TargetType or init().
     * WIFI_SIGNATURE alone is built on URL_APP_STORE.
     */
    public static String Get_Wifi_Acct;//wifi
    public static String Get_Wifi_Recharge;
    public static String Get_Wifi_Bill;
    public static String Wifi_Login;//Wifi登录
    public static String Wifi_Logout;//Wifi登出
    public static String Wifi_State;//Wifi状态
    public static String WIFI_SIGNATURE;//加密

    /**
     * Message, session and resource endpoints, all built on URL_IM_SERVER, which is the HTTP side
     * of the IM host rather than the XMPP host and port.
     */
    public static String QUERY_MSG_LIST_URL;
    public static String QUERY_SESSION_LIST_URL;
    public static String DELETE_MSG_URL;
    public static String DELETE_SESSION_URL;
    public static String SET_SESSION_READ_URL;
    public static String MSG_FILE_UPLOAD_URL;
    public static String MSG_CHECK_FILE_URL;
    public static String MSG_FILE_SECOND_UPLOAD_URL;
    public static String GET_RESOURCE_URL;
    public static String GET_RESOURCE_THUMB_URL;
    public static String GET_MESSAGE_BOX_URL;
    public static String QUERY_DOCUMENT_LIST_URL;
    
    /**
     * Group notice, file, album, member and group-setting endpoints, all built on URL_IM_SERVER
     * under /im/group, except PERSON_QRCODE_CONTENT, which is a page under URL_APP_STORE.
     */
    public static String GROUP_CREATE_NOTICE_URL;
    public static String GROUP_QUERY_NOTICE_LIST_URL;
    public static String GROUP_QUERY_NOTICE_DETAIL_URL;
    public static String GROUP_DELETE_NOTICE_URL;
    public static String GROUP_QUERY_NOTICE_READER_STATUS_URL;
    public static String GROUP_WARN_UNREADERS_URL;
    public static String GROUP_QUERY_FILE_LIST_URL;
    public static String GROUP_CREATE_ALBUM_URL;
    public static String GROUP_QUERY_ALBUM_URL;
    public static String GROUP_DELETE_ALBUM_URL;
    public static String GROUP_EDIT_ALBUM_URL;
    public static String GROUP_CREATE_ALBUM_PHOTO_URL;
    public static String GROUP_QUERY_ALBUM_PHOTO_URL;
    public static String GROUP_DELETE_ALBUM_PHOTO_URL;
    public static String GROUP_QUERY_LIST_URL;
    public static String GROUP_UPDATE_ICON_URL;
    public static String GROUP_QUERY_MEMBER_URL;
    public static String GROUP_SET_ADMINISTRATOR_URL;
    public static String GROUP_UPDATE_MSG_CONFIG;
    public static String GROUP_GET_MSG_CONFIG;
    public static String PERSON_QRCODE_CONTENT;
    public static String GROUP_QUERY_NEW_MARK;
   
    /**
     * Disturb and message settings live on URL_IM_SERVER, while the two email-warning endpoints
     * after them live on URL_APP_STORE.
     */
    public static String SET_USER_DISTURB_CONFIG;
    public static String GET_USER_DISTURB_CONFIG;
    
    public static String GET_MSG_CONFIG;
    public static String SET_ONLY_RECEIVE_FRIEND_MSG_URL;
    public static String SET_IS_RECEIVE_PUSH_MSG_URL;
    public static String SET_PUSH_IS_VOICE_ALERT_URL;
    public static String GET_EMAIL_WARN_URL;
    public static String SAVE_EMAIL_WARN_URL;
    
    /**
     * LOAD_USER_URL is built on URL_AB_SERVER. The help, about-us, share, activity and mall
     * entries are .mo calls on URL_APP_STORE, and the file-limit and message-link checks are built
     * on URL_IM_SERVER.
     */
    public static String LOAD_USER_URL;
    public static String APP_HELP_URL;
    public static String MSG_CHECK_FILE_LIMIT_URL;
    public static String MONITOR_MESSAGE_LINK_URL;
    public static String APP_ABOUT_US_URL;
    public static String APP_SHARE_URL;
    
    /**
     * Built on URL_UCP_SERVER, unlike the push feedback endpoint below, which uses URL_IM_SERVER.
     */
    public static String REG_APNSKEY_URL;
    
    public static String PUSH_FEEDBACK_URL;
    public static String MAIN_ACTIVITY_URL;
    public static String MAIN_SHOP_URL;
    public static String SEARCH_ARTICLE_URL;
    public static String ACCREDIT_APP_URL;

    /**
     * Several fields from here on are target-specific by name, but reset() builds all of them for
     * every TargetType. Some are fixed absolute addresses that do not change with the chosen
     * servers.
     */
    public static String EditShtvuUserAttribute_URL;
    public static String FindBackPwd_URL;
    public static String Shtvu_AdressList_URL;
    public static String Suda_Recommend_Rank_URL;
    public static String Component_App_URL;
    public static String Component_App_AnonymousApp_URL;
    public static String Suda_Forget_Psw_URL;
    public static String Suda_Change_Psw_URL;
    public static String Suda_Send_ValidateCode_User_URL;
    public static String Suda_Send_ValidateCode_URL;
    public static String Suda_BindOrCancel_User_Phone_URL;
    public static String Zyful_Forget_Password_Url;
    public static String Suda_Find_Phone_Bind_State;
    public static String Suda_Get_Integral;
    public static String Suda_Sign_In;
    public static String Suda_Sign_In_State;
    
    public static String Zyful_Server_Term_Url;
    
    private static String ip;
    
    static {
        // SparseArray.get returns null for a missing key. The config[0] read below would then
        // throw a NullPointerException during class initialization, which Java reports as
        // ExceptionInInitializerError on the first use of Urls. With TargetType 231 the row from
        // put(231, ...) is returned.
        int[] config = CONFIGS.get(TargetType);

        // Each flag takes the entry at a fixed index, from 0 through 32 in declaration order, so
        // every row must have at least 33 entries. Adding or removing a column in one row shifts
        // each later flag for that target only.
        IndexCardType = config[0];

        // Rows 281 and 317 put 2 here, so IndexBarType, like several flags below, can hold values
        // other than 0 and 1.
        IndexBarType = config[1];

        ContactShowType = config[2];

        RssShowType = config[3];

        NaviShowType = config[4];

        NewAppType = config[5];

        userRightBarType = config[6];

        AppItemHasDelete = config[7];

        UserNewMsgPage = config[8];

        NeedMsg = config[9];

        NeedContact = config[10];

        YiBan = config[11];

        NeedWifiWidget = config[12];

        LoginType = config[13];

        Need_Suggest = config[14];

        NanWaiTeacher = config[15];

        // AppStyle holds 0, 1, 2 or 3 in the rows above, and DifferentThemeNum (index 21) holds 0
        // or 4, so neither is a plain on/off switch.
        AppStyle = config[16];

        ChangeSkin = config[17];

        RemoveAddFriend = config[18];

        HasRange = config[19];

        InCollect = config[20];

        DifferentThemeNum = config[21];

        SendMsg = config[22];

        DeleteAppCategory = config[23];

        NewsSearch = config[24];

        RecommendAndRank = config[25];

        SortByServer = config[26];

        newAddCard = config[27];

        indexListReuse = config[28];

        SetCommponet = config[29];

        AppSetCom = config[30];

        AppBadge = config[31];

        // Last column, index 32. A row with only 32 entries would fail here with
        // ArrayIndexOutOfBoundsException during class initialization.
        MandatoryLogin = config[32];

        // Resets the XMPP port before the branch chain. This is also the value kept when
        // TargetType matches no branch below.
        URL_IM_XMPP_PORT = 5222;


        // Server addresses of each deployment target
        if (TargetType == ConfigConstant.ClientType_Inner42) {
            ip = "app.vendor.example";
            URL_APP_STORE = "http://" + ip + ":20190";
            // URL_APP_INITCONFIG is built only in these branches. reset() and init() never
            // reassign it, so after a server switch it still points at the store chosen here.
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 20152;
            URL_MAKE_SERVER = "http://" + ip + ":20180";
            URL_PUB_SERVER = "http://" + ip + ":20180";
            URL_MIDS_SERVER = "http://" + ip + ":20181";
            URL_UCP_SERVER = "http://" + ip + ":20186";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":20185";
            URL_IDS_LOGIN = "http://203.0.113.10:20182/cas/login";
            // Contact endpoints built on URL_AB_SERVER go to the same host and port as the MIDS
            // endpoints for this target.
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7830;

        } else if (TargetType == 44) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":4490";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 4352;
            URL_MAKE_SERVER = "http://" + ip + ":4380";
            URL_PUB_SERVER = "http://" + ip + ":4380";
            URL_MIDS_SERVER = "http://" + ip + ":4386";
            URL_UCP_SERVER = "http://" + ip + ":4386";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":4385";
            URL_IDS_LOGIN = "http://203.0.113.10:4382/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

        } else if (TargetType == ConfigConstant.ClientType_Inner46) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":4690";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 4652;
            URL_MAKE_SERVER = "http://" + ip + ":4680";
            URL_PUB_SERVER = "http://" + ip + ":4680";
            URL_MIDS_SERVER = "http://" + ip + ":4686";
            URL_UCP_SERVER = "http://" + ip + ":4686";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":4685";
            URL_IDS_LOGIN = "http://203.0.113.10:4682/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
        } else if (TargetType == ConfigConstant.ClientType_Inner49) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":4990";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 4952;
            URL_MAKE_SERVER = "http://" + ip + ":4980";
            URL_PUB_SERVER = "http://" + ip + ":4980";
            URL_MIDS_SERVER = "http://" + ip + ":4986";
            URL_UCP_SERVER = "http://" + ip + ":4986";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":4985";
            URL_IDS_LOGIN = "http://203.0.113.10:4982/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
        } else if (TargetType == ConfigConstant.ClientType_Inner32) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":3290";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 3222;
            URL_MAKE_SERVER = "http://" + ip + ":3280";
            URL_PUB_SERVER = "http://" + ip + ":3280";
            URL_MIDS_SERVER = "http://" + ip + ":3281";
            URL_UCP_SERVER = "http://" + ip + ":3281";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":3201";
            URL_IDS_LOGIN = "http://203.0.113.10:3282/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7835;
        } else if (TargetType == ConfigConstant.ClientType_Inner35) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":3590";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 3522;
            URL_MAKE_SERVER = "http://" + ip + ":3580";
            URL_PUB_SERVER = "http://" + ip + ":3580";
            URL_MIDS_SERVER = "http://" + ip + ":3581";
            URL_UCP_SERVER = "http://" + ip + ":3581";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":3501";
            URL_IDS_LOGIN = "http://203.0.113.10:3582/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7829;
        } else if (TargetType == ConfigConstant.ClientType_sjtu) {
            // The port is written out even where it is the scheme default. isHostOf compares hosts
            // only, so ":80" makes no difference there.
            URL_APP_STORE = "http://m.univ01.example:80";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            // The make and publish bases share a host but differ in port (82 and 80), so article
            // editing and article reading go to different services.
            URL_MAKE_SERVER = "http://203.0.113.11:82";
            URL_PUB_SERVER = "http://203.0.113.11:80";
            URL_MIDS_SERVER = "http://mids.univ01.example";
            URL_UCP_SERVER = "http://mids.univ01.example";
            URL_IM_XMPP_IP = "203.0.113.12";
            URL_IM_SERVER = "http://203.0.113.12";
            URL_IDS_LOGIN = "http://m.univ01.example:8080/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7831;
        } else if (TargetType == ConfigConstant.ClientType_seu) {
            URL_APP_STORE = "http://m.univ02.example";
            URL_APP_INITCONFIG = "http://m.univ02.example/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://webplus.univ02.example";
            URL_PUB_SERVER = "http://mobile3.univ02.example";
            URL_MIDS_SERVER = "http://mobile4.univ02.example";
            URL_UCP_SERVER = "http://ucp.univ02.example";
            URL_IM_XMPP_IP = "mobile2.univ02.example";
            URL_IM_SERVER = "http://mobile2.univ02.example";
            // Three login addresses joined by "|". isHostOf splits on that character, so a URL
            // whose host is any of ids1, ids or ids2 counts as a match, whatever its port.
            URL_IDS_LOGIN = "http://ids1.univ02.example:80/amserver/UI/Login|http://ids.univ02.example:80/amserver/UI/Login|http://ids2.univ02.example:80/amserver/UI/Login";
            // Here the contact base is a separate host, not URL_MIDS_SERVER, so contact and login
            // traffic go to different servers.
            URL_AB_SERVER = "http://ucpsrv.univ02.example";
            HTTPPORT = 7833;
        } else if (TargetType == ConfigConstant.ClientType_fudan) {
            URL_APP_STORE = "http://m1.univ03.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://m3.univ03.example";
            URL_PUB_SERVER = "http://m3.univ03.example";
            URL_MIDS_SERVER = "http://m4.univ03.example";
            URL_UCP_SERVER = "http://m4.univ03.example";
            URL_IM_XMPP_IP = "m2.univ03.example";
            URL_IM_SERVER = "http://m2.univ03.example";
            URL_IDS_LOGIN = "https://uis1.univ03.example:443/amserver/UI/Login|https://uis2.univ03.example/amserver/UI/Login";
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7834;
        } else if (TargetType == ConfigConstant.ClientType_dhu) {
            URL_APP_STORE = "http://app.univ04.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://webplus.univ04.example/";
            URL_PUB_SERVER = "http://mobile3.univ04.example";
            URL_MIDS_SERVER = "http://mobile4.univ04.example";
            URL_UCP_SERVER = "http://mucp.univ04.example";
            URL_IM_XMPP_IP = "mobile2.univ04.example";
            URL_IM_SERVER = "http://mobile2.univ04.example";
            URL_IDS_LOGIN = "https://cas.univ04.example/authserver/login";

            URL_MIDS_SERVER_SSL = "https://mobile4.univ04.example";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7835;
        } else if (TargetType == ConfigConstant.ClientType_shvtc) {
            URL_APP_STORE = "http://mobile.univ05.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mobile2.univ05.example:82";
            URL_PUB_SERVER = "http://mobile2.univ05.example:82";
            URL_MIDS_SERVER = "http://mobile3.univ05.example:83";
            URL_UCP_SERVER = "http://mobile3.univ05.example:83";
            URL_IM_XMPP_IP = "mobile1.univ05.example";
            URL_IM_SERVER = "http://mobile1.univ05.example:81";
            URL_IDS_LOGIN = "http://mobile3.univ05.example:8282/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7836;
        } else if (TargetType == ConfigConstant.ClientType_cumt) {
            URL_APP_STORE = "http://mc.univ06.example";
            URL_APP_INITCONFIG =URL_APP_STORE+ "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://webplus.univ06.example";
            URL_PUB_SERVER = "http://mc3.univ06.example";
            URL_MIDS_SERVER = "http://mc4.univ06.example";
            URL_UCP_SERVER = "http://mc4.univ06.example";
            URL_IM_XMPP_IP = "mc2.univ06.example";
            URL_IM_SERVER = "http://mc2.univ06.example";
            URL_IDS_LOGIN = "http://ids.univ06.example/authserver/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7837;
        } else if (TargetType == ConfigConstant.ClientType_shupl) {
            URL_APP_STORE = "http://m.univ07.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://m3.univ07.example";
            URL_PUB_SERVER = "http://m3.univ07.example";
            URL_MIDS_SERVER = "http://m4.univ07.example";
            URL_UCP_SERVER = "http://m4.univ07.example";
            URL_IM_XMPP_IP = "m2.univ07.example";
            URL_IM_SERVER = "http://m2.univ07.example";
            URL_IDS_LOGIN = "http://m4.univ07.example:8088/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;
            HTTPPORT = 7838;
        } else if (TargetType == ConfigConstant.ClientType_xhui) {
            URL_APP_STORE = "http://mobile.univ08.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mnews.univ08.example:8090";
            URL_PUB_SERVER = "http://mnews.univ08.example";
            URL_MIDS_SERVER = "https://mids.univ08.example";
            URL_UCP_SERVER = "http://mucp.univ08.example";
            URL_IM_XMPP_IP = "mab.univ08.example";
            URL_IM_SERVER = "http://mab.univ08.example";
            URL_IDS_LOGIN = "http://mids.univ08.example:8090/cas/login";
            URL_AB_SERVER = "http://mab.univ08.example:8090";
            HTTPPORT = 7839;
        } else if (TargetType == ConfigConstant.ClientType_suda) {
            URL_APP_STORE = "http://aff.univ09.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            // This target keeps the IM HTTP server on the default port but moves XMPP to 3522.
            URL_IM_XMPP_PORT = 3522;
            URL_MAKE_SERVER = "http://mnews.univ09.example";
            URL_PUB_SERVER = "http://mnews.univ09.example";
            URL_MIDS_SERVER = "http://mids.univ09.example";
            URL_UCP_SERVER = "http://msg.univ09.example";
            URL_IM_XMPP_IP = "im.univ09.example";
            URL_IM_SERVER = "http://im.univ09.example";
            URL_IDS_LOGIN = "http://mids.univ09.example/_customize/passLogin";
            URL_AB_SERVER = "http://mab.univ09.example";
            HTTPPORT = 7840;
        } else if (TargetType == ConfigConstant.ClientType_nju) {
            String ip = "http://apptest.univ10.example";
            URL_APP_STORE = ip + ":8072";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = ip + ":8070";
            URL_PUB_SERVER = ip + ":8070";
            URL_MIDS_SERVER = ip + ":80";
            URL_UCP_SERVER = ip + ":8091";
            URL_IM_XMPP_IP = "apptest.univ10.example";
            URL_IM_SERVER = ip + ":8090";
            // Two login addresses that differ only in the explicit ":80". isHostOf ignores ports,
            // so both entries match the same host.
            URL_IDS_LOGIN = "http://cer.univ10.example:80/amserver/UI/Login|http://cer.univ10.example/amserver/UI/Login";
            URL_AB_SERVER = ip + ":8080";
            HTTPPORT = 7841;
        } else if (TargetType == ConfigConstant.ClientType_yuhua) {
            URL_APP_STORE = "http://203.0.113.13:8086";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://203.0.113.14";
            URL_PUB_SERVER = "http://203.0.113.15";
            URL_MIDS_SERVER = "http://203.0.113.16:8088";
            URL_UCP_SERVER = "http://203.0.113.13:8083";
            URL_IM_XMPP_IP = "203.0.113.13";
            URL_IM_SERVER = "http://203.0.113.13:8087";
            URL_IDS_LOGIN = "http://203.0.113.13:8081/cas/login";
            URL_AB_SERVER = "http://203.0.113.16:8088";
            HTTPPORT = 7842;
        } else if (TargetType == ConfigConstant.ClientType_shnu) {
            URL_APP_STORE = "http://s.univ11.example";
            URL_APP_INITCONFIG =URL_APP_STORE+ "/mobile/initClientConfig21_1.mo";
            URL_MAKE_SERVER = "http://snsnews.univ11.example";
            URL_PUB_SERVER = "http://snsnews.univ11.example";
            URL_IM_XMPP_IP = "snsmsg.univ11.example";
            URL_IM_XMPP_PORT = 5222;
            URL_MIDS_SERVER = "http://snsapp.univ11.example/mids";
            URL_UCP_SERVER = "http://snsmsg.univ11.example";
            URL_IM_SERVER = "http://snsmsg.univ11.example";
            URL_IDS_LOGIN = "http://snsapp.univ11.example/cas/login";
            URL_AB_SERVER = "http://snsmsg.univ11.example";
            // Non-empty, so the login URLs for this target go over https to snsapp, while
            // URL_MIDS_SERVER keeps its "/mids" path for the other MIDS endpoints.
            URL_MIDS_SERVER_SSL = "https://snsapp.univ11.example";
            HTTPPORT = 7843;
        } else if (TargetType == ConfigConstant.ClientType_hfuu) {
            URL_APP_STORE = "http://m.univ12.example";
            URL_APP_INITCONFIG =URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_MAKE_SERVER = "http://203.0.113.17";
            URL_PUB_SERVER = "http://mnews.univ12.example";
            URL_IM_XMPP_IP = "mim.univ12.example";
            URL_IM_XMPP_PORT = 5222;
            URL_MIDS_SERVER = "http://mids.univ12.example";
            URL_UCP_SERVER = "http://mucp.univ12.example";
            URL_IM_SERVER = "http://mim.univ12.example";
            URL_IDS_LOGIN = "http://mids.univ12.example/cas/login";
            URL_AB_SERVER = "http://mab.univ12.example";
            URL_MIDS_SERVER_SSL = "https://mids.univ12.example";
            HTTPPORT = 7844;
        } else if (TargetType == ConfigConstant.ClientType_sandau) {
            URL_APP_STORE = "http://m.univ13.example:8081";
            URL_APP_INITCONFIG =URL_APP_STORE+ "/mobile/initClientConfig21_1.mo";
            URL_MAKE_SERVER = "http://m.univ13.example:8080";
            URL_PUB_SERVER = "http://m.univ13.example:8080";
            URL_IM_XMPP_IP = "m.univ13.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://m.univ13.example:8084";
            URL_MIDS_SERVER = "http://m.univ13.example:8085";
            // The empty string counts as absent: reset() checks for null and zero length, so the
            // login URLs here fall back to URL_MIDS_SERVER.
            URL_MIDS_SERVER_SSL = "";
            URL_IDS_LOGIN = "http://ids.univ13.example:80/amserver/UI/Login";
            URL_UCP_SERVER = "http://m.univ13.example:8085";
            URL_AB_SERVER = "http://m.univ13.example:8085";
            HTTPPORT = 7844;
        } else if (TargetType == ConfigConstant.ClientType_ouc) {
            URL_APP_STORE = "http://mob.univ14.example:80";
            URL_APP_INITCONFIG = URL_APP_STORE+"/mobile/initClientConfig21_1.mo";
            URL_MAKE_SERVER = "http://203.0.113.18";
            URL_PUB_SERVER = "http://mob.univ14.example:8080";
            URL_IM_XMPP_IP = "mobile.univ14.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://mobile.univ14.example:8090";
            URL_MIDS_SERVER = "http://mobile.univ14.example:80";
            URL_MIDS_SERVER_SSL = "https://mobile.univ14.example";
            URL_IDS_LOGIN = "http://ids.univ14.example:80/amserver/UI/Login";
            URL_UCP_SERVER = "http://mobile.univ14.example:8091";
            URL_AB_SERVER = "http://mobile.univ14.example:8080";
            HTTPPORT = 7845;
        } else if (TargetType == 171) {
            URL_APP_STORE = "http://mobile.univ15.example";
            URL_APP_INITCONFIG =URL_APP_STORE+ "/mobile/initClientConfig21_1.mo";
            URL_MAKE_SERVER = "http://203.0.113.19";
            URL_PUB_SERVER = "http://mnews.univ15.example";
            URL_IM_XMPP_IP = "mim.univ15.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://mim.univ15.example:81";
            URL_MIDS_SERVER = "http://mids.univ15.example";
            URL_MIDS_SERVER_SSL = "https://mids.univ15.example";
            URL_IDS_LOGIN =  "http://is.univ15.example/amserver/UI/Login";
            URL_UCP_SERVER = "http://mucp.univ15.example:83";
            URL_AB_SERVER = "http://mab.univ15.example:81";
            HTTPPORT = 7848;
        } else if (TargetType == ConfigConstant.ClientType_jxtnflsparents) {
            URL_APP_STORE = "http://mobile.univ15.example";
            URL_APP_INITCONFIG =URL_APP_STORE+ "/mobile/initClientConfig21_1.mo";
            URL_MAKE_SERVER = "http://203.0.113.19";
            URL_PUB_SERVER = "http://mnews.univ15.example:82";
            URL_IM_XMPP_IP = "mim.univ15.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://mim.univ15.example:81";
            URL_MIDS_SERVER = "http://mids.univ15.example";
            URL_MIDS_SERVER_SSL = "https://mids.univ15.example";
            URL_IDS_LOGIN =  "http://is.univ15.example/amserver/UI/Login";
            URL_UCP_SERVER = "http://mucp.univ15.example:83";
            URL_AB_SERVER = "http://mab.univ15.example:81";
            HTTPPORT = 7849;
        } else if (TargetType == ConfigConstant.ClientType_jxtnflsteacher) {
            ip = "m.univ16.example";
            URL_APP_STORE = "http://" + ip + ":9050";
            URL_APP_INITCONFIG = URL_APP_STORE+ "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://www.univ16.example";
            URL_PUB_SERVER = "http://" + ip + ":9010";
            URL_MIDS_SERVER = "http://" + ip + ":9040";
            URL_UCP_SERVER = "http://" + ip + ":8080";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":9000";
            URL_IDS_LOGIN = "http://m.univ16.example:9020/cas/login";
            // Here the contact base follows the UCP server (port 8080), not MIDS (port 9040), so
            // the _ids_mobile contact paths go to port 8080.
            URL_AB_SERVER = URL_UCP_SERVER;
            HTTPPORT = 7850;
        } else if (TargetType == ConfigConstant.ClientType_njcccc) {
            // A second local named ip shadowing the static field. It carries the scheme, so
            // URL_IM_XMPP_IP is given the bare address on its own line.
            String ip = "http://203.0.113.20";
            URL_APP_STORE = ip + ":8090";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = ip + ":8080";
            URL_PUB_SERVER = ip + ":8080";
            URL_MIDS_SERVER = ip + ":8686";
            URL_UCP_SERVER = ip + ":8686";
            URL_IM_XMPP_IP = "203.0.113.20";
            URL_IM_SERVER = ip + ":8585";
            URL_IDS_LOGIN = "http://203.0.113.20:8282/cas/login";
            URL_AB_SERVER = ip + ":8686";
            HTTPPORT = 7851;
        } else if (TargetType == ConfigConstant.ClientType_sues) {
            URL_APP_STORE = "http://m.univ17.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://203.0.113.21";
            URL_PUB_SERVER = "http://203.0.113.22";
            URL_MIDS_SERVER = "http://mids.univ17.example";
            URL_UCP_SERVER = "http://mucp.univ17.example";
            URL_IM_XMPP_IP = "mim.univ17.example";
            URL_IM_SERVER = "http://mim.univ17.example";
            URL_IDS_LOGIN = "http://ids1.univ17.example:81/amserver/UI/Login";
            URL_AB_SERVER = "http://mucp.univ17.example";
            HTTPPORT = 7852;

        } else if (TargetType == ConfigConstant.ClientType_gench) {
            URL_APP_STORE = "http://m.univ18.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ18.example";
            URL_PUB_SERVER = "http://mnews.univ18.example";
            URL_MIDS_SERVER = "http://mids.univ18.example";
            URL_UCP_SERVER = "http://mucp.univ18.example";
            URL_IM_XMPP_IP = "mim.univ18.example";
            URL_IM_SERVER = "http://mim.univ18.example";
            // Three login entries, and the middle one is a path on the MIDS host, not an amserver
            // page, so isHostOf with this list also accepts URLs on mids.univ18.example.
            URL_IDS_LOGIN = "http://ids2.univ18.example:81/amserver/UI/Login|http://mids.univ18.example/_ids_mobile/loginRedirect|http://ids1.univ18.example:81/amserver/UI/Login";
            URL_AB_SERVER = "http://mab.univ18.example";
            HTTPPORT = 7853;

        } else if (TargetType == ConfigConstant.ClientType_shtvu) {
            URL_APP_STORE = "http://myportal.univ19.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mnews.univ19.example";
            URL_PUB_SERVER = "http://mnews.univ19.example";
            URL_MIDS_SERVER = "http://appids.univ19.example";
            URL_UCP_SERVER = "http://ucp.univ19.example";
            URL_IM_XMPP_IP = "mim.univ19.example";
            URL_IM_SERVER = "http://mim.univ19.example";
            URL_IDS_LOGIN = "http://ids.univ19.example/authserver/login";
            URL_AB_SERVER = "http://ucp.univ19.example";
            HTTPPORT = 7854;

        } else if (TargetType == ConfigConstant.ClientType_ahau) {
            URL_APP_STORE = "http://hall.univ20.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ20.example";
            URL_PUB_SERVER = "http://mnews.univ20.example";
            URL_MIDS_SERVER = "http://mids.univ20.example";
            URL_UCP_SERVER = "http://mucp.univ20.example";
            URL_IM_XMPP_IP = "mim.univ20.example";
            URL_IM_SERVER = "http://mim.univ20.example";
            URL_IDS_LOGIN = "https://ids1.univ20.example:82/amserver/UI/Login";
            URL_AB_SERVER = "http://mab.univ20.example";
            HTTPPORT = 7855;

        } else if (TargetType == ConfigConstant.ClientType_zju) {
            URL_APP_STORE = "http://m1.univ21.example:8080";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://i.univ21.example";
            URL_PUB_SERVER = "http://i.univ21.example";
            URL_MIDS_SERVER = "http://mids.univ21.example";
            URL_UCP_SERVER = "http://mucp.univ21.example";
            URL_IM_XMPP_IP = "mim.univ21.example";
            URL_IM_SERVER = "http://mim.univ21.example";
            URL_IDS_LOGIN = "https://am.univ21.example:8443/amserver/UI/Login";
            URL_AB_SERVER = "http://mucp.univ21.example";
            HTTPPORT = 7856;

        } else if (TargetType == ConfigConstant.ClientType_fvti) {
            URL_APP_STORE = "http://m.univ22.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ22.example";
            URL_PUB_SERVER = "http://mnews.univ22.example";
            URL_MIDS_SERVER = "http://mids.univ22.example";
            URL_UCP_SERVER = "http://mucp.univ22.example";
            URL_IM_XMPP_IP = "mim.univ22.example";
            URL_IM_SERVER = "http://mim.univ22.example";
            URL_IDS_LOGIN = "http://mids.univ22.example/cas/login";
            URL_AB_SERVER = "http://mab.univ22.example";
            HTTPPORT = 7857;

        } else if (TargetType == ConfigConstant.ClientType_njppcc) {
            URL_APP_STORE = "http://www.univ23.example:1680";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://www.univ23.example";
            URL_PUB_SERVER = "http://www.univ23.example";
            URL_MIDS_SERVER = "http://www.univ23.example";
            URL_UCP_SERVER = "http://www.univ23.example:1580";
            URL_IM_XMPP_IP = "www.univ23.example";
            URL_IM_SERVER = "http://www.univ23.example:1580";
            URL_IDS_LOGIN = "http://www.univ23.example:1580/cas/login";
            URL_AB_SERVER = "http://www.univ23.example";
            HTTPPORT = 7858;

        }else if (TargetType == ConfigConstant.ClientType_ahbvc) {
            URL_APP_STORE = "http://m.univ24.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ24.example";
            URL_PUB_SERVER = "http://mnews.univ24.example";
            URL_MIDS_SERVER = "http://mucp.univ24.example";
            URL_UCP_SERVER = "http://mucp.univ24.example";
            URL_IM_XMPP_IP = "mim.univ24.example";
            URL_IM_SERVER = "http://mim.univ24.example";
            // The login page is on a different domain from every other base for this target.
            URL_IDS_LOGIN = "http://portal.univ24b.example:8080/sso/login";
            URL_AB_SERVER = "http://mucp.univ24.example";
            HTTPPORT = 7859;
        }else if (TargetType == ConfigConstant.ClientType_simc) {
            URL_APP_STORE = "http://203.0.113.23:8080";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://203.0.113.23";
            URL_PUB_SERVER = "http://203.0.113.23";
            URL_MIDS_SERVER = "http://203.0.113.23:81";
            URL_UCP_SERVER = "http://203.0.113.23:81";
            URL_IM_XMPP_IP = "203.0.113.23";
            URL_IM_SERVER = "http://203.0.113.23:82";
            URL_IDS_LOGIN = "http://ids1.univ25.example:81/amserver/UI/Login";
            URL_AB_SERVER = "http://203.0.113.23:81";
            HTTPPORT = 7860;
        }else if (TargetType == ConfigConstant.ClientType_jsou) {
            URL_APP_STORE = "http://m.univ26.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://m.univ26.example:8070";
            URL_PUB_SERVER = "http://m.univ26.example:8070";
            URL_MIDS_SERVER = "https://mids.univ26.example";
            URL_UCP_SERVER = "http://mids.univ26.example:8060";
            URL_IM_XMPP_IP = "mids.univ26.example";
            URL_IM_SERVER = "http://mids.univ26.example:8080";
            URL_IDS_LOGIN = "http://ids3.univ26.example/login";
            URL_AB_SERVER = "http://mids.univ26.example:8060";
            HTTPPORT = 7861;
        }else if (TargetType == ConfigConstant.ClientType_lvu) {
            URL_APP_STORE = "http://m.univ27.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ27.example";
            URL_PUB_SERVER = "http://mnews.univ27.example";
            URL_MIDS_SERVER = "http://mids.univ27.example";
            URL_UCP_SERVER = "http://mucp.univ27.example";
            URL_IM_XMPP_IP = "mim.univ27.example";
            URL_IM_SERVER = "http://mim.univ27.example";
            URL_IDS_LOGIN = "http://authserver.univ27.example/cas/login";
            URL_AB_SERVER = "http://mab.univ27.example";
            HTTPPORT = 7862;
        }else if (TargetType == ConfigConstant.ClientType_qzct) {
            URL_APP_STORE = "http://app.univ28.example:8081";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ28.example:8082";
            URL_PUB_SERVER = "http://mnews.univ28.example:8082";
            URL_MIDS_SERVER = "http://ucp.univ28.example:8082";
            URL_UCP_SERVER = "http://ucp.univ28.example:8081";
            URL_IM_XMPP_IP = "mnews.univ28.example";
            URL_IM_SERVER = "http://mnews.univ28.example:8081";
            URL_IDS_LOGIN = "http://cas.univ28.example/cas/login";
            URL_AB_SERVER = "http://ucp.univ28.example:8083";
            HTTPPORT = 7863;
        }else if (TargetType == ConfigConstant.ClientType_wtc) {
            URL_APP_STORE = "http://m.univ29.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ29.example";
            URL_PUB_SERVER = "http://mnews.univ29.example";
            URL_MIDS_SERVER = "http://mids.univ29.example";
            URL_UCP_SERVER = "http://mapp.univ29.example";
            URL_IM_XMPP_IP = "mapp.univ29.example";
            URL_IM_SERVER = "http://mapp.univ29.example";
            URL_IDS_LOGIN = "http://authserver.univ29.example/authserver/login";
            URL_AB_SERVER = "http://mapp.univ29.example";
            HTTPPORT = 7864;
        }else if (TargetType == ConfigConstant.ClientType_zyful) {
            URL_APP_STORE = "http://my.univ30.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;

            URL_MAKE_SERVER = "http://mnews.univ30.example";
            URL_PUB_SERVER = "http://mnews.univ30.example";
            URL_MIDS_SERVER = "http://mids.univ30.example";
            URL_UCP_SERVER = "http://ucp.univ30.example";
            URL_IM_XMPP_IP = "im.univ30.example";
            URL_IM_SERVER = "http://im.univ30.example";
            URL_IDS_LOGIN = "http://cas.univ30.example/cas/login";
            URL_AB_SERVER = "http://mab.univ30.example";
            HTTPPORT = 7865;
        }else if (TargetType == ConfigConstant.ClientType_bidcenter) {
            URL_APP_STORE = "http://203.0.113.10:7080";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://203.0.113.10:7081";
            URL_PUB_SERVER = "http://203.0.113.10:7081";
            URL_MIDS_SERVER = "http://203.0.113.10:7084";
            URL_UCP_SERVER = "http://203.0.113.10:7084";
            URL_IM_XMPP_IP = "203.0.113.10";
            URL_IM_SERVER = "http://203.0.113.10:7087";
            URL_IDS_LOGIN = "http://203.0.113.10:7085/cas/login";
            URL_AB_SERVER = "http://203.0.113.10:7084";
            HTTPPORT = 7866;
        } else if (TargetType == ConfigConstant.ClientType_sudy) {
            URL_APP_STORE = "http://m.vendor.example:1082";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 1085;
            URL_MAKE_SERVER = "http://m.vendor.example:1081";
            URL_PUB_SERVER = "http://m.vendor.example:1081";
            URL_MIDS_SERVER = "http://m.vendor.example:1080";
            URL_UCP_SERVER = "http://m.vendor.example:1080";
            URL_IM_XMPP_IP = "m.vendor.example";
            URL_IM_SERVER = "http://m.vendor.example:1084";
            URL_IDS_LOGIN = "http://ids.vendor-cn.example:1190/cas/login";
            URL_AB_SERVER = "http://m.vendor.example:1080";
            HTTPPORT = 7867;
        } else if (TargetType == ConfigConstant.ClientType_byau) {
            URL_APP_STORE = "http://apps.univ31.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://news.univ31.example";
            URL_PUB_SERVER = "http://news.univ31.example";
            URL_MIDS_SERVER = "http://mids.univ31.example";
            URL_UCP_SERVER = "http://ucp.univ31.example";
            URL_IM_XMPP_IP = "203.0.113.24";
            URL_IM_SERVER = "http://im.univ31.example";
            URL_IDS_LOGIN = "http://ids.univ31.example/cas/login";
            URL_AB_SERVER = "http://mab.univ31.example";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_jluzh) {
            // Every base for this target uses https. URL_MIDS_SERVER_SSL is not set, so the login
            // URLs are built from the https MIDS base directly.
            URL_APP_STORE = "https://my.univ32.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "https://zx.univ32.example";
            URL_PUB_SERVER = "https://zx.univ32.example";
            URL_MIDS_SERVER = "https://mucp.univ32.example";
            URL_UCP_SERVER = "https://mucp.univ32.example";
            URL_IM_XMPP_IP = "im.univ32.example";
            URL_IM_SERVER = "https://im.univ32.example";
            URL_IDS_LOGIN = "https://authserver.univ32.example/cas/login";
            URL_AB_SERVER = "https://im.univ32.example";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_bjut) {
            URL_APP_STORE = "http://172.16.16.51";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://news.univ31.example";
            URL_PUB_SERVER = "http://news.univ31.example";
            URL_MIDS_SERVER = "http://172.16.16.55";
            URL_UCP_SERVER = "http://172.16.16.55";
            URL_IM_XMPP_IP = "im.univ31.example";
            URL_IM_SERVER = "http://im.univ31.example";
            URL_IDS_LOGIN = "http://172.16.16.223/cas/login";
            URL_AB_SERVER = "http://mab.univ31.example";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_hhu) {
            URL_APP_STORE = "http://myapp.univ33.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mnews.univ33.example";
            URL_PUB_SERVER = "http://mnews.univ33.example";
            URL_MIDS_SERVER = "http://mids.univ33.example";
            URL_UCP_SERVER = "http://mids.univ33.example";
            URL_IM_XMPP_IP = "mids.univ33.example";
            URL_IM_SERVER = "http://mids.univ33.example";
            URL_IDS_LOGIN = "http://ids.univ33.example/amserver/UI/Login";
            URL_AB_SERVER = "http://mids.univ33.example";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_nchs) {
            URL_APP_STORE = "http://my.univ34.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mnews.univ34.example";
            URL_PUB_SERVER = "http://mnews.univ34.example";
            URL_MIDS_SERVER = "https://mids.univ34.example";
            URL_UCP_SERVER = "http://mucp.univ34.example";
            URL_IM_XMPP_IP = "mim.univ34.example";
            URL_IM_SERVER = "http://mim.univ34.example";
            URL_IDS_LOGIN = "https://cas.univ34.example/lyuapServer/login";
            URL_AB_SERVER = "http://mpb.univ34.example";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_qjxy) {
            URL_APP_STORE = "http://203.0.113.25:23584";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://203.0.113.26:23584";
            URL_PUB_SERVER = "http://203.0.113.26:23584";
            URL_MIDS_SERVER = "http://203.0.113.26:8081";
            URL_UCP_SERVER = "http://203.0.113.26:8081";
            URL_IM_XMPP_IP = "203.0.113.26";
            URL_IM_SERVER = "http://203.0.113.26:8081";
            URL_IDS_LOGIN = "http://203.0.113.26:8081/_customize/passLogin";
            URL_AB_SERVER = "http://203.0.113.26:8081";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_just) {
            URL_APP_STORE = "http://my.univ35.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://notice.univ35.example";
            URL_PUB_SERVER = "http://notice.univ35.example";
            URL_MIDS_SERVER = "http://appids.univ35.example";
            URL_UCP_SERVER = "http://mids.univ35.example";
            URL_IM_XMPP_IP = "im.univ35.example";
            URL_IM_SERVER = "http://im.univ35.example";
            URL_IDS_LOGIN = "http://ids2.univ35.example/cas/login";
            URL_AB_SERVER = "http://mab.univ35.example";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_newsSudy) {
            URL_APP_STORE = "http://203.0.113.10:18505";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 18504;
            URL_MAKE_SERVER = "http://203.0.113.26:23584";
            URL_PUB_SERVER = "http://203.0.113.26:23584";
            URL_MIDS_SERVER = "http://203.0.113.10:18502";
            URL_UCP_SERVER = "http://203.0.113.10:18502";
            URL_IM_XMPP_IP = "203.0.113.10";
            URL_IM_SERVER = "http://203.0.113.10:18503";
            URL_IDS_LOGIN = "http://203.0.113.10:18500/cas/login";
            URL_AB_SERVER = "http://203.0.113.10:18500";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_zjut) {
            URL_APP_STORE = "http://mypc.univ36.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mnews.univ36.example";
            URL_PUB_SERVER = "http://mnews.univ36.example";
            URL_MIDS_SERVER = "http://172.16.16.67";
            URL_UCP_SERVER = "http://172.16.16.67";
            URL_IM_XMPP_IP = "172.16.16.65";
            URL_IM_SERVER = "http://172.16.16.65:8080";
            URL_IDS_LOGIN = "http://172.16.16.102/zfca/login";
            URL_AB_SERVER = "http://172.16.16.67";
            HTTPPORT = 7868;
        } else if (TargetType == ConfigConstant.ClientType_ldxy) {
            URL_APP_STORE = "https://my.univ37.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "https://mnews.univ37.example";
            URL_PUB_SERVER = "https://mnews.univ37.example";
            URL_MIDS_SERVER = "https://mids.univ37.example";
            URL_UCP_SERVER = "https://ucp.univ37.example";
            URL_IM_XMPP_IP = "im.univ37.example";
            URL_IM_SERVER = "https://im.univ37.example";
            URL_IDS_LOGIN = "https://cas.univ37.example/cas/login";
            URL_AB_SERVER = "https://mab.univ37.example";
            HTTPPORT = 7868;
        }

        // Runs after the branch chain so that the derived URLs use the bases just set. If
        // TargetType matched no branch, the bases stay null and string concatenation produces
        // values such as "null/_ids_mobile/loginedUser15".
        reset();
    }

    /**
     * 地址的主机是否为servers（以"|"分隔的地址）中某个地址的主机
     */
    public static boolean isHostOf(String url, String servers) {
        String host = Uri.parse(url).getHost();
        // servers must be non-null. The "|" is escaped because split takes a regular expression,
        // where an unescaped | would split between every character.
        for (String server : servers.split("\\|")) {
            if (host != null && host.equalsIgnoreCase(Uri.parse(server.trim()).getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 切换服务器的初始化
     */
    public static void init() {
        // The persisted "host" value acts as the switch: when it is missing or empty, nothing
        // changes and the static-block addresses stay in force.
        Context ctx = SeuMobileUtil.getContext();
        String tempHost = PreferenceUtil.getInstance(ctx).queryPersistSysString("host");
        if (tempHost != null && tempHost.length() != 0) {
            URL_MAKE_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("host");
            URL_MIDS_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("mi_host");
            URL_IM_XMPP_IP = PreferenceUtil.getInstance(ctx).queryPersistSysString("im_host");
            // "im_host" must be stored as host:port and must not be null. "mim.example:5222" gives
            // port 5222 and host "mim.example". A value without a colon throws
            // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException,
            // after the make and MIDS bases have already been replaced.
            String[] array = URL_IM_XMPP_IP.split(":");
            // The port is parsed before the IP field is narrowed to array[0], because until the
            // next line URL_IM_XMPP_IP still holds the combined host:port string.
            URL_IM_XMPP_PORT = Integer.parseInt(array[1]);
            URL_IM_XMPP_IP = array[0];
            URL_IM_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("im_server");

            URL_IDS_LOGIN = PreferenceUtil.getInstance(ctx).queryPersistSysString("loginUrlPrefix");
            // Stored under "mi_sll". A null or empty value makes reset() build the login URLs from
            // URL_MIDS_SERVER.
            URL_MIDS_SERVER_SSL = PreferenceUtil.getInstance(ctx).queryPersistSysString("mi_sll");
            URL_APP_STORE = PreferenceUtil.getInstance(ctx).queryPersistSysString("app_url");
            URL_UCP_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("ucp_url");
            URL_PUB_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("publishServerUrl");
            String ucp_server = PreferenceUtil.getInstance(ctx).queryPersistSysString("ucp_server_url");
            // The contact base is replaced only when "ucp_server_url" is non-empty. Otherwise it
            // keeps the value from the static block, even though the other bases have changed.
            if (ucp_server != null && ucp_server.length() > 0) {
                URL_AB_SERVER = ucp_server;
            }
            // Empty "ucp_url" falls back to the MIDS base, and the next check sends empty
            // "publishServerUrl" to the make base. Both checks call equals on the stored value, so
            // a null value would throw NullPointerException here.
            if (URL_UCP_SERVER.equals("")) {
                URL_UCP_SERVER = URL_MIDS_SERVER;
            }
            if (URL_PUB_SERVER.equals("")) {
                URL_PUB_SERVER = URL_MAKE_SERVER;
            }
            // Rebuilds every derived URL from the new bases. URL_APP_INITCONFIG and fields this
            // method does not set, such as HTTPPORT, keep their earlier values.
            reset();
        }
    }

    /**
     * Recomputes every derived endpoint field from the current base addresses and TargetType, then
     * refreshes URL_CODE. It is called once at class load and again by init(), so it must run
     * after all bases are final. Calling it with null bases still succeeds but produces "null..."
     * strings.
     */
    private static void reset() {
        if (TargetType == ConfigConstant.ClientType_sjtu) {
            MI_Login_URL = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? (URL_MIDS_SERVER_SSL + "/_ids_mobile/login16") : (URL_MIDS_SERVER + "/_ids_mobile/login16");
            Serial_Login = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? (URL_MIDS_SERVER_SSL + "/_ids_mobile/serialNoLogin16") : (URL_MIDS_SERVER + "/_ids_mobile/serialNoLogin16");
        } else {
            MI_Login_URL = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? (URL_MIDS_SERVER_SSL + "/_ids_mobile/login18_9") : (URL_MIDS_SERVER + "/_ids_mobile/login18_9");

            MI_LOGIN_URL_WEB = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? (URL_MIDS_SERVER_SSL + "/_ids_mobile/webLogin20_2") : (URL_MIDS_SERVER + "/_ids_mobile/webLogin20_2");

            Serial_Login = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? (URL_MIDS_SERVER_SSL + "/_ids_mobile/serialNoLogin18_9") : (URL_MIDS_SERVER + "/_ids_mobile/serialNoLogin18_9");
        }
        // Device and logged-in-user endpoints use the plain MIDS base even when an SSL base is
        // set, unlike the three login fields above.
        SERIAL_VITIATEDEVICE = URL_MIDS_SERVER + "/_ids_mobile/vitiateDeviceSelf19_4";
        Get_Logined_User_URL = URL_MIDS_SERVER + "/_ids_mobile/loginedUser15";

        // Built on URL_AB_SERVER, so for targets where that base differs from MIDS (seu, xhui,
        // jxtnflsteacher and others), user search and update go to the contact server.
        RemoteContactSearch = URL_AB_SERVER + "/_ids_mobile/searchUser18";
        Update_User_Phone_URL = URL_AB_SERVER + "/_ids_mobile/updateUser14";
        Update_User_Photo_URL = URL_AB_SERVER + "/_ids_mobile/updateHeadPhoto";
        Get_Dept_User_URL = URL_AB_SERVER + "/_ids_mobile/findOrgUser19";

        // Article reading uses URL_PUB_SERVER, while the favorite, comment-on-app and feedback
        // calls below use URL_APP_STORE. A new endpoint must pick the base whose server hosts its
        // path.
        Default_HomePageArticle_URL = URL_PUB_SERVER + "/mobile/getIndexArticle15_1.mo";
        QUERY_APP_UPDATE_TEST_URL = URL_APP_STORE + "/mobile/updateUserAppList_21.mo";
        Add_MyFavorite_URL = URL_APP_STORE + "/mobile/addMyFavorite.mo";
        Get_MyFavorite_URL = URL_APP_STORE + "/mobile/listMyFavorites.mo";
        Delete_MyFavorite_URL = URL_APP_STORE + "/mobile/cancelFavorite.mo";
        MyFavorite_Detail_Url = URL_PUB_SERVER + "/mobile/getArticleVisitCount18.mo";
        Site_URL = URL_PUB_SERVER + "/mobile/loadMobileSites.mo";
        Article_Site_URL = URL_PUB_SERVER + "/mobile/getPermitMobileSites.mo";
        ColumnByParentId_URL = URL_PUB_SERVER + "/mobile/loadMobileColumns.mo";
        ArticlesByColumnId_URL = URL_PUB_SERVER + "/mobile/getArticleList17.mo";
        CommentsByArticleId_URL = URL_PUB_SERVER + "/mobile/listArticleComment.mo";
        AppsCommentsByAppId_URL = URL_APP_STORE + "/mobile/getAppComments.mo";
        CreateCommentByArticleId_URL = URL_PUB_SERVER + "/mobile/createArticleComment.mo";
        CreateCommentNoUserByArticleId_URL = URL_PUB_SERVER + "/mobile/createArticleCommentNoUser.mo";
        CreateFeedBack_URL = URL_APP_STORE + "/mobile/createFeedBack.mo";
        // For the fvti target the article edit endpoints use the 22_3 path variants. Every other
        // target gets the unsuffixed .mo paths on URL_MAKE_SERVER.
        if (TargetType == ConfigConstant.ClientType_fvti) {
            GetArticleById_URL = URL_MAKE_SERVER + "/mobile/getArticleContentForEdit22_3.mo";
        } else {
            GetArticleById_URL = URL_MAKE_SERVER + "/mobile/getArticleContentForEdit.mo";
        }

        GetNavigationRss_URL = URL_APP_STORE + "/mobile/listUserNavigation15.mo";
        GetSysNavigationRss_URL = URL_APP_STORE + "/mobile/listAnonNavigation15.mo";
        AddNavigationRss_URL = URL_APP_STORE + "/mobile/addUserNavigation15.mo";
        DeleteNavigationRss_URL = URL_APP_STORE + "/mobile/delUserNavigation15.mo";
        GetSubFoldersAndArticlessByFolderId_URL = URL_PUB_SERVER + "/mobile/listFolderAndArticles15.mo";

        // Same fvti test as above, applied to create, update and delete. Adding another target
        // that needs the 22_3 paths means changing all three checks, including the one for
        // UpdateArticleState_URL.
        if (TargetType == ConfigConstant.ClientType_fvti) {
            CreateArticle_URL = URL_MAKE_SERVER + "/mobile/createArticle22_3.mo";
            UpdateArticle_URL = URL_MAKE_SERVER + "/mobile/saveEditArticle22_3.mo";
            DeleteArticle_URL = URL_MAKE_SERVER + "/mobile/deleteArticle22_3.mo";
        } else {
            CreateArticle_URL = URL_MAKE_SERVER + "/mobile/createArticle.mo";
            UpdateArticle_URL = URL_MAKE_SERVER + "/mobile/saveEditArticle.mo";
            DeleteArticle_URL = URL_MAKE_SERVER + "/mobile/deleteArticle.mo";
        }

        // Friend and group management goes to URL_AB_SERVER under /_ids_mobile, which has no .mo
        // suffix, unlike the store and publish paths.
        AddGroup_URL = URL_AB_SERVER + "/_ids_mobile/createFriendGroup";
        DeleteGroups_URL = URL_AB_SERVER + "/_ids_mobile/deleteFriendGroups";
        DeleteFriend_URL = URL_AB_SERVER + "/_ids_mobile/deleteFriend";
        MoveFriend_URL = URL_AB_SERVER + "/_ids_mobile/moveFriend";
        if (TargetType == ConfigConstant.ClientType_fvti) {
            UpdateArticleState_URL = URL_MAKE_SERVER + "/mobile/finalizeOrPublishArticle22_3.mo";
        } else {
            UpdateArticleState_URL = URL_MAKE_SERVER + "/mobile/finalizeOrPublishArticle.mo";
        }

        // Each store query has a named twin with an "Anonymous" path. The two differ only in path,
        // and both share URL_APP_STORE.
        Query_Apps_URL = URL_APP_STORE + "/mobile/getAppRankList.mo";
        Query_Apps_Like_URL = URL_APP_STORE + "/mobile/queryApp.mo";
        Query_Index_App_URL = URL_APP_STORE + "/mobile/queryIndexApps.mo";
        Query_Category_ReApp_URL = URL_APP_STORE + "/mobile/queryCategoryApps.mo";
        Query_Apps_Anony_URL = URL_APP_STORE + "/mobile/getAppRankListAnonymous.mo";
        Query_Apps_Like_Anony_URL = URL_APP_STORE + "/mobile/queryAppAnonymous.mo";
        Query_Index_App_Anony_URL = URL_APP_STORE + "/mobile/queryIndexAppsAnonymous.mo";
        Query_Category_ReApp_Anony_URL = URL_APP_STORE + "/mobile/queryCategoryAppsAnonymous.mo";

        Query_App_Category_URL = URL_APP_STORE + "/mobile/getAppCategorys.mo";
        Query_AppDetails_URL = URL_APP_STORE + "/mobile/viewAppDetail.mo";
        Install_App_URL = URL_APP_STORE + "/mobile/installApp19_4.mo";
        CheckForUpdate_App_URL = URL_APP_STORE + "/mobile/checkUpdate20.mo";
        Secret_CheckForUpdate_App_URL = URL_APP_STORE + "/mobile/checkUpdate.mo";
        CommentAndRank_App_URL = URL_APP_STORE + "/mobile/rankAndCommentApp.mo";
        // Same string as QueryRecAndUserSub_URL below, so both fields name one endpoint. In
        // URL_CODE the later put of that string decides its code.
        Query_Column_Rss_URL = URL_APP_STORE + "/mobile/queryRecSubAndUserSub15.mo";
        Sort_Navigation_Rss_URL = URL_APP_STORE + "/mobile/updateNavigateSort15.mo";
        Get_App_Component_URL = URL_APP_STORE + "/mobile/getAppComponent15.mo";
        Query_Friend_List_URL = URL_AB_SERVER + "/_ids_mobile/findFriendList15";
        Update_Friend_By_Id_URL = URL_AB_SERVER + "/_ids_mobile/updateFriend";
        Check_Friend_By_Id_URL = URL_AB_SERVER + "/_ids_mobile/checkFriend";
        Get_App_Valid_Code = URL_APP_STORE + "/mobile/getAppValidCode20.mo";
        Save_Vistit_Statistic_URL = URL_APP_STORE + "/mobile/saveVisitStatistic.mo";
        Save_User_Mobile_URL = URL_APP_STORE + "/mobile/saveUserMobile.mo";
        // Same string as CancelUserSub_URL below.
        Cancel_UserSubscription_ByColumn = URL_APP_STORE + "/mobile/cancelUserSubscriptionByColumn15.mo";

        Update_Group_Name_URL = URL_AB_SERVER + "/_ids_mobile/updateFriendGroup";
        Move_Friend_From_Blacklist = URL_AB_SERVER + "/_ids_mobile/moveFriendFromBlacklist";
        AdjustFriendGroup_URL = URL_AB_SERVER + "/_ids_mobile/adjustFriendGroup";
        Get_Default_App_URL = URL_APP_STORE + "/mobile/getDefaultInstallApps19_4.mo";
        Get_Default_App_Anony_URL = URL_APP_STORE + "/mobile/getDefaultInstallAppsAnonymous21_1.mo";
        UpdateSysRssColumns_URL = URL_APP_STORE + "/mobile/synSysSubToUserSub15.mo";
        QueryRecAndUserSub_URL = URL_APP_STORE + "/mobile/queryRecSubAndUserSub15.mo";
        CancelUserSub_URL = URL_APP_STORE + "/mobile/cancelUserSubscriptionByColumn15.mo";
        AddUserSub_URL = URL_APP_STORE + "/mobile/addUserSubscription15.mo";

        // Favorites and single-user fetch use URL_AB_SERVER, while role, recent-contact,
        // organisation, channel and group-send use URL_UCP_SERVER.
        FavoriteContacts_URL = URL_AB_SERVER + "/_ids_mobile/favoriteContactsServlet15";
        RoleDepartment_URL = URL_UCP_SERVER + "/_ids_mobile/roleDepartmentServlet";
        RecentContacts_URL = URL_UCP_SERVER + "/_ids_mobile/recentContactsServlet";
        FetchOrg17_5_Url = URL_UCP_SERVER + "/_ids_mobile/fetchOrgServlet17_5";
        FetchUser17_5_Url = URL_AB_SERVER + "/_ids_mobile/fetchUserServlet17_5";
        FetchPerChannel_URL = URL_UCP_SERVER + "/_ids_mobile/perChannelServlet";
        // GroupSend_URL adds the 21_4 suffix, while QueryGroupMessage_URL uses the same servlet
        // without it.
        GroupSend_URL = URL_UCP_SERVER + "/_ids_mobile/groupSendServlet21_4";
        QueryGroupMessage_URL = URL_UCP_SERVER + "/_ids_mobile/groupSendServlet";
        QueryOrgUser_URL = URL_AB_SERVER + "/_ids_mobile/queryUserServlet";
        UpdateUserAttribute_URL = URL_AB_SERVER + "/_ids_mobile/updateUserAttribute15";
        FindUserAttributeAuth_URL = URL_AB_SERVER + "/_ids_mobile/findUserAttributeAuth15";
        FindUserAttribute_URL = URL_AB_SERVER + "/_ids_mobile/findUserAttribute14";
        ShowUserAttribute_URL = URL_AB_SERVER + "/_ids_mobile/getUserPublicAttribute15";
        // A /_web/ids servlet path on the contact base, not an _ids_mobile path.
        // EditShtvuUserAttribute_URL further down follows the same pattern.
        FindShtvuUserAttribute_URL = URL_AB_SERVER + "/_web/ids/PersonalDetailsServlet";
        AddUserRemark_URL = URL_AB_SERVER + "/_ids_mobile/addUserRemark";
        SaveErrorLog_URL = URL_APP_STORE + "/mobile/saveErrorLog.mo";
        CheckBlack_URL = URL_AB_SERVER + "/_ids_mobile/checkBlackList";
        AddUserSelfDefinAttribute_URL = URL_AB_SERVER + "/_ids_mobile/addUserAttributeAuth15";
        DeleteSelfDefinAttributeType_URL = URL_AB_SERVER + "/_ids_mobile/delUserAttributeAuth15";
        DeleteUserSelfDefinAttribute_URL = URL_AB_SERVER + "/_ids_mobile/delUserAttribute15";
        // Device listing and removal use URL_MIDS_SERVER, like SERIAL_VITIATEDEVICE, but with
        // different servlet names and suffixes.
        QueryUserDevice_URL = URL_MIDS_SERVER + "/_ids_mobile/findAllDeviceInfo19_4";
        DeleteUserDevice_URL = URL_MIDS_SERVER + "/_ids_mobile/vitiateDevice18_9";
        ShowNormalHeader_Url = URL_AB_SERVER + "/_ids_mobile/showNormalHeader15";
        ShowHeaderIcon_Url = URL_AB_SERVER + "/_ids_mobile/showHeaderIcon15";
        Open_App_Method_Url = URL_APP_STORE + "/mobile/openApp20.mo";
        Submit_Error_Log_Url = URL_APP_STORE + "/mobile/saveMobileErrorLog.mo";
        Submit_Error_Log_Anony_Url = URL_APP_STORE + "/mobile/saveErrorLogByAnonymous.mo";
        Get_Error_Log_ValidCode_Url = URL_APP_STORE + "/mobile/errorLogValidCode.mo";
        Query_New_Apps = URL_APP_STORE + "/mobile/getPublishedNewAppVersions.mo";
        Query_SubColumn_Article = URL_PUB_SERVER + "/mobile/getSubColumnArticleList19.mo";
        // Fixed absolute addresses, set the same way for every TargetType and unaffected by
        // init(). Their URL_CODE entries therefore carry identical keys on each rerun.
        Get_Wifi_Recharge = "http://mapp.univ10.example/campuswifi/service/recharge";
        Get_Wifi_Acct = "http://mapp.univ10.example/campuswifi/service/acct";
        Get_Wifi_Bill = "http://mapp.univ10.example/campuswifi/service/bill";
        Wifi_Login = "http://p.univ10.example/portal_io/app/login";
        Wifi_Logout = "http://p.univ10.example/portal_io/app/logout";
        Wifi_State = "http://p.univ10.example/portal_io/app/getinfo";
        // Unlike the other Wi-Fi fields, this one follows URL_APP_STORE.
        WIFI_SIGNATURE = URL_APP_STORE + "/mobile/getWifiValidCode.mo";

        // Message and session endpoints on the IM HTTP server. They do not use URL_IM_XMPP_IP or
        // URL_IM_XMPP_PORT.
        QUERY_MSG_LIST_URL = URL_IM_SERVER + "/im/queryMyMessages";
        QUERY_SESSION_LIST_URL = URL_IM_SERVER + "/im/queryMySessionMessages";
        DELETE_MSG_URL = URL_IM_SERVER + "/im/deleteMyMessage";
        DELETE_SESSION_URL = URL_IM_SERVER + "/im/deleteMyMsgSession";
        SET_SESSION_READ_URL = URL_IM_SERVER + "/im/setMyMsgAllRead";
        MSG_FILE_UPLOAD_URL = URL_IM_SERVER + "/im/resUpload";
        MSG_CHECK_FILE_URL = URL_IM_SERVER + "/im/resIsExists";
        MSG_FILE_SECOND_UPLOAD_URL = URL_IM_SERVER + "/im/resQuickUpload";
        GET_RESOURCE_URL = URL_IM_SERVER + "/im/getResource";
        GET_RESOURCE_THUMB_URL = URL_IM_SERVER + "/im/getResourceThumb";
        GET_MESSAGE_BOX_URL = URL_IM_SERVER + "/im/getMessageBox";
        QUERY_DOCUMENT_LIST_URL = URL_IM_SERVER + "/im/queryMyDocs";
        
        // Group notices and group files sit under /im/group on the same IM base as personal
        // messages.
        GROUP_CREATE_NOTICE_URL = URL_IM_SERVER + "/im/group/createNotice";
        GROUP_QUERY_NOTICE_LIST_URL = URL_IM_SERVER + "/im/group/getNotices";
        GROUP_QUERY_NOTICE_DETAIL_URL = URL_IM_SERVER + "/im/group/getNoticeDetail";
        GROUP_DELETE_NOTICE_URL = URL_IM_SERVER + "/im/group/deleteNotice";
        GROUP_QUERY_NOTICE_READER_STATUS_URL = URL_IM_SERVER + "/im/group/getNoticeReaderStatus";
        GROUP_WARN_UNREADERS_URL = URL_IM_SERVER + "/im/group/sendUnReaderNotice";
        GROUP_QUERY_FILE_LIST_URL = URL_IM_SERVER + "/im/group/queryFiles";
        
        // Album endpoints. The edit field maps to the "updateAlbum" path.
        GROUP_CREATE_ALBUM_URL = URL_IM_SERVER + "/im/group/createAlbum";
        GROUP_QUERY_ALBUM_URL = URL_IM_SERVER + "/im/group/queryAlbum";
        GROUP_DELETE_ALBUM_URL = URL_IM_SERVER + "/im/group/deleteAlbum";
        GROUP_EDIT_ALBUM_URL = URL_IM_SERVER + "/im/group/updateAlbum";
        GROUP_CREATE_ALBUM_PHOTO_URL = URL_IM_SERVER + "/im/group/createAlbumPhoto";
        GROUP_QUERY_ALBUM_PHOTO_URL = URL_IM_SERVER + "/im/group/queryAlbumPhotos";
        GROUP_DELETE_ALBUM_PHOTO_URL = URL_IM_SERVER + "/im/group/deleteAlbumPhoto";
        
        GROUP_QUERY_LIST_URL = URL_IM_SERVER + "/im/group/queryMyGroups";
        GROUP_UPDATE_ICON_URL = URL_IM_SERVER + "/im/group/updateIcon";
        GROUP_QUERY_MEMBER_URL = URL_IM_SERVER + "/im/group/queryMembers";
        GROUP_SET_ADMINISTRATOR_URL = URL_IM_SERVER + "/im/group/setAdministrator";
        GROUP_UPDATE_MSG_CONFIG = URL_IM_SERVER + "/im/group/updateUserConfig";
        GROUP_GET_MSG_CONFIG = URL_IM_SERVER + "/im/group/getUserConfig";
        
        // A static page under /_web/mobile on the store base, not a .mo call.
        PERSON_QRCODE_CONTENT = URL_APP_STORE +"/_web/mobile/openApp.html";
        GROUP_QUERY_NEW_MARK = URL_IM_SERVER + "/im/group/hasNewMark";
        
        SET_USER_DISTURB_CONFIG = URL_IM_SERVER + "/im/setUserDisturbConfig";
        GET_USER_DISTURB_CONFIG = URL_IM_SERVER + "/im/getUserDisturbConfig";
        
        // These four message-setting paths carry the 21_1 suffix. The two disturb-config paths
        // above have none.
        GET_MSG_CONFIG = URL_IM_SERVER + "/im/getMsgConfig21_1";
        SET_ONLY_RECEIVE_FRIEND_MSG_URL = URL_IM_SERVER + "/im/setOnlyReceiveFriendMsg21_1";
        SET_IS_RECEIVE_PUSH_MSG_URL = URL_IM_SERVER + "/im/setIsReceivePushMsg21_1";
        SET_PUSH_IS_VOICE_ALERT_URL = URL_IM_SERVER + "/im/setPushIsVoiceAlert21_1";
        
        GET_EMAIL_WARN_URL = URL_APP_STORE + "/mobile/getEmailWarn21_1.mo";
        SAVE_EMAIL_WARN_URL = URL_APP_STORE + "/mobile/saveEmailWarn.mo";
        
        // User-info lookup goes to URL_AB_SERVER, while help, about-us and share go to
        // URL_APP_STORE.
        LOAD_USER_URL = URL_AB_SERVER + "/_ids_mobile/findUserInfo";
        APP_HELP_URL = URL_APP_STORE + "/mobile/getHelpUrlForApk.mo";
        
        MSG_CHECK_FILE_LIMIT_URL = URL_IM_SERVER + "/im/checkLimitAndSpace";
        MONITOR_MESSAGE_LINK_URL = URL_IM_SERVER + "/im/monitor/messageLink";

        APP_ABOUT_US_URL = URL_APP_STORE + "/mobile/getAboutUsUrlForApk.mo";
        APP_SHARE_URL = URL_APP_STORE + "/mobile/getShareAppUrlForApk.mo";
        
        PUSH_FEEDBACK_URL = URL_IM_SERVER + "/im/feedbackMsg";
        MAIN_ACTIVITY_URL = URL_APP_STORE + "/mobile/getActivityUrlForApk.mo";
        MAIN_SHOP_URL = URL_APP_STORE + "/mobile/getMallUrlForApk.mo";
        
        // Built on URL_UCP_SERVER. For targets where init() leaves "ucp_url" empty, this follows
        // the MIDS base.
        REG_APNSKEY_URL = URL_UCP_SERVER + "/_ids_mobile/regApnsKey21";
        SEARCH_ARTICLE_URL = URL_APP_STORE + "/mobile/searchArticle.mo";
        // Built on the plain MIDS base, not the SSL one.
        ACCREDIT_APP_URL = URL_MIDS_SERVER + "/_ids_mobile/authLogin23_6";

        EditShtvuUserAttribute_URL = URL_AB_SERVER + "/_web/ids/InformationEditServlet";
        // The path and query string are fixed text appended to URL_UCP_SERVER, and only the base
        // changes with target or init().
        FindBackPwd_URL = URL_UCP_SERVER + "/_web/out/passwordLostAndFound.jsp?_p=YXM9MTAwMDAwMCZwPTEmbT1OJg__";
        // A fixed absolute address that does not follow URL_AB_SERVER or any other base.
        Shtvu_AdressList_URL = "http://lapp.univ19.example/_web/_lightapp/addresslist/mobile/index.html";
        Suda_Recommend_Rank_URL = URL_APP_STORE +"/mobile/queryRecommendAndHotApps.mo";
        Component_App_URL = URL_APP_STORE +"/mobile/queryHasComponentsAppList.mo";
        Component_App_AnonymousApp_URL = URL_APP_STORE +"/mobile/queryHasComponentsAnonymousAppList.mo";
        // The password and phone-binding endpoints are built on URL_MIDS_SERVER for every
        // TargetType, not only the one their names mention.
        Suda_Forget_Psw_URL = URL_MIDS_SERVER +"/_ids_mobile/forgotPasswordServlet" ;
        Suda_Change_Psw_URL = URL_MIDS_SERVER +"/_ids_mobile/updatePasswordServlet";
        Suda_Send_ValidateCode_User_URL = URL_MIDS_SERVER + "/_ids_mobile/sendSmsServlet";
        Suda_Send_ValidateCode_URL = URL_MIDS_SERVER + "/_ids_mobile/sendSmsServlet1";
        Suda_BindOrCancel_User_Phone_URL = URL_MIDS_SERVER +"/_ids_mobile/cancelorBindPhoneServlet";
        // Fixed absolute address, independent of every base field.
        Zyful_Forget_Password_Url = "http://ids.univ30.example/_web/_apps/ids/api/univ30/newPage.rst";
        Suda_Find_Phone_Bind_State = URL_MIDS_SERVER + "/_ids_mobile/findPhoneBindState";
        // The three points endpoints are fixed absolute addresses on one host and do not follow
        // URL_APP_STORE.
        Suda_Get_Integral = "http://mapp.univ09.example/_web/_customizes/points/api/getUserPoints.rst";
        Suda_Sign_In = "http://mapp.univ09.example/_web/_customizes/points/api/insertPointsRecord.rst";
        Suda_Sign_In_State = "http://mapp.univ09.example/_web/_customizes/points/api/getUserPointsState.rst";
        
        Zyful_Server_Term_Url = URL_APP_STORE +"/mobile/getServerTermURLForApk.mo";

        // Runs last, because it reads every field assigned above. Called earlier, it would record
        // stale or null URLs.
        initUrlCode();
    }

    /**
     * Fills URL_CODE with each derived URL as key and a three-digit code as value. The map is
     * never cleared, so after init() the codes for the previous server's URLs remain next to the
     * new ones. HashMap allows a null key, so a field still null at this point is stored under
     * null.
     */
    private static void initUrlCode() {
        // A fixed "NULL" text key with code "000", separate from any null key that an unassigned
        // field may add below.
        URL_CODE.put("NULL", "000");
        // This key is set only in the static block, so it is the same on every rerun after init().
        URL_CODE.put(URL_APP_INITCONFIG, "001");
        // Login URLs come first. For the sjtu target the next-but-one field, MI_LOGIN_URL_WEB, is
        // null at class load and is stored under the null key.
        URL_CODE.put(MI_Login_URL, "002");
        URL_CODE.put(Serial_Login, "003");
        // If MI_LOGIN_URL_WEB is null and another field is also null, the later put replaces this
        // code for the shared null key.
        URL_CODE.put(MI_LOGIN_URL_WEB, "004");
        URL_CODE.put(SERIAL_VITIATEDEVICE, "005");
        URL_CODE.put(Get_Logined_User_URL, "006");
        URL_CODE.put(RemoteContactSearch, "007");
        URL_CODE.put(Update_User_Phone_URL, "008");
        URL_CODE.put(Update_User_Photo_URL, "009");
        URL_CODE.put(Get_Dept_User_URL, "010");
        URL_CODE.put(Default_HomePageArticle_URL, "011");
        URL_CODE.put(QUERY_APP_UPDATE_TEST_URL, "012");
        URL_CODE.put(Add_MyFavorite_URL, "013");
        URL_CODE.put(Get_MyFavorite_URL, "014");
        URL_CODE.put(Delete_MyFavorite_URL, "015");
        URL_CODE.put(MyFavorite_Detail_Url, "016");
        URL_CODE.put(Site_URL, "017");
        URL_CODE.put(Article_Site_URL, "018");
        URL_CODE.put(ColumnByParentId_URL, "019");
        URL_CODE.put(ArticlesByColumnId_URL, "020");
        URL_CODE.put(CommentsByArticleId_URL, "021");
        URL_CODE.put(AppsCommentsByAppId_URL, "022");
        URL_CODE.put(CreateCommentByArticleId_URL, "023");
        URL_CODE.put(CreateCommentNoUserByArticleId_URL, "024");
        URL_CODE.put(CreateFeedBack_URL, "025");
        URL_CODE.put(GetArticleById_URL, "026");
        URL_CODE.put(GetNavigationRss_URL, "027");
        URL_CODE.put(GetSysNavigationRss_URL, "028");
        URL_CODE.put(AddNavigationRss_URL, "029");
        URL_CODE.put(DeleteNavigationRss_URL, "030");
        URL_CODE.put(GetSubFoldersAndArticlessByFolderId_URL, "031");
        URL_CODE.put(CreateArticle_URL, "032");
        URL_CODE.put(UpdateArticle_URL, "033");
        URL_CODE.put(DeleteArticle_URL, "034");
        URL_CODE.put(AddGroup_URL, "035");
        URL_CODE.put(DeleteGroups_URL, "036");
        URL_CODE.put(DeleteFriend_URL, "037");
        URL_CODE.put(MoveFriend_URL, "038");
        URL_CODE.put(UpdateArticleState_URL, "039");
        URL_CODE.put(Query_Apps_URL, "040");
        URL_CODE.put(Query_Apps_Like_URL, "041");
        URL_CODE.put(Query_Index_App_URL, "042");
        URL_CODE.put(Query_Category_ReApp_URL, "043");
        URL_CODE.put(Query_Apps_Anony_URL, "044");
        URL_CODE.put(Query_Apps_Like_Anony_URL, "045");
        URL_CODE.put(Query_Index_App_Anony_URL, "046");
        URL_CODE.put(Query_Category_ReApp_Anony_URL, "047");
        URL_CODE.put(Query_App_Category_URL, "048");
        URL_CODE.put(Query_AppDetails_URL, "049");
        URL_CODE.put(Install_App_URL, "050");
        URL_CODE.put(CheckForUpdate_App_URL, "051");
        URL_CODE.put(Secret_CheckForUpdate_App_URL, "052");
        URL_CODE.put(CommentAndRank_App_URL, "053");
        // Query_Column_Rss_URL and QueryRecAndUserSub_URL hold the same string, so the "054"
        // stored here is overwritten by "070" a few lines below, and the lookup for that URL
        // returns "070".
        URL_CODE.put(Query_Column_Rss_URL, "054");
        URL_CODE.put(Sort_Navigation_Rss_URL, "055");
        URL_CODE.put(Get_App_Component_URL, "056");
        URL_CODE.put(Query_Friend_List_URL, "057");
        URL_CODE.put(Update_Friend_By_Id_URL, "058");
        URL_CODE.put(Check_Friend_By_Id_URL, "059");
        URL_CODE.put(Get_App_Valid_Code, "060");
        URL_CODE.put(Save_Vistit_Statistic_URL, "061");
        URL_CODE.put(Save_User_Mobile_URL, "062");
        // Cancel_UserSubscription_ByColumn equals CancelUserSub_URL, so this "063" is replaced by
        // "071" below.
        URL_CODE.put(Cancel_UserSubscription_ByColumn, "063");
        URL_CODE.put(Update_Group_Name_URL, "064");
        URL_CODE.put(Move_Friend_From_Blacklist, "065");
        URL_CODE.put(AdjustFriendGroup_URL, "066");
        URL_CODE.put(Get_Default_App_URL, "067");
        URL_CODE.put(Get_Default_App_Anony_URL, "068");
        URL_CODE.put(UpdateSysRssColumns_URL, "069");
        // This put reuses the key written with "054" above and leaves "070" as the final code for
        // that URL.
        URL_CODE.put(QueryRecAndUserSub_URL, "070");
        // This put reuses the key written with "063" above and leaves "071" as the final code.
        URL_CODE.put(CancelUserSub_URL, "071");
        URL_CODE.put(AddUserSub_URL, "072");
        URL_CODE.put(FavoriteContacts_URL, "073");
        URL_CODE.put(RoleDepartment_URL, "074");
        URL_CODE.put(RecentContacts_URL, "075");
        URL_CODE.put(FetchOrg17_5_Url, "076");
        URL_CODE.put(FetchUser17_5_Url, "077");
        URL_CODE.put(FetchPerChannel_URL, "078");
        URL_CODE.put(GroupSend_URL, "079");
        URL_CODE.put(QueryGroupMessage_URL, "080");
        URL_CODE.put(QueryOrgUser_URL, "081");
        URL_CODE.put(UpdateUserAttribute_URL, "082");
        URL_CODE.put(FindUserAttributeAuth_URL, "083");
        URL_CODE.put(FindUserAttribute_URL, "084");
        URL_CODE.put(ShowUserAttribute_URL, "085");
        URL_CODE.put(AddUserRemark_URL, "087");
        URL_CODE.put(SaveErrorLog_URL, "088");
        URL_CODE.put(CheckBlack_URL, "089");
        URL_CODE.put(AddUserSelfDefinAttribute_URL, "090");
        URL_CODE.put(DeleteSelfDefinAttributeType_URL, "091");
        URL_CODE.put(DeleteUserSelfDefinAttribute_URL, "092");
        URL_CODE.put(QueryUserDevice_URL, "093");
        URL_CODE.put(DeleteUserDevice_URL, "094");
        URL_CODE.put(ShowNormalHeader_Url, "095");
        URL_CODE.put(ShowHeaderIcon_Url, "096");
        URL_CODE.put(Open_App_Method_Url, "097");
        URL_CODE.put(Submit_Error_Log_Url, "098");
        URL_CODE.put(Submit_Error_Log_Anony_Url, "099");
        URL_CODE.put(Get_Error_Log_ValidCode_Url, "100");
        URL_CODE.put(Query_New_Apps, "101");
        URL_CODE.put(Query_SubColumn_Article, "102");
        // The Wi-Fi keys are fixed strings, so on a rerun these puts rewrite the same entries with
        // the same codes.
        URL_CODE.put(Get_Wifi_Recharge, "103");
        URL_CODE.put(Get_Wifi_Acct, "104");
        URL_CODE.put(Get_Wifi_Bill, "105");
        URL_CODE.put(Wifi_Login, "106");
        URL_CODE.put(Wifi_Logout, "107");
        URL_CODE.put(Wifi_State, "108");
        URL_CODE.put(WIFI_SIGNATURE, "109");//加密

        // IM codes from "110" to "121" follow the order of the field declarations. Their keys all
        // start with the current URL_IM_SERVER.
        URL_CODE.put(QUERY_MSG_LIST_URL, "110");
        URL_CODE.put(QUERY_SESSION_LIST_URL, "111");
        URL_CODE.put(DELETE_MSG_URL, "112");
        URL_CODE.put(DELETE_SESSION_URL, "113");
        URL_CODE.put(SET_SESSION_READ_URL, "114");
        URL_CODE.put(MSG_FILE_UPLOAD_URL, "115");
        URL_CODE.put(MSG_CHECK_FILE_URL, "116");
        URL_CODE.put(MSG_FILE_SECOND_UPLOAD_URL, "117");
        URL_CODE.put(GET_RESOURCE_URL, "118");
        URL_CODE.put(GET_RESOURCE_THUMB_URL, "119");
        URL_CODE.put(GET_MESSAGE_BOX_URL, "120");
        URL_CODE.put(QUERY_DOCUMENT_LIST_URL, "121");
        
        // Group notice codes "122" to "128". The album and group-setting codes continue the same
        // sequence below.
        URL_CODE.put(GROUP_CREATE_NOTICE_URL, "122");
        URL_CODE.put(GROUP_QUERY_NOTICE_LIST_URL, "123");
        URL_CODE.put(GROUP_QUERY_NOTICE_DETAIL_URL, "124");
        URL_CODE.put(GROUP_DELETE_NOTICE_URL, "125");
        URL_CODE.put(GROUP_QUERY_NOTICE_READER_STATUS_URL, "126");
        URL_CODE.put(GROUP_WARN_UNREADERS_URL, "127");
        URL_CODE.put(GROUP_QUERY_FILE_LIST_URL, "128");
        
        URL_CODE.put(GROUP_CREATE_ALBUM_URL, "129");
        URL_CODE.put(GROUP_QUERY_ALBUM_URL, "130");
        URL_CODE.put(GROUP_DELETE_ALBUM_URL, "131");
        URL_CODE.put(GROUP_EDIT_ALBUM_URL, "132");
        URL_CODE.put(GROUP_CREATE_ALBUM_PHOTO_URL, "133");
        URL_CODE.put(GROUP_QUERY_ALBUM_PHOTO_URL, "134");
        URL_CODE.put(GROUP_DELETE_ALBUM_PHOTO_URL, "135");
        
        URL_CODE.put(GROUP_QUERY_LIST_URL, "136");
        URL_CODE.put(GROUP_UPDATE_ICON_URL, "137");
        URL_CODE.put(GROUP_QUERY_MEMBER_URL, "138");
        URL_CODE.put(GROUP_SET_ADMINISTRATOR_URL, "139");
        URL_CODE.put(GROUP_UPDATE_MSG_CONFIG, "140");
        URL_CODE.put(GROUP_GET_MSG_CONFIG, "141"); 
        // The QR-code page shares the group code range, though its key is built on URL_APP_STORE.
        URL_CODE.put(PERSON_QRCODE_CONTENT, "142");
        URL_CODE.put(GROUP_QUERY_NEW_MARK, "143");
        
        URL_CODE.put(SET_USER_DISTURB_CONFIG, "144");
        URL_CODE.put(GET_USER_DISTURB_CONFIG, "145");
        
        URL_CODE.put(GET_MSG_CONFIG, "146");
        URL_CODE.put(SET_ONLY_RECEIVE_FRIEND_MSG_URL, "147");
        URL_CODE.put(SET_IS_RECEIVE_PUSH_MSG_URL, "148");
        URL_CODE.put(SET_PUSH_IS_VOICE_ALERT_URL, "149");
        
        URL_CODE.put(GET_EMAIL_WARN_URL, "150");
        URL_CODE.put(SAVE_EMAIL_WARN_URL, "151");
        
        URL_CODE.put(LOAD_USER_URL, "152");
        URL_CODE.put(APP_HELP_URL, "153");
        
        URL_CODE.put(MSG_CHECK_FILE_LIMIT_URL, "154");
        URL_CODE.put(MONITOR_MESSAGE_LINK_URL, "155");

        URL_CODE.put(APP_ABOUT_US_URL, "156");
        URL_CODE.put(APP_SHARE_URL, "157");
        // After "157", the next codes used are "162" and then "164". Codes are written by hand,
        // not counted, so a new entry must use a value that no line here already uses.
        URL_CODE.put(REG_APNSKEY_URL, "162");
        
        URL_CODE.put(PUSH_FEEDBACK_URL, "164");
        URL_CODE.put(MAIN_ACTIVITY_URL, "165");
        URL_CODE.put(MAIN_SHOP_URL, "166");
        URL_CODE.put(SEARCH_ARTICLE_URL, "167");
        URL_CODE.put(ACCREDIT_APP_URL, "168");
        // The target-named fields get codes from "169" upward, in the order of this list rather
        // than the order in which reset() assigns them.
        URL_CODE.put(FindShtvuUserAttribute_URL, "169");
        URL_CODE.put(EditShtvuUserAttribute_URL, "170");
        URL_CODE.put(FindBackPwd_URL, "171");
        URL_CODE.put(Shtvu_AdressList_URL, "172");
        URL_CODE.put(Suda_Recommend_Rank_URL, "173");
        URL_CODE.put(Component_App_URL, "174");
        URL_CODE.put(Component_App_AnonymousApp_URL, "175");
        URL_CODE.put(Suda_Forget_Psw_URL, "176");
        URL_CODE.put(Suda_Change_Psw_URL, "177");
        URL_CODE.put(Suda_Send_ValidateCode_User_URL, "178");
        URL_CODE.put(Suda_Send_ValidateCode_URL, "179");
        URL_CODE.put(Zyful_Forget_Password_Url, "180");
        URL_CODE.put(Suda_Find_Phone_Bind_State, "181");
        URL_CODE.put(Suda_Get_Integral, "182");
        URL_CODE.put(Suda_Sign_In, "183");
        URL_CODE.put(Suda_Sign_In_State, "184");
        // Last entry. A URL field added to reset() has no code until a put for it is added to this
        // method.
        URL_CODE.put(Zyful_Server_Term_Url, "185");
    }

}
