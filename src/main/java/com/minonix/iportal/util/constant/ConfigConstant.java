/*
 * Holds named integer codes that other code compares against to choose portal options, login
 * modes, app styles and the client build. Most options come as a Need or Yes constant of 1 beside
 * a NotNeed or Not constant of 0. Several groups use other values or reversed meanings, so a
 * caller should compare against the named constant rather than read the number as a boolean. Every
 * member is a static final int, so the class carries no state or behaviour of its own.
 */
package com.minonix.iportal.util.constant;

public class ConfigConstant {

    /**
     * The flag pairs from here on follow the pattern of 1 for wanted and 0 for not wanted, unless
     * a group below says otherwise. The number is what gets compared, so swapping the two values
     * inverts the feature.
     */
    public static final int Need_Suggest_Need = 1;
    public static final int Need_Suggest_NotNeed = 0;

    public static final int AppItemHasDelete_Need = 1;
    public static final int AppItemHasDelete_NotNeed = 0;

    public static final int AppSetCom_Need = 1;
    public static final int AppSetCom_NotNeed = 0;

    public static final int newAddCard_Yes = 1;
    public static final int newAddCard_Not = 0;

    public static final int indexListReuse_Need = 1;
    public static final int indexListReuse_NotNeed = 0;

    public static final int SortByServer_Yes = 1;
    public static final int SortByServer_Not = 0;

    public static final int RemoveAddFriend_Yes = 1;
    public static final int RemoveAddFriend_Not = 0;

    public static final int NanWaiTeacher_Yes = 1;
    public static final int NanWaiTeacher_Not = 0;

    // 是否是compnent
    public static final int SetCommponet_Need = 1;
    public static final int SetCommponet_NotNeed = 0;

    // 是否有排名
    public static final int RecommendAndRank_Need = 1;
    public static final int RecommendAndRank_NotNeed = 0;

    /**
     * Here 0 is not an "off" value: the edit mode takes 0 and the add, change and delete mode
     * takes 1.
     */
    public final static int userRightBarType_Edit = 0; // 权限编辑
    public final static int userRightBarType_Alter = 1; // 添加修改删除

    /**
     * Three mutually exclusive login modes numbered 0 to 2, not an on/off flag.
     */
    public static final int LoginType_normal = 0;
    public static final int LoginType_OAuth = 1;
    public static final int LoginType_WebView = 2;

    /**
     * Four distinct style codes from 0 to 3, one for each named style.
     */
    public static final int AppStyle_seu = 0;
    public static final int AppStyle_dhu = 1;
    public static final int AppStyle_gench = 2;
    public static final int AppStyle_shtvu = 3;

    public static final int AppSave_Need = 1;
    /**
     * The off value has a different prefix from its on partner, but it still pairs with it as 0
     * against 1.
     */
    public static final int AppSaveState_NotNeed = 0;

    public static final int DeleteAppCategory_Need = 1;
    public static final int DeleteAppCategory_NotNeed = 0;

    /**
     * This group has a third state, 2, beside the usual 1 and 0. Treating every value other than 1
     * as off would therefore merge NotNeed with NotNeedNews.
     */
    public static final int IndexBarType_Need = 1;
    public static final int IndexBarType_NotNeed = 0;
    public static final int IndexBarType_NotNeedNews = 2;

    /**
     * Chooses between two message sources by 0 and 1, and neither value means off.
     */
    public static final int NeedMsg_AdressBook = 0;
    public static final int NeedMsg_ContcatsMan = 1;

    /**
     * Reversed from the usual pattern: 0 means login is mandatory and 1 means it is not.
     */
    public static final int MandatoryLogin = 0;
    public static final int MandatoryLogin_Not = 1;

    public static final int SendMsg_Need = 1;
    public static final int SendMsg_NotNeed = 0;

    public static final int ContactShowType_Need = 1;
    public static final int ContactShowType_NotNeed = 0;

    public static final int IndexCardType_Need = 1;
    public static final int IndexCardType_NotNeed = 0;

    public static final int RssShowType_Need = 1;
    public static final int RssShowType_NotNeed = 0;

    public static final int YiBan_Need = 1;
    public static final int YiBan_NotNeed = 0;

    public static final int NewsSearch_Need = 1;
    public static final int NewsSearch_NotNeed = 0;

    public static final int UserNewMsgPage_Need = 1;
    public static final int UserNewMsgPage_NotNeed = 0;

    public static final int ChangeSkin_Need = 1;
    public static final int ChangeSkin_NotNeed = 0;

    public static final int NeedWifiWidget_Need = 1;
    public static final int NeedWifiWidget_NotNeed = 0;

    public static final int NeedContact_Need = 1;
    public static final int NeedContact_NotNeed = 0;

    /**
     * Not a 1/0 flag: the NotSuda case is 4 and the IsSuda case is 0, so these must be compared by
     * name.
     */
    public static final int DifferentThemeNum_NotSuda = 4;
    public static final int DifferentThemeNum_IsSuda = 0;

    public static final int NewAppType_Need = 1;
    public static final int NewAppType_NotNeed = 0;

    /**
     * Client type codes. Each value below appears exactly once, so a code maps back to a single
     * name. The codes are not in numeric order and leave gaps, so any new code has to be checked
     * against the whole list to stay unique.
     */
    public static final int ClientType_nju = 111;
    public final static int ClientType_sjtu = 101;
    public final static int ClientType_seu = 201;
    public final static int ClientType_shtvu = 241;
    public final static int ClientType_shnu = 131;
    public final static int ClientType_gench = 231;
    public final static int ClientType_dhu = 401;
    public static final int ClientType_Inner42 = 42;
    public static final int ClientType_Inner32 = 32;
    public static final int ClientType_Inner46 = 46;
    public static final int ClientType_Inner35 = 35;
    public static final int ClientType_Inner49 = 49;
    public static final int ClientType_njcccc = 211;
    public static final int ClientType_jxtnflsparents = 181;
    public static final int ClientType_jxtnflsteacher = 191;
    public final static int ClientType_ouc = 161;
    public final static int ClientType_shupl = 701;
    public static final int ClientType_sandau = 151;
    public static final int ClientType_hfuu = 141;
    public static final int ClientType_yuhua = 121;
    public final static int ClientType_simc = 311;
    public final static int ClientType_sudy = 318;
    public final static int ClientType_wtc = 315;
    public final static int ClientType_zyful = 316;
    public static final int ClientType_fudan = 301;
    public final static int ClientType_zju = 261;
    public final static int ClientType_fvti = 271;
    public final static int ClientType_sues = 221;
    public final static int ClientType_njppcc = 281;
    public final static int ClientType_ahau = 251;
    public final static int ClientType_ahbvc = 291;
    public static final int ClientType_lvu = 313;
    public final static int ClientType_qzct = 314;
    public static final int ClientType_jluzh = 320;
    public static final int ClientType_jsou = 312;
    public static final int ClientType_bidcenter = 317;
    public static final int ClientType_byau = 319;
    public static final int ClientType_bjut = 321;
    public static final int ClientType_hhu = 322;
    public static final int ClientType_nchs = 323;
    public static final int ClientType_qjxy = 324;
    public static final int ClientType_just = 325;
    public final static int ClientType_newsSudy = 326;
    public static final int ClientType_zjut = 327;
    public static final int ClientType_ldxy = 328;
    public final static int ClientType_suda = 901;
    public final static int ClientType_xhui = 801;
    public final static int ClientType_shvtc = 501;
    public final static int ClientType_cumt = 601;
}
