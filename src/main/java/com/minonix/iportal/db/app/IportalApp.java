/*
 * Holds the columns shared by several app tables as an abstract ORMLite base: a concrete subclass
 * supplies the table name, a json column behind getJson and any extra fields, and inherits these
 * columns and accessors. Apart from plain getters and setters, the only logic turns the
 * permissions JSON text into a comma-separated string. getPermNames and getPermDisplayNames both
 * do this through joinPermissions, each picking a different key from the same array. The parsing
 * is redone on every call, so the result always follows the current permissions value.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 应用的公共字段：服务端应用列表缓存(CacheApp)、已安装应用(MicroApp)和待更新应用(UpdateApp)共用。
 * id为应用版本id，orginAppId为应用id（同一应用的各版本相同）。
 */
public abstract class IportalApp implements Serializable {
	/**
	 * Pinned so that Java serialization keeps the same UID when fields are added to the class.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Marked id rather than generatedId, so ORMLite expects the caller to set this key before the
	 * row is created; saving two versions of one app gives two rows that share orginAppId.
	 */
	@DatabaseField(id = true)
	private long id;
	/**
	 * A lookup that should match an app whatever version is stored compares this field, not id.
	 */
	@DatabaseField
	private long orginAppId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private int type;
	@DatabaseField
	private int authType;
	@DatabaseField
	private int state;
	@DatabaseField
	private boolean download;
	@DatabaseField
	private boolean last;
	/**
	 * Read and written through isNull() and setNull(), which look like null checks but only return
	 * or set this stored boolean; they say nothing about whether the object or any other field is
	 * null.
	 */
	@DatabaseField
	private boolean isNull;
	/**
	 * Stored as the raw text received; joinPermissions parses it anew on each call, so a value set
	 * through setPermissions is reflected by the next getPermNames without any cache to clear.
	 */
	@DatabaseField
	private String permissions;
	@DatabaseField
	private String downloadUrl;
	@DatabaseField
	private String externalUrl;
	@DatabaseField
	private String installMode;
	@DatabaseField
	private String installUrl;
	@DatabaseField
	private String packageName;
	@DatabaseField
	private String version;
	@DatabaseField
	private String testVersion;
	@DatabaseField
	private int sort;
	@DatabaseField
	private int indexSort;
	@DatabaseField
	private int isIndexApp;
	@DatabaseField
	private int canEnter;
	@DatabaseField
	private int fixed;
	/**
	 * Kept as one text column next to the numeric appCategoryId; nothing in this class splits it
	 * or keeps the two in step.
	 */
	@DatabaseField
	private String categoryIds;
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private String appSize;
	@DatabaseField
	private String author;
	@DatabaseField
	private int clickCount;
	@DatabaseField
	private String compatibility;
	@DatabaseField
	private String description;
	@DatabaseField
	private String developer;
	@DatabaseField
	private int fiveRank;
	@DatabaseField
	private int fourRank;
	@DatabaseField
	private int threeRank;
	@DatabaseField
	private int twoRank;
	@DatabaseField
	private int oneRank;
	@DatabaseField
	private int hideActionbar;
	@DatabaseField
	private int installCount;
	@DatabaseField
	private String jsPermission;
	@DatabaseField
	private String keywords;
	@DatabaseField
	private boolean needUpdate;
	@DatabaseField
	private String newFunction;
	@DatabaseField
	private String preLoginUrl;
	@DatabaseField
	private String proxyEncoding;
	/**
	 * The column name follows the field name, so renaming this field would point ORMLite at a
	 * different column and existing data in the old column would no longer be read.
	 */
	@DatabaseField
	private String proxyMothod;
	@DatabaseField
	private String proxyPassword;
	@DatabaseField
	private String proxyUrl;
	@DatabaseField
	private String proxyUserName;
	@DatabaseField
	private String publishTime;
	@DatabaseField
	private String pushShowUrl;
	@DatabaseField
	private int rankAmount;
	@DatabaseField
	private int rankCount;
	@DatabaseField
	private boolean recommend;
	@DatabaseField
	private String screenshots;
	@DatabaseField
	private boolean showBottomSpec;
	@DatabaseField
	private boolean showLeftSpec;
	@DatabaseField
	private boolean showNewFunction;
	@DatabaseField
	private boolean showRightSpec;
	@DatabaseField
	private boolean showTopSpec;
	@DatabaseField
	private String updateTime;
	@DatabaseField
	private String urlScope;
	@DatabaseField
	private String urlExtra;
	@DatabaseField
	private boolean test;
	@DatabaseField
	private String certSHA1;
	@DatabaseField
	private String transactionCountUrl;
	@DatabaseField
	private boolean building;
	@DatabaseField
	private String forenotice;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOrginAppId() {
		return orginAppId;
	}

	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public String getInstallMode() {
		return installMode;
	}

	public void setInstallMode(String installMode) {
		this.installMode = installMode;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTestVersion() {
		return testVersion;
	}

	public void setTestVersion(String testVersion) {
		this.testVersion = testVersion;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getIndexSort() {
		return indexSort;
	}

	public void setIndexSort(int indexSort) {
		this.indexSort = indexSort;
	}

	public int getIsIndexApp() {
		return isIndexApp;
	}

	public void setIsIndexApp(int isIndexApp) {
		this.isIndexApp = isIndexApp;
	}

	public int getCanEnter() {
		return canEnter;
	}

	public void setCanEnter(int canEnter) {
		this.canEnter = canEnter;
	}

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}

	public String getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(String categoryIds) {
		this.categoryIds = categoryIds;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public String getCompatibility() {
		return compatibility;
	}

	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public int getFiveRank() {
		return fiveRank;
	}

	public void setFiveRank(int fiveRank) {
		this.fiveRank = fiveRank;
	}

	public int getFourRank() {
		return fourRank;
	}

	public void setFourRank(int fourRank) {
		this.fourRank = fourRank;
	}

	public int getThreeRank() {
		return threeRank;
	}

	public void setThreeRank(int threeRank) {
		this.threeRank = threeRank;
	}

	public int getTwoRank() {
		return twoRank;
	}

	public void setTwoRank(int twoRank) {
		this.twoRank = twoRank;
	}

	public int getOneRank() {
		return oneRank;
	}

	public void setOneRank(int oneRank) {
		this.oneRank = oneRank;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	public int getInstallCount() {
		return installCount;
	}

	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}

	public String getJsPermission() {
		return jsPermission;
	}

	public void setJsPermission(String jsPermission) {
		this.jsPermission = jsPermission;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public String getNewFunction() {
		return newFunction;
	}

	public void setNewFunction(String newFunction) {
		this.newFunction = newFunction;
	}

	public String getPreLoginUrl() {
		return preLoginUrl;
	}

	public void setPreLoginUrl(String preLoginUrl) {
		this.preLoginUrl = preLoginUrl;
	}

	public String getProxyEncoding() {
		return proxyEncoding;
	}

	public void setProxyEncoding(String proxyEncoding) {
		this.proxyEncoding = proxyEncoding;
	}

	public String getProxyMothod() {
		return proxyMothod;
	}

	public void setProxyMothod(String proxyMothod) {
		this.proxyMothod = proxyMothod;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getProxyUrl() {
		return proxyUrl;
	}

	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public String getPushShowUrl() {
		return pushShowUrl;
	}

	public void setPushShowUrl(String pushShowUrl) {
		this.pushShowUrl = pushShowUrl;
	}

	public int getRankAmount() {
		return rankAmount;
	}

	public void setRankAmount(int rankAmount) {
		this.rankAmount = rankAmount;
	}

	public int getRankCount() {
		return rankCount;
	}

	public void setRankCount(int rankCount) {
		this.rankCount = rankCount;
	}

	public boolean isRecommend() {
		return recommend;
	}

	public void setRecommend(boolean recommend) {
		this.recommend = recommend;
	}

	public String getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(String screenshots) {
		this.screenshots = screenshots;
	}

	public boolean isShowBottomSpec() {
		return showBottomSpec;
	}

	public void setShowBottomSpec(boolean showBottomSpec) {
		this.showBottomSpec = showBottomSpec;
	}

	public boolean isShowLeftSpec() {
		return showLeftSpec;
	}

	public void setShowLeftSpec(boolean showLeftSpec) {
		this.showLeftSpec = showLeftSpec;
	}

	public boolean isShowNewFunction() {
		return showNewFunction;
	}

	public void setShowNewFunction(boolean showNewFunction) {
		this.showNewFunction = showNewFunction;
	}

	public boolean isShowRightSpec() {
		return showRightSpec;
	}

	public void setShowRightSpec(boolean showRightSpec) {
		this.showRightSpec = showRightSpec;
	}

	public boolean isShowTopSpec() {
		return showTopSpec;
	}

	public void setShowTopSpec(boolean showTopSpec) {
		this.showTopSpec = showTopSpec;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUrlScope() {
		return urlScope;
	}

	public void setUrlScope(String urlScope) {
		this.urlScope = urlScope;
	}

	public String getUrlExtra() {
		return urlExtra;
	}

	public void setUrlExtra(String urlExtra) {
		this.urlExtra = urlExtra;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public String getCertSHA1() {
		return certSHA1;
	}

	public void setCertSHA1(String certSHA1) {
		this.certSHA1 = certSHA1;
	}

	public String getTransactionCountUrl() {
		return transactionCountUrl;
	}

	public void setTransactionCountUrl(String transactionCountUrl) {
		this.transactionCountUrl = transactionCountUrl;
	}

	public boolean isBuilding() {
		return building;
	}

	public void setBuilding(boolean building) {
		this.building = building;
	}

	public String getForenotice() {
		return forenotice;
	}

	public void setForenotice(String forenotice) {
		this.forenotice = forenotice;
	}

	/**
	 * permissions为JSON数组文本：[{"name":"teacher","displayName":"教师"},...]，
	 * 返回以逗号分隔的name。
	 */
	public String getPermNames() {
		return joinPermissions("name");
	}

	/**
	 * Same parsing as getPermNames but reads displayName from each object element; string elements
	 * come out unchanged under either key.
	 */
	public String getPermDisplayNames() {
		return joinPermissions("displayName");
	}

	/**
	 * Walks the array in order and appends one value per element: the given key from an object
	 * element, or the element's own text otherwise, joined with commas. Example with key "name":
	 * [{"name":"teacher"},{"name":"student"}] gives "teacher,student", and ["a","b"] gives "a,b"
	 * for either key.
	 */
	private String joinPermissions(String key) {
		StringBuilder sb = new StringBuilder();
		// Null or empty text returns "" without trying to parse; together with the other exits
		// this means the method never returns null.
		if (permissions == null || permissions.length() == 0) {
			return "";
		}
		try {
			// The whole text is parsed once up front, so malformed input fails before any value is
			// appended.
			JSONArray array = new JSONArray(permissions);
			for (int i = 0; i < array.length(); i++) {
				// optJSONObject gives null instead of throwing when the element is not an object,
				// which routes strings and numbers to optString(i); an object without the key
				// yields "" from optString(key).
				JSONObject obj = array.optJSONObject(i);
				String value = obj == null ? array.optString(i) : obj.optString(key);
				// The separator depends on what has been written so far, not on the index, so an
				// empty first value suppresses the comma: key "name" over [{},{"name":"b"}] gives
				// "b", while [{"name":"a"},{}] gives "a,".
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(value);
			}
		} catch (JSONException e) {
			// Text that is not a JSON array is returned unchanged, so getPermNames and
			// getPermDisplayNames then give the same raw string; for example "teacher" stays
			// "teacher".
			return permissions;
		}
		return sb.toString();
	}

	/**
	 * Abstract, so a concrete subclass must provide it; MicroApp, RankApp, RecoApp, RecommendApp
	 * and UpdateApp each return a json column they declare themselves.
	 */
	public abstract String getJson();
}
